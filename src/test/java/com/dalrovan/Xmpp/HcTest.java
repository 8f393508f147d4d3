/*
 * Robolectric tests of the app's HC mode: the HomeFragment, FriendsFragment and SettingsFragment
 * pages, HcChatActivity, the HcClient sends and the XMPP Connection. They run against a local XMPP
 * server, where a Smack connection logged in as vk200 plays friend 200 and gathers the chat
 * messages it receives in inbox. setUp points Connection.HOST at localhost. tearDown signs out
 * through reset before it closes the app's connection and the friend's, then sets HOST back. Most
 * tests store messages straight into MessagesTable, sign in, set SET_MODE to 2 and start
 * MainActivity, then wait on static state such as HomeFragment.lAdapter, App.hcChatHistory or
 * Harness.state().
 */
package com.dalrovan.Xmpp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.*;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.*;
import android.widget.*;

import com.dalrovan.*;
import com.dalrovan.Database.MessagesTable;
import com.dalrovan.HcClient.getFriends;
import com.dalrovan.HcFragments.*;
import com.dalrovan.UI.ActionBarNotification;
import com.dalrovan.UI.HC.ChatMessage;
import com.dalrovan.UI.VK.ListViewFriends.FriendsList;
import com.dalrovan.classes.App;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.*;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

