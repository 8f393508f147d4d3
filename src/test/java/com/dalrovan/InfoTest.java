/*
 * Drives InfoActivity for another user's profile under Robolectric and checks each action against
 * the JSON that Harness.state() returns after the app's requests. Every test runs between two
 * Harness.reset() calls. signIn(100) runs before the activity is built, so the profile is viewed
 * as user 100. The push() and bans() helpers read user 100's entries from that state. Results are
 * awaited with Harness.waitFor before anything is asserted.
 */
package com.dalrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalrovan.UI.Switch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InfoTest {

    @Before
    @After
    public void reset() throws Exception {
        Harness.reset();
    }

    /** User 200's profile as ChatActivity's avatar tap opens it: header, sound switch, "push off", write, invite, ban. */
    @Test
    public void profileShowsUserAndActs() throws Exception {
        // Signing in must come first, because the activity reads the current user when it loads
        // the profile and settings.
        Harness.signIn(100);
        Bundle data = new Bundle();
        data.putString("id", "200");
        data.putInt("type", 1);
        final InfoActivity a = Robolectric.buildActivity(InfoActivity.class, new Intent().putExtra("data", data)).setup().get();
        // The header counts as loaded only when both the name and a decoded BitmapDrawable avatar
        // are present.
        Harness.waitFor("header", () -> a.name.getText().toString().equals("Мария Соколова")
                && a.ava.getDrawable() instanceof BitmapDrawable);
        assertEquals("Россия, Санкт-Петербург", a.city.getText().toString());

        Switch sound = (Switch) a.findViewById(R.id.switchView);
        // With no push setting stored yet, the sound switch starts checked. The click must create
        // the single setting entry with sound 0.
        Harness.waitFor("sound on (no push settings)", sound::isChecked);
        sound.performClick();
        Harness.waitFor("sound off", () -> push() != null && push().getInt("sound") == 0);

        AlertDialog dialog = pushOff(a);
        // With the first CheckBox checked, the neutral button must store disabled_until as -1
        // rather than a time.
        Harness.all(dialog.getWindow().getDecorView(), CheckBox.class).get(0).performClick(); // always
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Harness.waitFor("off always", () -> push().getInt("disabled_until") == -1);
        TimePicker picker = Harness.all(pushOff(a).getWindow().getDecorView(), TimePicker.class).get(0);
        // Times are minutes since midnight. until is two hours ahead, capped at 1439 (23:59) to
        // stay in the same day. For example, at 10:30, now = 630 and until = 750 (12:30); at
        // 23:00, now = 1380 and until is capped at 1439.
        int now = picker.getCurrentHour() * 60 + picker.getCurrentMinute(), until = Math.min(now + 120, 1439);
        picker.setCurrentHour(until / 60);
        picker.setCurrentMinute(until % 60);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Harness.waitFor("off until then", () -> push().getInt("disabled_until") > 0);
        // disabled_until is in epoch seconds. It must lie within 90 s of now plus (until - now)
        // minutes, for example 120 * 60 = 7200 s ahead. The margin absorbs the seconds the picker
        // cannot express.
        assertTrue(Math.abs(push().getLong("disabled_until") - System.currentTimeMillis() / 1000 - (until - now) * 60) < 90);
        picker = Harness.all(pushOff(a).getWindow().getDecorView(), TimePicker.class).get(0);
        // (now + 1380) % 1440 is now minus 60 minutes, wrapped into one day: at 00:30, now = 30
        // gives 1410, which is 23:30. The app must read that time as the next day, 23 hours ahead.
        picker.setCurrentHour((now + 1380) % 1440 / 60);   // an hour before now: tomorrow
        // (now + 1380) % 60 equals now % 60, because 1380 is a multiple of 60.
        picker.setCurrentMinute((now + 1380) % 60);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Harness.waitFor("off until tomorrow", () -> Math.abs(push().getLong("disabled_until")
                - System.currentTimeMillis() / 1000 - 23 * 3600) < 90);

        a.findViewById(R.id.write).performClick();
        // The write button starts ChatActivity, carrying the same id in its data bundle.
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("200", chat.getBundleExtra("data").getString("id"));

        a.findViewById(R.id.invite).performClick();
        // The invite is one message to peer 200 with exactly one attachment.
        Harness.waitFor("invite", () -> Harness.state().getJSONArray("messages").length() == 1);
        JSONObject invite = Harness.state().getJSONArray("messages").getJSONObject(0);
        assertEquals(200, invite.getInt("peer_id"));
        assertEquals(1, invite.getJSONArray("attachments").length());

        final TextView ban = (TextView) a.findViewById(R.id.ban);
        // The test waits for the ban button's click listener, which appears only once the ban
        // state is loaded, before clicking.
        Harness.waitFor("ban state", () -> shadowOf(ban).getOnClickListener() != null);
        ban.performClick();
        Harness.waitFor("banned", () -> "[200]".equals(bans()) && ban.getText().toString().equals(a.getString(R.string.unban)));
        Bundle other300 = new Bundle();   // another profile, not banned: its button keeps its own state
        other300.putString("id", "300");
        other300.putInt("type", 1);
        InfoActivity other = Robolectric.buildActivity(InfoActivity.class, new Intent().putExtra("data", other300)).setup().get();
        Harness.waitFor("other ban state", () -> shadowOf(other.findViewById(R.id.ban)).getOnClickListener() != null);
        // The second click on 200's button must still unban, even after profile 300 loaded its own
        // state. The shared list returns to an empty array.
        ban.performClick();
        Harness.waitFor("unbanned", () -> "[]".equals(bans()) && ban.getText().toString().equals(a.getString(R.string.ban)));
    }

    /**
     * Each click opens a new dialog and the latest one is returned. Callers must finish with it
     * before opening another.
     */
    private static AlertDialog pushOff(InfoActivity a) {
        a.findViewById(R.id.push_off).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** User 100's only push setting at the stand-in, for user 200 (or null). */
    private static JSONObject push() throws Exception {
        // Returns null while user 100 has no push_settings array. Once the array is present, it
        // must hold exactly one entry, for user 200.
        JSONArray items = Harness.state().getJSONObject("push_settings").optJSONArray("100");
        if (items == null) return null;
        assertEquals(1, items.length());
        assertEquals(200, items.getJSONObject(0).getInt("user_id"));
        return items.getJSONObject(0);
    }

    /**
     * String.valueOf turns user 100's ban array into "[200]" or "[]", or into "null" when it is
     * absent, so the waits compare text.
     */
    private static String bans() throws Exception {
        return String.valueOf(Harness.state().getJSONObject("bans").optJSONArray("100"));
    }
}
