/*
 * Shows one friend's HC conversation: onCreate reads the id, avatar URL and title from the "data"
 * bundle, builds the list and action bar, loads the newest stored page and clears the unread mark.
 * Scrolling to the top pulls older pages from MessagesTable into hcChatHistory through
 * loadingMore. Sending stores the row first, appends the bubble, then hands it to Send on a worker
 * thread. Between onStart and onStop the activity publishes its id, adapter and list in App, so
 * incoming XMPP messages land in this list.
 */
package com.dalrovan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFloat;
import com.gc.materialdesign.views.ButtonIcon;
import com.dalrovan.Database.Message;
import com.dalrovan.Database.MessagesTable;
import com.dalrovan.UI.HC.ChatAdapter;
import com.dalrovan.UI.HC.ChatMessage;
import com.dalrovan.UI.VK.ListView.ImageLoaderRoundedCorners;
import com.dalrovan.Xmpp.Recieve;
import com.dalrovan.Xmpp.Send;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Image;
import com.vk.sdk.VKSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * HC chat screen for one friend: ChatActivity's twin on the same layout and "data" bundle. History
 * comes from the local messages table, messages go out over XMPP.
 */
public class HcChatActivity extends AppCompatActivity {


    private ListView    messagesContainer;
    private EditText    messageET;
    private ButtonIcon  sendBtn;

    private ChatAdapter                adapter;
    private ArrayList<ChatMessage>     hcChatHistory;

    /**
     * The friend's id as text; it is parsed with Integer.parseInt for table, list and row lookups,
     * so a non-numeric id throws there.
     */
    private String id;
    private String urlImage;
    private String title;

