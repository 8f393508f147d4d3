/*
 * Drives ChatActivity for user 100, who is signed in after a reset before each test. Messages are
 * created with Harness.control and the chat is opened with openChat. Results are read from
 * App.chatHistory and App.chatAdapter, which the activity fills, and from Harness.state() for what
 * the app sent. Photo tests return picks through receiveResult, and MediaProvider answers the
 * media-store call that a camera shot makes. Rows are found by setting the selection and then
 * indexing children from the first visible position.
 */
package com.dalrovan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import com.dalrovan.UI.VK.ChatMessage;
import com.dalrovan.VkClient.vkGetLongPoll;
import com.dalrovan.VkClient.vkHistoryMessages;
import com.dalrovan.classes.App;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VkChatTest {

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        Harness.signIn(100);
    }

    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    /** History marked read, online, background, older page, send, a reply and a read by long poll. */
    @Test
    public void chatReadsPagesSendsAndFollowsLongPoll() throws Exception {
        // Adds 20 messages from 200 on top of the dialog's 4 existing ones; the first page expects
        // 20.
        for (int i = 1; i <= 20; i++)
            Harness.control("/message", "from", "200", "to", "100", "text", "Сообщение " + i);
        // The background is set to a real jpeg file path, so a BitmapDrawable can be asserted
        // below.
        App.setSettings(App.SET_BACKGROUND_CHAT, Harness.jpeg("bg.jpg").getPath());
        App.setIntSettings(App.SET_MODE_INVISIBLE, 1);
        ActivityController<ChatActivity> chat = openChat("200");
        ChatActivity activity = chat.get();
        ListView list = (ListView) activity.findViewById(R.id.messagesContainer);

        Harness.waitFor("first page", () -> App.chatHistory.size() == 20);
        View row = App.chatAdapter.getView(1, null, list);   // the same day as the one before: no date
        assertEquals(View.GONE, row.findViewById(R.id.date).getVisibility());
        // Passing row 1's view as convertView checks that binding resets visibility: row 0 must
        // show its date again.
        assertEquals(View.VISIBLE, App.chatAdapter.getView(0, row, list).findViewById(R.id.date).getVisibility());
        // \b100\b matches id 100 as a whole number in the online list, not as part of a longer
        // number.
        Harness.waitFor("read and online", () -> Harness.state().getJSONArray("read_marks").length() == 1
                && Harness.state().getJSONArray("online").toString().matches(".*\\b100\\b.*"));
        assertEquals(22, Harness.state().getJSONArray("read_marks").getJSONObject(0).getJSONArray("ids").length());
        assertTrue(activity.findViewById(R.id.root).getBackground() instanceof BitmapDrawable);

        // Scrolling to the top loads the older page. The 4 older messages bring the history to 24,
        // and the oldest becomes index 0.
        list.setSelection(0);
        Harness.waitFor("older page", () -> App.chatHistory.size() == 24);
        assertEquals("Привет, Иван!", App.chatHistory.get(0).getMessage());
        // Selecting 23 scrolls back down, so row 24 (the message about to be sent) is on screen
        // for statusIcon.
        list.setSelection(23);

        ((EditText) activity.findViewById(R.id.messageEdit)).setText("Как дела?");
        activity.findViewById(R.id.chatSendButton).performClick();
        Harness.waitFor("delivered", () -> statusIcon(list, 24) == R.drawable.delivered);
        // messages keeps send order, so index 20 follows the 20 created above.
        JSONObject sent = messages().getJSONObject(20); // after the 20 above
        assertEquals("Как дела? to 200", sent.getString("body") + " to " + sent.getInt("peer_id"));
        // The local row must take the id the server assigned.
        assertEquals(sent.getLong("id"), App.chatHistory.get(24).getId());

        chat.pause().resume();   // a dialog over the chat: still following
        Harness.control("/message", "from", "200", "to", "100", "text", "Отлично!");
        // The reply arrives by long poll and must be appended last.
        Harness.waitFor("reply", () -> "Отлично!".equals(last().getMessage()));
        Harness.control("/read", "user", "100", "peer", "200");
        // The peer's read must turn row 24's icon from delivered to read.
        Harness.waitFor("read", () -> statusIcon(list, 24) == R.drawable.read);
    }

    /** A dialog with no messages yet: a picked photo is sent, and a new message is shown. */
    @Test
    public void emptyDialogSendsPhotoAndShowsNewMessage() throws Exception {
        vkGetLongPoll.getLongPollServer();   // as the dialogs screen does before
        // A non-null pts shows the long poll server is known before the chat opens.
        Harness.waitFor("long poll server", () -> vkGetLongPoll.pts != null);
        ChatActivity activity = openChat("1030").get();
        activity.findViewById(R.id.gallery).performClick();
        // The gallery result returns a generated jpeg as a file Uri in its data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Harness.jpeg("p.jpg"))));
        // The last row must be marked sent once the single message is stored.
        Harness.waitFor("photo sent", () -> messages().length() == 1 && last().getIsSend() == 1);
        assertEquals(1030, messages().getJSONObject(0).getInt("peer_id"));

        openChat("1031");
        // The wait uses vkHistoryMessages.offset turning positive as the sign that dialog 1031's
        // empty history load has run.
        Harness.waitFor("empty history", () -> vkHistoryMessages.offset > 0);
        Harness.control("/message", "from", "1031", "to", "100", "text", "Привет!");
        Harness.waitFor("message shown", () -> App.chatHistory.size() == 1 && "Привет!".equals(last().getMessage()));
    }

    /** Gallery (request 2) and camera (request 0) pictures are uploaded and sent; a tap shows one by its file. */
    @Test
    public void galleryAndCameraPhotosAreSent() throws Exception {
        // Registers MediaProvider under MediaStore.AUTHORITY, so the media-store call made for the
        // camera intent reaches it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ChatActivity activity = openChat("200").get();
        Harness.waitFor("history", () -> App.chatHistory.size() == 4);

        activity.findViewById(R.id.gallery).performClick();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, pick.requestCode);
        Uri picked = Uri.fromFile(Harness.jpeg("p.jpg"));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Harness.waitFor("gallery photo sent", () -> messages().length() == 1);

        activity.findViewById(R.id.createPhoto).performClick();
        IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, shot.requestCode);
        // Creates the jpeg at the path MediaProvider.scanned recorded, so the file exists before
        // the null camera result arrives.
        String photo = Harness.jpeg(MediaProvider.scanned).getPath(); // the camera writes EXTRA_OUTPUT
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        Harness.waitFor("camera photo sent", () -> messages().length() == 2 && last().getIsSend() == 1);

        // Two uploads, one per photo, and each attachment must name a photo owned by user 100.
        assertEquals(2, Harness.state().getJSONArray("uploads").length());
        for (int i = 0; i < 2; i++)
            assertTrue(messages().getJSONObject(i).getJSONArray("attachments").getString(0).startsWith("photo100_"));
        assertEquals(photo, last().getPathImage());

        // Position 5 is the camera photo: the 4 history rows are 0 to 3, the gallery photo is 4
        // and the camera photo is 5.
        FullScreenImageActivity full = tapImage(activity, 5, R.id.n_messagetobg);
        assertEquals(photo, full.getIntent().getStringExtra("PathImage"));
        assertTrue(((ImageView) full.findViewById(R.id.fullImage)).getDrawable() instanceof BitmapDrawable);
    }

    /** A photo of the history opens full screen by its URL; the history of a chat left at once stays out. */
    @Test
    public void historyPhotoOpensFullScreenByUrl() throws Exception {
        // Chat 200 is opened and left at once for 1001. Its history answer arrives late and must
        // not be added to 1001's list.
        openChat("200");
        ChatActivity activity = openChat("1001").get();
        // At least two getHistory calls confirm that both chats asked for their history.
        Harness.waitFor("both histories asked", () -> Harness.state().getJSONObject("calls").getInt("messages.getHistory") >= 2);
        Harness.waitFor("history", () -> App.chatHistory.size() == 3);
        Thread.sleep(300);   // the late page is in
        // The sleep plus 500 ms of looper time let the late page be delivered, and the size must
        // still be 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, App.chatHistory.size());

        FullScreenImageActivity full = tapImage(activity, 1, R.id.n_messagefrombg);
        assertEquals("http://images.example/photos/1001_1_604.png", full.getIntent().getStringExtra("UrlImage"));
        ImageView image = (ImageView) full.findViewById(R.id.fullImage);
        // A width of 100 shows the bitmap was decoded from the served image, not from a
        // placeholder.
        Harness.waitFor("image loaded", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 100);
    }

    /** The device's media provider: Android has it scan a camera intent's file EXTRA_OUTPUT (target SDK < 30). */
    public static class MediaProvider extends ContentProvider {
        /**
         * Holds the arg of the most recent call, which the camera test reads as the path to write.
         */
        static String scanned;
        @Override public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            // call answers with a media Uri under Intent.EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * The other provider operations return null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Opens the chat with the data bundle of user id's dialog. */
    private static ActivityController<ChatActivity> openChat(String id) {
        // type 1 marks a dialog with a user, as in the other tests. setup() runs the activity
        // through create, start and resume.
        Bundle data = new Bundle();
        data.putString("id", id);
        data.putInt("type", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("data", data);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    private static FullScreenImageActivity tapImage(ChatActivity activity, int position, int viewId) {
        ListView list = (ListView) activity.findViewById(R.id.messagesContainer);
        // Selects the row and runs 100 ms of looper time so the list lays it out. ListView
        // children cover only visible rows, hence the offset by getFirstVisiblePosition.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(viewId).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FullScreenImageActivity.class, intent).setup().get();
    }

    private static ChatMessage last() {
        return App.chatHistory.get(App.chatHistory.size() - 1);
    }

    private static int statusIcon(ListView list, int position) {
        // Returns the resource id of the send-status drawable, or 0 while the icon is hidden. The
        // row must be on screen, or getChildAt returns null.
        ImageView icon = (ImageView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.send);
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    /** The messages the stand-in stored during the test. */
    private static JSONArray messages() throws Exception {
        return Harness.state().getJSONArray("messages");
    }
}
