/*
 * Checks the push path under Robolectric in two parts. The first is the settings switch that
 * starts RegistrationIntentService and adds or removes user 100's device. The second is
 * vkMessageGcmListenerService turning a delivered push into a notification. deliverPush first
 * stores a message through Harness.control, then hands the service a GCM RECEIVE intent carrying
 * that message id. Notifications are looked up in the shadow NotificationManager by the sender's
 * id and awaited with polling. openChatIsNotNotifiedAndSoundOffIsSilent also waits until no GCM$
 * thread is left before asserting that nothing was posted.
 */
package com.dalrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.dalrovan.GCM.Pref;
import com.dalrovan.GCM.RegistrationIntentService;
import com.dalrovan.GCM.vkMessageGcmListenerService;
import com.dalrovan.UI.Switch;
import com.dalrovan.VkFragments.SettingsFragment;
import com.dalrovan.classes.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushTest {

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        Harness.signIn(100);
    }

    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    /** The settings' notification switch registers the device (token from the service) and unregisters it. */
    @Test
    public void notificationSwitchRegistersAndUnregistersDevice() throws Exception {
        // With SET_NOTIFICATION_OFF set to 2, the dialog's notification switch must open checked.
        App.setIntSettings(App.SET_NOTIFICATION_OFF, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Moves to page 2 and idles the main looper, so the pager attaches its fragments before
        // the loop searches them for SettingsFragment.
        pager.setCurrentItem(2);
        shadowOf(main.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof SettingsFragment) f.getView().findViewById(R.id.rl7).performClick();
        // rl7 opens a dialog; the second Switch inside it is the notification toggle.
        Switch pushOff = Harness.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Switch.class).get(1);
        assertTrue(pushOff.isChecked());

        // The click only records a started service, since Robolectric does not run services on its
        // own. The test builds RegistrationIntentService from that intent and runs handleIntent
        // itself.
        pushOff.performClick();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        Harness.waitFor("device registered", () -> devices().length() == 1);
        // devices maps some key to one device object. Its token must equal the token the service
        // saved in Pref.
        JSONObject device = devices().getJSONObject(devices().keys().next());
        assertEquals(Pref.getStrSettings("token"), device.getString("token"));

        // Turning notifications off needs no service run here; the test only waits for user 100's
        // device map to empty.
        pushOff.performClick();
        Harness.waitFor("device unregistered", () -> devices().length() == 0);
    }

    /** With the app closed (no screen created), a push ends in a notification naming the sender that opens the chat. */
    @Test
    public void pushPostsNotificationOpeningChat() throws Exception {
        deliverPush(200, "Ты где?");

        Notification n = waitForNotification(200);
        assertEquals("Мария Соколова", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ты где?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sound settings are at their defaults, so DEFAULT_SOUND must be set.
        assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
        deliverPush(300, "Привет");   // another chat's notification leaves this one's chat as it was
        waitForNotification(300);
        // The content intent is read only after the second push, so a later notification must not
        // have changed chat 200's target.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("200", open.getBundleExtra("data").getString("id"));
    }

    /** In an open chat only other chats notify, and sound_off 2 keeps them silent. */
    @Test
    public void openChatIsNotNotifiedAndSoundOffIsSilent() throws Exception {
        // SET_SOUND_OFF set to 2 must post notifications with DEFAULT_SOUND cleared.
        App.setIntSettings(App.SET_SOUND_OFF, 2);
        Bundle data = new Bundle();
        data.putString("id", "200");
        data.putInt("type", 1);
        data.putString("title", "Мария Соколова");
        Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("data", data)).setup();
        // Waiting for history makes sure the chat is open before the first push arrives.
        Harness.waitFor("history shown", () -> App.chatHistory.size() > 0);

        deliverPush(200, "Ты где?");
        // Even for the open chat, the push makes one messages.getById lookup. Waiting for it
        // ensures that push was handled before the next one.
        Harness.waitFor("message looked up", () -> Harness.state().getJSONObject("calls").optInt("messages.getById") == 1);
        deliverPush(300, "Привет");

        Notification n = waitForNotification(300);
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        // The missing notification for 200 is asserted only after every GCM$ thread has ended, so
        // a late post cannot slip past the check.
        Harness.waitFor("createNotify threads done", () -> !notifying());
        assertNull(notifications().getNotification(200));
    }

    /** The stand-in receives the message, then the push service delivers its push to the app. */
    private static void deliverPush(int from, String text) throws Exception {
        // Harness.control answers with JSON whose id is the stored message's id, which is sent on
        // as msg_id.
        String id = new JSONObject(Harness.control("/message", "from", "" + from, "to", "100", "text", text)).getString("id");
        // The from extra is set to the app's gcm_sender_id, the sender the listener expects.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", RuntimeEnvironment.getApplication().getString(R.string.gcm_sender_id))
                .putExtra("msg_id", id)
                .putExtra("text", text);
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1.
        Robolectric.buildService(vkMessageGcmListenerService.class, push).create().startCommand(0, 1);
    }

    /** Whether a GCM.createNotify thread is still running. */
    private static boolean notifying() {
        // Scans every live thread's stack for a frame of an inner or anonymous class of GCM, whose
        // class names begin with GCM$.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith("com.dalrovan.GCM.GCM$")) return true;
        return false;
    }

    private static Notification waitForNotification(int id) throws Exception {
        // Notifications are keyed by the sender's user id.
        Harness.waitFor("notification " + id, () -> notifications().getNotification(id) != null);
        return notifications().getNotification(id);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Returns user 100's device map, or an empty object before any device exists, so length() is 0
     * then.
     */
    private static JSONObject devices() throws Exception {
        JSONObject devices = Harness.state().getJSONObject("devices");
        return devices.has("100") ? devices.getJSONObject("100") : new JSONObject();
    }
}