    // Stored rows already shown; stops at the first empty page.
    private int     offset;
    /**
     * Set once a page comes back empty and never reset, so no further queries run for this
     * activity's life.
     */
    private boolean allLoaded   =   false;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // setStatusBarColor only takes effect when system bar backgrounds are drawn and
        // translucent status is off, hence the two flag calls before it; it exists from API 21 on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(R.color.color_primary));
        }

        ActionBar    ab=getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        App.setCurrentActivity(this);

        // The starting intent must carry a "data" bundle; without extras or without that bundle
        // the lines below throw.
        Bundle bundle = getIntent().getExtras().getBundle("data");
        id            =   bundle.getString("id");
        urlImage      =   bundle.getString("urlImage");
        title         =   bundle.getString("title");

        // UI() must run before loadingMore, which needs the adapter and the list view it creates.
        UI();
        loadingMore();
        markRead();

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View view_action_bar = getLayoutInflater().inflate(R.layout.chat_actionbar, null);

        TextView titleView = (TextView)view_action_bar.findViewById(R.id.title);
        titleView.setText(title);

        ImageView imageView    = (ImageView) view_action_bar.findViewById(R.id.image);
        ImageLoaderRoundedCorners imageLoader = new ImageLoaderRoundedCorners(ab.getThemedContext());
        // The avatar is loaded with rounded corners; R.drawable.none stays in place until it
        // arrives, and for good if the load fails.
        imageLoader.DisplayImage(urlImage, imageView,R.drawable.none);

        ButtonFloat         backView     = (ButtonFloat) view_action_bar.findViewById(R.id.back);
        backView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {finish();}
        });

        getSupportActionBar().setCustomView(view_action_bar);
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(App.appContext.getResources().getColor(R.color.color_primary))
        );
    }


    private void UI(){
        messagesContainer =     (ListView) findViewById(R.id.messagesContainer);
        messageET         =     (EditText)findViewById(R.id.messageEdit);
        sendBtn           =     (ButtonIcon) findViewById(R.id.chatSendButton);

        // hcChatHistory is the adapter's backing list; every change below goes through it and is
        // followed by notifyDataSetChanged.
        hcChatHistory   = new ArrayList<>();
        adapter         = new ChatAdapter(this, hcChatHistory);
        messagesContainer.setAdapter(adapter);

        messagesContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the list, so it still scrolls after the
                // keyboard is hidden.
                ChatActivity.hideSoftKeyboard(HcChatActivity.this);
                return false;
            }
        });

        messagesContainer.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
                // The top row asks for the next older page.
                if (firstVisibleItem == 0 && totalItemCount != 0)
                    loadingMore();
            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String messageText = messageET.getText().toString();
                // Empty text is ignored here; image sends pass "" straight to send from
                // onActivityResult and skip this check.
                if (TextUtils.isEmpty(messageText)) {
                    return;
                }
                send(messageText, null, null);
                // The field is cleared only after send has stored the row and shown the bubble.
                messageET.setText("");
            }
        });

        ButtonIcon createPhoto   = (ButtonIcon) findViewById(R.id.createPhoto);
        createPhoto.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Image.takePhoto();
            }
        });

        ButtonIcon gallery   = (ButtonIcon) findViewById(R.id.gallery);
        gallery.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 2 marks the gallery pick in onActivityResult.
                startActivityForResult(photoPickerIntent, 2);
            }
        });

        if(App.getSettings(App.SET_BACKGROUND_CHAT_HC)!=null)  {
            RelativeLayout root = (RelativeLayout)findViewById(R.id.root);
            // decodeFile returns null for a path it cannot read, in which case the layout keeps
            // its own background.
            Bitmap photo    = BitmapFactory.decodeFile(App.getSettings(App.SET_BACKGROUND_CHAT_HC),new BitmapFactory.Options());
            if(photo!=null) root.setBackgroundDrawable(new BitmapDrawable(getResources(), photo));
        }
    }

    /**
     * Puts the next older page of 20 stored rows at the top of the list, oldest first, and marks
     * its incoming unread rows read. The offset is the number of rows shown, so rows stored while
     * the chat is open do not shift the pages.
     */
    private void loadingMore(){
        // Without this guard every scroll event at the top would query the table again after the
        // last page.
        if (allLoaded)
            return;
        // Example: with 20 rows shown the offset is 20, so the query skips them and returns the
        // next older page.
        offset = hcChatHistory.size();
        ArrayList<Message> page = MessagesTable.loadUser(Integer.parseInt(id), offset);
        if (page.isEmpty()) {
            allLoaded = true;
            return;
        }
        // The page's stored order is turned around before it goes above the rows already shown.
        Collections.reverse(page);

        ArrayList<ChatMessage> messages = new ArrayList<>();
        for (Message row : page) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setId(row.id);
            chatMessage.setMessage(row.body);
            chatMessage.setDate(row.date);
            // out 1 is the user's own row; own stored rows get isSend 1 and incoming ones 3, while
            // 0 is left for a bubble still being sent.
            chatMessage.setMe(row.out == 1);
            chatMessage.setIsSend(row.out == 1 ? 1 : 3);
            if (row.attachments != null) {
                // attachments holds a local image path; the bitmap is decoded and scaled here on
                // the UI thread for each row that has one.
                chatMessage.setPathImage(row.attachments);
                chatMessage.setImage(Image.getScaledBitmap(row.attachments));
            }
            messages.add(chatMessage);

            // Only incoming unread rows are written back; outgoing and already read rows are left
            // alone.
            if (row.out == 0 && row.read_state == 0)
                MessagesTable.setRead_state(row.id, 1);
        }
        // Inserting at index 0 puts the older page above what is shown.
        hcChatHistory.addAll(0, messages);
        // For the selection below: a first page of 20 gives offset 0 and selects index 19, the
        // newest row; a second page of 20 gives offset 20, a list of 40 and selects index 20, the
        // row that was on top before.
        adapter.notifyDataSetChanged();
        // The first page shows its newest row; an older page keeps the row that was on top in view.
        messagesContainer.setSelection(offset == 0 ? hcChatHistory.size() - 1 : messages.size());
    }

    /**
     * Clears this dialog's unread mark in the HC dialogs list, when the chat opens and when it closes.
     */
    private void markRead(){
        // Without a built dialogs list there is no mark to clear.
        if (App.hcChatList == null)
            return;
        // getIndex gives -1 when the friend is not in the list, and then only the adapter refresh
        // runs.
        int index = Recieve.getIndex(Integer.parseInt(id));
        if (index != -1)
            App.hcChatList.get(index).New = false;
        if (App.hcChatListAdapter != null)
            App.hcChatListAdapter.notifyDataSetChanged();
    }

    /**
     * Stores an outgoing text (path null) or image (body "", path in attachments), shows it at
     * once and sends it off the UI thread; the sent icon is updated when Send returns.
     */
    private void send(final String text, final Bitmap image, final String path){
        // The own id comes from the current VK token, so a signed-in session is needed; the date
        // is Unix seconds, e.g. 1450310400123 ms becomes 1450310400.
        Message row = new Message(0, Integer.parseInt(id), Integer.parseInt(VKSdk.getAccessToken().userId),
                text, 1, new Date().getTime() / 1000, 1, path);
        // Save returns the new row id as a long; it is cast to int and given to the bubble, so the
        // bubble and the stored row share one id.
        row.id = (int) MessagesTable.Save(row);

        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.setId(row.id);
        chatMessage.setIsSend(0);
        chatMessage.setMessage(text);
        chatMessage.setDate(row.date);
        chatMessage.setMe(true);
        if (path != null) {
            chatMessage.setImage(image);
            chatMessage.setPathImage(path);
        }

        // The bubble goes at the end, the newest position, and the list scrolls smoothly to it.
        hcChatHistory.add(chatMessage);
        adapter.notifyDataSetChanged();
        messagesContainer.smoothScrollToPosition(adapter.getCount() - 1);

        // The network send runs off the UI thread; chatMessage is the same object held in the
        // list, so the later refresh shows whatever state Send left in it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (path == null)
                    Send.message(id, text, chatMessage);
                else
                    Send.image(id, image, chatMessage, path);

                // The adapter may only be refreshed on the UI thread, hence runOnUiThread after
                // the send returns.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 0: camera, the file is Image.path; 2: gallery, data carries the picked image's URI.
        if ((requestCode == 0 || requestCode == 2) && resultCode == Activity.RESULT_OK){
            if (requestCode == 2)
                Image.path = Image.getRealPathFromURI(this, data.getData());

            // Image sends use empty text, with the bitmap scaled from the file at Image.path.
            send("", Image.getScaledBitmap(Image.path), Image.path);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
        App.setSizeScreen();
        // Xmpp.Recieve shows the friend's messages here while this chat is on screen.
        App.currentChatID   =   id;
        App.hcChatAdapter   =   adapter;
        App.hcChatHistory   =   hcChatHistory;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closed, the chat leaves what it showed read in the list, and no longer takes the friend's
        // messages: later ones stay unread there.
        markRead();
        // A chat opened from this one runs its onStart before this onStop, so clearing
        // unconditionally would detach the newer chat; the check clears only this chat's own
        // registration.
        if (App.hcChatAdapter == adapter) {
            App.hcChatAdapter = null;
            App.hcChatHistory = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.activityResumed();
    }

}