/** The HC half; friend 200 is played by Smack. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HcTest {

    /**
     * Friend 200's Smack connection; it stays null until signInWithFriend.
     */
    private XMPPTCPConnection friend;
    /**
     * Filled by the async stanza listener on Smack's thread; tests poll it with a timeout, so a
     * message that never arrives gives null instead of a hang.
     */
    private final BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        reset();
        // Set before any connection is made.
        Connection.HOST = "localhost";
    }

    @After
    public void tearDown() throws Exception {
        reset();   // signed out first, so the app's connection does not come back
        // Closes the app's connection and clears the static field, so the next test builds a new
        // one.
        if (Connection.mConnection != null) Connection.mConnection.disconnect();
        Connection.mConnection = null;
        Connection.HOST = "chat.example";
        if (friend != null) friend.disconnect();
    }

    /** Registered friends with their last stored message, newest first, unread marked. */
    @Test
    public void dialogsListRegisteredFriendsWithLastMessage() throws Exception {
        Calendar late = Calendar.getInstance();   // the day before yesterday, late in the evening
        late.add(Calendar.DAY_OF_MONTH, -2);
        late.set(Calendar.HOUR_OF_DAY, 23);
        late.set(Calendar.MINUTE, 59);
        late.set(Calendar.SECOND, 59);
        // save takes the user, body, read state and date in seconds. Here 200 is unread at second
        // 1000 and 300 is read, two days back at 23:59:59, so 300 comes first.
        save(200, "old", 0, 1000);
        save(300, "new", 1, late.getTimeInMillis() / 1000);
        MainActivity main = mainHc(100);
        Harness.waitFor("HC dialogs", () -> HomeFragment.lAdapter.getCount() == 2);
        assertEquals("300 new, 200 old", row(0) + ", " + row(1));
        // For that time, the row's when text must equal R.string.yesterday2.
        assertEquals(main.getString(R.string.yesterday2), HomeFragment.lAdapter.getItem(0).when);
        ListView list = ((HomeFragment) page(main, 0)).getListView();
        // read_state 1 on 300 hides the unread circle, and 0 on 200 shows it.
        assertEquals(View.INVISIBLE, HomeFragment.lAdapter.getView(0, null, list).findViewById(R.id.circle).getVisibility());
        assertEquals(View.VISIBLE, HomeFragment.lAdapter.getView(1, null, list).findViewById(R.id.circle).getVisibility());
    }

    /** User 300's one registered friend (200) is enough; user 1001 has none and is told so. */
    @Test
    public void noRegisteredFriendShowsNoFriendsAlert() throws Exception {
        // User 300 has one registered friend, so has_friends becomes 2 and no dialog opens.
        mainHc(300);
        Harness.waitFor("has friends", () -> App.getIntSettings("has_friends") == 2);
        assertNull(ShadowDialog.getLatestDialog());
        // Reset between the two starts, so a late friends answer from the first cannot clear the
        // second start's alert flag.
        reset();
        // User 1001 has no registered friend and gets the alert titled no_friends0.
        mainHc(1001);
        Harness.waitFor("no friends alert", () -> App.appContext.getString(R.string.no_friends0)
                .equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
    }

    /** A friends answer that comes before the list's thread waits for it still releases it. */
    @Test
    public void friendsAnswerBeforeTheWaitIsNotLost() throws Exception {
        // The answer thread calls monitorNotify while the list thread still holds App.monitor; the
        // list thread then calls App.waits.
        Thread answer = new Thread(App::monitorNotify);
        Thread list = new Thread(() -> {
            synchronized (App.monitor) {   // as Dialogs and Friends: the request, then the wait
                answer.start();
                try {
                    answer.join(300);   // the answer is given before the wait
                } catch (InterruptedException e) {
                    return;
                }
                App.waits();
            }
        });
        list.start();
        // Five seconds at most: if waits missed the earlier notify, the list thread would still be
        // alive and the test fails.
        list.join(5000);
        assertFalse(list.isAlive());
    }

    /** Registered friends, the online filter, search; a tap opens the HC chat. */
    @Test
    public void friendsFilterSearchAndOpenChat() throws Exception {
        MainActivity main = mainHc(100);
        final ListView list = ((FriendsFragment) page(main, 1)).getListView();
        // ids lists the friend ids after the header, each followed by a comma; "200,300," means
        // both registered friends.
        Harness.waitFor("HC friends", () -> ids(list).equals("200,300,"));
        list.findViewById(R.id.checkBox).performClick();
        // Online mode keeps 200 and drops 300.
        Harness.waitFor("online", () -> ids(list).startsWith("200,") && !ids(list).contains("300,"));
        ((EditText) list.findViewById(R.id.editText)).setText("Кузнецов");
        list.findViewById(R.id.search).performClick();
        Harness.waitFor("search", () -> ids(list).equals("300,"));
        // Position 1 is the first row after the header, here 300.
        list.performItemClick(null, 1, 1);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(HcChatActivity.class.getName() + " 300", chat.getComponent().getClassName() + " " + chat.getBundleExtra("data").getString("id"));
    }

    /** Background, history pages, text and image both ways, stored and shown. */
    @Test
    public void chatHistorySendAndReceive() throws Exception {
        // Twenty-five unread messages m1 to m25 from 200, dated seconds 1 to 25.
        for (int i = 1; i <= 25; i++) save(200, "m" + i, 0, i);
        App.setSettings(App.SET_BACKGROUND_CHAT_HC, Harness.jpeg("bg.jpg").getPath());
        ActivityController<HcChatActivity> opened = openChat(0);
        ListView messages = (ListView) opened.get().findViewById(R.id.messagesContainer);
        // After create, the list holds the newest 20, m6 to m25, so item 0 is m6.
        assertEquals("m6", ((com.dalrovan.UI.VK.ChatMessage) messages.getAdapter().getItem(0)).getMessage());
        HcChatActivity chat = opened.start().resume().visible().get();
        assertTrue(chat.findViewById(R.id.root).getBackground() instanceof BitmapDrawable);
        // onScroll with the first visible row at 0 reports the top; the five older messages load,
        // so the history holds 25 with m1 first, and the message checked in MessagesTable is
        // marked read.
        shadowOf(messages).getOnScrollListener().onScroll(messages, 0, 5, 20);   // the top
        assertEquals("m1 25 1", App.hcChatHistory.get(0).getMessage() + " " + App.hcChatHistory.size()
                + " " + MessagesTable.loadUser(200).get(0).read_state);

        ((EditText) chat.findViewById(R.id.messageEdit)).setText("hi");
        chat.findViewById(R.id.chatSendButton).performClick();
        // The text sent from the chat reaches friend 200's inbox.
        assertEquals("hi", inbox.poll(20, TimeUnit.SECONDS).getBody());

        File picture = Harness.jpeg("photo.jpg");
        // The gallery pick returns the picture; it goes out with the file name as subject and a
        // body prefixed x-image_base64:, and the stored message keeps the file path as
        // attachments.
        chat.findViewById(R.id.gallery).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Message image = inbox.poll(20, TimeUnit.SECONDS);
        assertTrue(image.getSubject().equals("photo.jpg") && image.getBody().startsWith("x-image_base64:"));
        assertEquals(picture.getPath(), MessagesTable.getLastUser(200).attachments);

        // The friend writes to the app's full address with resource 1; the text is shown as not
        // from me and stored as read, since the chat is open.
        ChatManager.getInstanceFor(friend).createChat("vk100@localhost/1").sendMessage("hello");
        Harness.waitFor("text shown", () -> "hello".equals(last().getMessage()) && !last().getIsme());
        com.dalrovan.Database.Message stored = MessagesTable.getLastUser(200);
        assertEquals("hello 1", stored.body + " " + stored.read_state);   // seen

        Message photo = new Message();
        photo.setSubject("friend.jpg");
        // Base64 flag 0 is DEFAULT.
        photo.setBody("x-image_base64:" + Base64.encodeToString(Files.readAllBytes(picture.toPath()), 0));
        ChatManager.getInstanceFor(friend).createChat("vk100@localhost/1").sendMessage(photo);
        Harness.waitFor("image shown", () -> last().getImage() != null);
        stored = MessagesTable.getLastUser(200);
        // The received image is saved as a file the same length as the one sent.
        assertEquals(picture.length() + " 1", new File(stored.attachments).length() + " " + stored.read_state);   // seen
        int shown = App.hcChatHistory.size();
        Message scan = new Message();
        scan.setSubject("scan");   // a file name without an extension
        scan.setBody(photo.getBody());
        ChatManager.getInstanceFor(friend).createChat("vk100@localhost/1").sendMessage(scan);
        // The history grows by exactly one row, and that row carries an image.
        Harness.waitFor("image without extension shown", () -> App.hcChatHistory.size() == shown + 1 && last().getImage() != null);
        assertEquals(picture.length(), new File(MessagesTable.getLastUser(200).attachments).length());

        opened.pause().stop();   // closed: the list shows the dialog as read
        // After the chat closes, dialog 200 is the first row and is no longer new.
        assertEquals("200 false", HomeFragment.lAdapter.getItem(0).id + " " + HomeFragment.lAdapter.getItem(0).New);
    }

    /** A text from a friend whose chat is not open moves that dialog up, unread, outside the open chat. */
    @Test
    public void textFromAnotherFriendGoesToTheListNotTheOpenChat() throws Exception {
        // Both dialogs are read; 300 is newer, so it is on top and openChat(0) opens it.
        save(200, "old", 1, 1000);
        save(300, "new", 1, 2000);
        openChat(0).start().resume().visible();   // 300, on top
        // The list is told after the open chat would have taken the text, in the same UI step.
        final boolean[] listTold = {false};
        // The observer records that the dialogs adapter was notified.
        HomeFragment.lAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                listTold[0] = true;
            }
        });
        ChatManager.getInstanceFor(friend).createChat("vk100@localhost/1").sendMessage("from 200");
        // A text from 200 while 300's chat is open makes 200 the first row, with the new text and
        // unread, while the open chat's last message is still "new".
        Harness.waitFor("list moved", () -> listTold[0] && row(0).equals("200 from 200") && HomeFragment.lAdapter.getItem(0).New);
        assertEquals("new", last().getMessage());
    }

    /** Set_chat and file.php reach the HC service; an XMPP file reaches a friend who accepts it. */
    @Test
    public void hcServiceCallsAndFileTransfer() throws Exception {
        signInWithFriend();
        // A text and an upload through the HC service; the backend records them under chats and
        // files.
        com.dalrovan.HcClient.Send.message("200", "text");
        File picture = Harness.jpeg("doc.jpg");
        ChatMessage sent = new ChatMessage();
        com.dalrovan.HcClient.Send.Upload(picture, "200", sent, "u-1");
        Harness.waitFor("HC service", () -> hc().getJSONArray("files").length() + hc().getJSONArray("chats").length() == 2);
        // The joined string checks the text, the file size and that the file went over TLS in one
        // assertion.
        assertEquals("text " + picture.length() + " true", hc().getJSONArray("chats").getJSONObject(0).getString("text")
                + " " + hc().getJSONArray("files").getJSONObject(0).getLong("size")
                + " " + hc().getJSONArray("files").getJSONObject(0).getBoolean("tls"));   // the file over TLS

        final File received = new File(picture.getParent(), "received.jpg");
        // The friend accepts every transfer except one whose description is "refused"; errors are
        // rethrown on Smack's thread.
        FileTransferManager.getInstanceFor(friend).addFileTransferListener(request -> {
            try {
                if (request.getDescription().equals("refused"))
                    request.reject();
                else
                    request.accept().recieveFile(received);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Starts the app's XMPP connection; the file send below needs it authenticated.
        Connection.getInstance();
        Harness.waitFor("XMPP login", () -> Connection.mConnection.isAuthenticated());
        Send.file("200", picture.getPath(), "doc.jpg", sent);
        // Send.file has already set the outcome when it returns: 1 for an accepted transfer.
        assertEquals(1, sent.getIsSend());
        Harness.waitFor("file received", () -> received.length() == picture.length());
        // The received bytes must match the picture exactly.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(received.toPath()));
        ChatMessage refused = new ChatMessage();
        Send.file("200", picture.getPath(), "refused", refused);
        // A rejected transfer leaves isSend at 0.
        assertEquals(0, refused.getIsSend());
    }

    /** A send waits for the connection it starts; a refused login sends nothing and says so. */
    @Test
    public void sendWaitsForLoginAndFailsWhenRefused() throws Exception {
        signInWithFriend();
        // The first send starts the connection and waits for its login before sending.
        ChatMessage first = sendFromWorker("first");
        assertEquals("first 1", inbox.poll(20, TimeUnit.SECONDS).getBody() + " " + first.getIsSend());

        App.setSettings(App.SET_PASSWORD_SERVER, "wrong");
        // With a wrong stored password, the connection that comes back after the drop is refused,
        // so the second send reports 0 and nothing arrives within 2 s.
        Connection.mConnection.disconnect();   // the connection drops and comes back with it
        assertEquals(0, sendFromWorker("second").getIsSend());
        assertNull(inbox.poll(2, TimeUnit.SECONDS));
    }

    /** Profile header, chat background, password set/change/cancel, asked on entering HC. */
    @Test
    public void settingsHeaderBackgroundAndPassword() throws Exception {
        App.setSettings("first_name", "Ivan");
        App.setSettings("last_name", "Petrov");
        MainActivity main = mainHc(100);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        ListView settings = ((SettingsFragment) page(main, 2)).getListView();
        // The settings header shows the stored first and last names.
        assertEquals("Ivan Petrov", ((TextView) settings.findViewById(R.id.textView)).getText().toString());

        // Item 2 opens the background dialog, and its item 1 is the gallery.
        settings.performItemClick(null, 2, 2);
        Harness.all(dialog().getWindow().getDecorView(), ListView.class).get(0).performItemClick(null, 1, 1);   // gallery
        File picture = Harness.jpeg("bg.jpg");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(picture.getPath(), App.getSettings(App.SET_BACKGROUND_CHAT_HC));

        // password opens item 4, picks option 0 (set or change) or 1 (cancel), types the texts in
        // field order and presses neutral.
        password(settings, 0, "1234", "1234");   // set
        password(settings, 0, "1234");           // change: the current one, then the new one twice
        // The dialog that follows asks for the new password twice.
        enterAndPress(AlertDialog.BUTTON_NEUTRAL, "5678", "5678");
        assertEquals("5678", App.getSettings(App.SET_PASSWORD));
        MainActivity again = mainHc(100);        // entering HC asks for it; a wrong one goes to VK
        // A wrong password on entry sets SET_MODE to 1 and starts MainActivity again.
        enterAndPress(AlertDialog.BUTTON_POSITIVE, "0000");
        assertEquals(1, App.getIntSettings(App.SET_MODE));
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // main is made the current activity again, since again was started after it.
        App.setCurrentActivity(main);
        password(settings, 1, "5678");           // cancel
        // Cancelling with the current password removes it.
        assertNull(App.getSettings(App.SET_PASSWORD));
    }

    /** The counter shows the VK dialogs still unread; the mode button switches the pages. */
    @Test
    public void unreadCounterAndModeSwitch() throws Exception {
        Harness.signIn(100);
        // No SET_MODE here, so MainActivity opens in VK mode.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Harness.waitFor("VK dialogs", () -> App.chatList.size() > 2);
        // The seed's newest dialog (200) and chat 1 are unread: a tap on the first leaves one.
        assertTrue(App.chatList.get(0).New && App.chatList.get(1).New);
        ((com.dalrovan.VkFragments.DialogsFragment) page(controller.get(), 0)).getListView().performItemClick(null, 0, 0);
        // Lets the tap's posted work update the counter.
        idle();
        assertEquals(View.VISIBLE, ActionBarNotification.countHC.getVisibility());
        assertEquals("1", ActionBarNotification.countHC.getText().toString());

        MainActivity vk = controller.get();
        // The mode button finishes the VK activity and starts MainActivity again with SET_MODE 2,
        // where every page comes from HcFragments and HomeFragment is first.
        vk.getSupportActionBar().getCustomView().findViewById(R.id.mode).performClick();
        assertTrue(vk.isFinishing());
        MainActivity hc = Robolectric.buildActivity(MainActivity.class, shadowOf(vk).getNextStartedActivity()).setup().get();
        idle();
        assertEquals(2, App.getIntSettings(App.SET_MODE));
        for (Fragment page : hc.getSupportFragmentManager().getFragments())
            assertTrue(page.getClass().getName().startsWith("com.dalrovan.HcFragments."));
        assertTrue(hc.getSupportFragmentManager().getFragments().get(0) instanceof HomeFragment);
    }

    /**
     * HcClient threads left waiting for a friends answer released and the VK and HC calls under way
     * answered (a late friends answer would clear the next start's alert flag), then Harness.reset.
     */
    private static void reset() throws Exception {
        getFriends.friends = "";
        for (int quiet = 0; quiet < 3; quiet++)   // again: an answer handled in between may call again
            Harness.waitFor("HC threads and calls", () -> {
                App.monitorNotify();
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
                    for (StackTraceElement frame : stack)
                        if (frame.getMethodName().equals("waits") || frame.getClassName().startsWith("com.vk.sdk.api.httpClient.")
                                || frame.getClassName().startsWith("com.loopj.android.http.AsyncHttpRequest")) return false;
                return true;
            });
        // The harness is reset only once the threads are quiet.
        Harness.reset();
    }

    /** HcChatActivity's way: Send.message on a thread of its own. */
    private static ChatMessage sendFromWorker(String text) throws Exception {
        // The caller reads getIsSend on this object once the send is done.
        ChatMessage message = new ChatMessage();
        FutureTask<Void> send = new FutureTask<>(() -> Send.message("200", text, message), null);
        new Thread(send).start();
        // Waits up to 30 s and rethrows any exception from the send.
        send.get(30, TimeUnit.SECONDS);
        return message;
    }

    private static void save(int user, String body, int read, long date) {
        // The date is in seconds, as the getTimeInMillis()/1000 caller shows.
        MessagesTable.Save(new com.dalrovan.Database.Message(0, user, user, body, read, date, 0, null));
    }

    private static MainActivity mainHc(int user) {
        Harness.signIn(user);
        // The mode is set before the build, so the activity opens in HC mode.
        App.setIntSettings(App.SET_MODE, 2);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void signInWithFriend() throws Exception {
        friend = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setUsernameAndPassword("vk200", "hc-pass-200")
                .setServiceName("localhost").setHost("127.0.0.1").setSecurityMode(SecurityMode.disabled).setResource("1").build());
        // Only chat-type messages go into inbox.
        friend.addAsyncStanzaListener(s -> inbox.add((Message) s), MessageTypeFilter.CHAT);
        friend.connect();
        friend.login();
        Harness.signIn(100);
        // After VK login the app registers user 100 with HC; the stored server password shows that
        // this is done.
        com.dalrovan.VkClient.vkLogin.onLoggedIn();
        Harness.waitFor("HC password", () -> App.getSettings(App.SET_PASSWORD_SERVER) != null);
    }

    /** Friend 200 in Smack; user 100 registered with HC (XMPP password); HC mode; a tap on a dialog. */
    private ActivityController<HcChatActivity> openChat(int position) throws Exception {
        signInWithFriend();
        MainActivity main = mainHc(100);
        // Waits for both dialogs and an authenticated connection, so the chat tests run over a
        // live session.
        Harness.waitFor("HC dialogs and XMPP", () -> HomeFragment.lAdapter.getCount() == 2
                && Connection.mConnection != null && Connection.mConnection.isAuthenticated());
        ((HomeFragment) page(main, 0)).getListView().performItemClick(null, position, position);
        // Only created; the caller chooses the lifecycle steps.
        return Robolectric.buildActivity(HcChatActivity.class, shadowOf(main).getNextStartedActivity()).create();
    }

    private static Fragment page(MainActivity main, int position) {
        return ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter()).getItem(position);
    }

    private static String row(int i) {
        return HomeFragment.lAdapter.getItem(i).id + " " + HomeFragment.lAdapter.getItem(i).lastMessage;
    }

    private static String ids(ListView list) {
        String ids = "";
        // Starts after the header views, so only friend rows are listed.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
            ids += ((FriendsList) list.getAdapter().getItem(i)).id + ",";
        return ids;
    }

    private static ChatMessage last() {
        // The newest row of the open chat's history; this fails on an empty history.
        return App.hcChatHistory.get(App.hcChatHistory.size() - 1);
    }

    private static JSONObject hc() throws Exception {
        return Harness.state().getJSONObject("hc");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // Idles first, so a dialog shown through a posted action exists.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void password(ListView settings, int option, String... texts) {
        settings.performItemClick(null, 4, 4);
        dialog().getListView().performItemClick(null, option, option);
        enterAndPress(AlertDialog.BUTTON_NEUTRAL, texts);
    }

    private static void enterAndPress(int button, String... texts) {
        AlertDialog d = dialog();
        List<EditText> fields = Harness.all(d.getWindow().getDecorView(), EditText.class);
        for (int i = 0; i < texts.length; i++)
            fields.get(i).setText(texts[i]);
        d.getButton(button).performClick();
        // Dialog buttons act through the looper, so it is idled after the click.
        idle();
    }
}
