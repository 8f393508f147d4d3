/*
 * Robolectric tests of the VK settings page. setUp signs in user 100, starts MainActivity, moves
 * the pager to page 2 and keeps the SettingsFragment's view, whose rows rl1 to rl8 each open a
 * dialog or start an activity. Each test clicks a row, acts inside the latest dialog found through
 * ShadowDialog, and checks App settings, the SDK login state, the started intents or the JSON
 * state that Harness reports for the backend. vkFriendsCB, the checkbox friend list of the invite
 * dialog, keeps static offset and type, so setUp puts type back to 1.
 */
package com.dalrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrovan.Database.Message;
import com.dalrovan.Database.MessagesTable;
import com.dalrovan.GCM.Pref;
import com.dalrovan.UI.Switch;
import com.dalrovan.VkClient.vkFriendsCB;
import com.dalrovan.VkFragments.SettingsFragment;
import com.dalrovan.classes.App;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VkSettingsTest {

    private MainActivity activity;
    /**
     * The settings page's root view; the click helper finds its rows by id.
     */
    private View settings;

    @Before
    public void setUp() throws Exception {
        // Resetting before as well as after each test.
        tearDown();
        // Type 1 is the plain list; the invite test waits for 2 (online) and 3 (search).
        vkFriendsCB.type = 1;
        Harness.signIn(100);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // Idles the main looper so the page-2 fragment exists before the loop below looks for it.
        shadowOf(activity.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof SettingsFragment) settings = f.getView();
    }

    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    /** Invisible mode: its dialog (status from users.get, visible sends setOnline, mark-read switch), its switch. */
    @Test
    public void invisibleMode() throws Exception {
        // rl1 opens the invisible-mode dialog.
        click(R.id.rl1);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The status line is found by its first text, your_status_vk; once the users.get answer
        // arrives it reads your_status_vk0 (offline).
        TextView line = null;
        for (TextView tv : Harness.all(dialog, TextView.class))
            if (tv.getText().toString().equals(activity.getString(R.string.your_status_vk))) line = tv;
        final TextView status = line;
        Harness.waitFor("offline", () -> status.getText().toString().equals(activity.getString(R.string.your_status_vk0)));
        List<Switch> switches = Harness.all(dialog, Switch.class);
        // The dialog's first switch stores mode_invisible 1 and sends setOnline, which shows up as
        // user 100 in the backend's online list.
        switches.get(0).performClick();
        assertEquals(1, App.getIntSettings("mode_invisible"));
        Harness.waitFor("online", () -> state().getJSONArray("online").toString().contains("100"));
        switches.get(1).performClick();
        assertEquals(1, App.getIntSettings("mark_message_read"));

        // The page's own switch starts unchecked, and a click stores 2.
        Switch invisible = (Switch) settings.findViewById(R.id.switchView);
        assertFalse(invisible.isChecked());
        invisible.performClick();
        assertEquals(2, App.getIntSettings("mode_invisible"));
    }

    /** Invite friends: checkbox list, online filter, search; one invite per checked friend, then Stat "invite_sent". */
    @Test
    public void inviteCheckedFriends() throws Exception {
        // rl2 opens the invite dialog with the checkbox friend list.
        click(R.id.rl2);
        // Called before the first page has arrived; the check below that offset is still 50 shows
        // it asked for nothing.
        vkFriendsCB.loadingMore();   // a scroll before the first page is in asks for nothing more
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListView list = Harness.all(dialog.getWindow().getDecorView(), ListView.class).get(0);
        // The header plus 50 friends.
        Harness.waitFor("friends", () -> list.getAdapter().getCount() == 51); // header + 50
        // The sleep and the idle give a stray extra request time to land, so offset 50 afterwards
        // means only one page was loaded.
        Thread.sleep(300);
        shadowOf(list.getContext().getMainLooper()).idle();
        assertEquals(51 + " " + 50, list.getAdapter().getCount() + " " + vkFriendsCB.offset);
        list.findViewById(R.id.checkBox).performClick();
        // The online filter leaves the header plus 6 friends.
        Harness.waitFor("online", () -> vkFriendsCB.type == 2 && list.getAdapter().getCount() == 7);
        ((EditText) list.findViewById(R.id.editText)).setText("мар");
        list.findViewById(R.id.search).performClick();
        // The search leaves the header plus two matches.
        Harness.waitFor("search", () -> vkFriendsCB.type == 3 && list.getAdapter().getCount() == 3);
        // Builds the row for position 1, friend 200, without a recycled view.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.checkBox).performClick();   // 200
        // Passing the same view back as convertView makes the adapter rebind it for position 2, so
        // the checkbox must show 1018's own state and not 200's.
        row = list.getAdapter().getView(2, row, list);    // the row reused for 1018 shows it unchecked
        assertFalse(((android.widget.CheckBox) row.findViewById(R.id.checkBox)).isChecked());
        row.findViewById(R.id.checkBox).performClick();   // 1018
        // The neutral button sends one invite message per checked friend (two here) and records
        // the invite_sent stat once.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Harness.waitFor("invites", () -> state().getJSONArray("messages").length() == 2
                && state().getJSONObject("hc").getJSONObject("stats").optInt("invite_sent") == 1);
    }

    /** Report (mail chooser), group (join / open), wall post of the invite picture, chat background. */
    @Test
    public void reportGroupWallAndBackground() throws Exception {
        click(R.id.rl3);
        // rl3 starts a chooser whose wrapped EXTRA_INTENT is a send.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // In the rl4 group dialog, neutral joins (one entry in group_joins) and negative opens the
        // group with ACTION_VIEW.
        click(R.id.rl4);
        button(AlertDialog.BUTTON_NEUTRAL);
        Harness.waitFor("joined", () -> state().getJSONArray("group_joins").length() == 1);
        click(R.id.rl4);
        button(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // rl5 posts the invite picture to the wall.
        click(R.id.rl5);
        Harness.waitFor("wall post", () -> state().getJSONArray("wall_posts").length() == 1);

        // Item 1 starts a pick for result; the path of the returned file URI is stored as
        // background_chat.
        background().performItemClick(null, 1, 1); // gallery
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/bg.jpg")));
        assertEquals("/sdcard/bg.jpg", App.getSettings("background_chat"));
        // Item 2 removes background_chat.
        background().performItemClick(null, 2, 2); // default
        assertNull(App.getSettings("background_chat"));
    }

    /** Notification sound switch; exit clears all and asks to sign in again. */
    @Test
    public void notificationsAndExit() throws Exception {
        // In the rl7 dialog, the first switch stores sound_off 2.
        click(R.id.rl7);
        Harness.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Switch.class).get(0).performClick();
        assertEquals(2, App.getIntSettings("sound_off"));

        // A stored message for user 200 lets the exit check show that the message table is
        // emptied.
        MessagesTable.Save(new Message(0, 200, 200, "hi", 0, 1L, 0, null));
        click(R.id.rl8);
        // Confirming exit resets sound_off to 0, removes the token and stored messages, logs the
        // SDK out and starts the sign-in activity.
        button(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, App.getIntSettings("sound_off"));
        assertNull(Pref.getStrSettings(Pref.SET_TOKEN));
        assertEquals(0, MessagesTable.loadUser(200).size());
        assertFalse(VKSdk.isLoggedIn());
        assertEquals(VKServiceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Clicks a settings row by its view id within the page.
     */
    private void click(int row) {
        settings.findViewById(row).performClick();
    }

    /** Presses a button of the latest dialog; dialog buttons act through the looper. */
    private void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    /**
     * Opens the rl6 dialog again on every call, so each item click acts on a freshly shown list.
     */
    private ListView background() {
        click(R.id.rl6);
        return Harness.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
    }

    /**
     * Shorthand for the harness backend state.
     */
    private static JSONObject state() throws Exception {
        return Harness.state();
    }
}
