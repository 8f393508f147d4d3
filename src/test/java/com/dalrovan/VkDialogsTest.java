/*
 * Robolectric tests of the VK dialogs tab of MainActivity, run against the backend that the
 * Harness helper answers for. setUp resets that backend, signs in user 100, starts the activity
 * and waits until the first page has moved vkDialogs.offset to 20. The first test then walks
 * through paging, a long-poll message, pull to refresh and a row tap. The second revokes the token
 * and checks the sign-in flow. Both tests read static state (vkDialogs.offset, App.chatList),
 * which tearDown resets again after each test.
 */
package com.dalrovan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrovan.VkClient.vkDialogs;
import com.dalrovan.VkFragments.DialogsFragment;
import com.dalrovan.classes.App;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VkDialogsTest {

    /**
     * The activity started in setUp; the revoke test reads its started intents through its shadow.
     */
    MainActivity activity;
    DialogsFragment fragment;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        Harness.signIn(100);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first fragment in the support manager is taken as the dialogs tab, so the cast
        // depends on that page being added first.
        fragment = (DialogsFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // The offset grows by 20 for each page loaded, so 20 means exactly the first page is in;
        // the rows asserted by the test may not exist before this wait ends.
        Harness.waitFor("first page", () -> vkDialogs.offset == 20);
    }

    @After
    public void tearDown() throws Exception {
        // Reset runs after each test as well as before it.
        Harness.reset();
    }

    /** User 100's dialogs: first page, next page at the end (then no more), long poll, pull to refresh, tap. */
    @Test
    public void dialogsPageFollowLongPollRefreshAndOpenChat() throws Exception {
        ListView list = fragment.getListView();
        // One page holds 20 dialogs.
        assertEquals(20, App.chatList.size());
        // The assertRow arguments are the name, the last message, whether the unread dot shows and
        // whether the online mark shows.
        assertRow(list, 0, "Мария Соколова", "Оно называется HC", true, true);
        assertRow(list, 1, "Выходные", "Я за!", true, false);
        assertRow(list, 2, "Олег Кузнецов", "Олег, ты завтра свободен?", false, false);

        // Row 19 is the last row of the first page; reaching it asks for the next page, after
        // which the offset is 40.
        list.setSelection(19);
        Harness.waitFor("second page", () -> vkDialogs.offset == 40);
        // Row 25 is past the second page, so the request made here comes back empty; the wait
        // accepts 60 or more, and the call count below shows that no fourth request followed.
        list.setSelection(25);
        Harness.waitFor("empty page", () -> vkDialogs.offset >= 60);

        // A message from 1013 to user 100 is injected through the harness control endpoint; the
        // long poll must bring that dialog to the top of App.chatList, unread.
        Harness.control("/message", "from", "1013", "to", "100", "text", "Ты где?");
        Harness.waitFor("long poll", () -> "1013".equals(App.chatList.get(0).id));
        assertEquals("Ты где?", App.chatList.get(0).lastMessage);
        assertTrue(App.chatList.get(0).New);
        // The end of the list asked once for an empty page, then no more.
        assertEquals(3, Harness.state().getJSONObject("calls").getInt("messages.getDialogs"));

        // A refresh reloads from the start, so the offset falls back to 20, and row 0 is dialog
        // 1013 with the long-poll text, unread and online.
        fragment.onRefresh();
        Harness.waitFor("refreshed", () -> vkDialogs.offset == 20);
        assertRow(list, 0, "Кирилл Козлов", "Ты где?", true, true);

        // The id, type and title are joined into one string, so one assertion shows all three on
        // failure; this dialog has type 1.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        Bundle data = chat.getBundleExtra("data");
        assertEquals("1013 1 Кирилл Козлов", data.getString("id") + " " + data.getInt("type") + " " + data.getString("title"));
        // Opening the chat also clears the unread flag.
        assertFalse(App.chatList.get(0).New);
    }

    /** A revoked token: the next call logs out, tells the user and opens the sign-in again. */
    @Test
    public void revokedTokenAsksToSignInAgain() throws Exception {
        // Cleared first, so the intent read below is the one the revoke causes and not one from
        // startup.
        shadowOf(activity).clearNextStartedActivities();
        // Once token100 is revoked, the refresh is the next call made with it.
        Harness.control("/revoke", "token", "token100");
        fragment.onRefresh();

        // The sign-in activity is started for result only after the failed answer comes back,
        // hence the wait.
        Harness.waitFor("sign-in asked", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(VKServiceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(activity.getString(R.string.tokenchanged), ShadowToast.getTextOfLatestToast());
        assertFalse(VKSdk.isLoggedIn());
    }

    /**
     * Checks one row on screen; the adapter position is turned into a child index by subtracting
     * the first visible position, because a ListView holds children only for the rows it shows
     * (position 2 with first visible 0 gives child 2).
     */
    private static void assertRow(ListView list, int position, String name, String last, boolean unread, boolean online) {
        // Runs 100 ms of posted main-looper work, such as adapter updates and layout, before the
        // rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertEquals(name, ((TextView) row.findViewById(R.id.namechat)).getText().toString());
        assertEquals(last, ((TextView) row.findViewById(R.id.lastmessage)).getText().toString());
        // A visible circle means unread, and a visible status view means online.
        assertEquals(unread, row.findViewById(R.id.circle).getVisibility() == View.VISIBLE);
        assertEquals(online, row.findViewById(R.id.status).getVisibility() == View.VISIBLE);
    }
}
