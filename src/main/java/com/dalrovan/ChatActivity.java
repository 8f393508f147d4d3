/*
 * Shows one conversation and keeps it live. onCreate reads the dialog id, type, avatar URL and
 * title from the "data" bundle of the launching intent. It builds the message list and adapter,
 * shares them with the history loader and with App, then asks for the first page of history and a
 * long-poll server. Typed text is added to the list through displayMessage before vkSendMessage
 * sends it. Camera (request code 0) and gallery (request code 2) photos become image messages,
 * shown and uploaded by a background thread once vkHistoryMessages.offset shows that history has
 * loaded.
 */
package com.dalrovan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFloat;
import com.gc.materialdesign.views.ButtonIcon;
import com.dalrovan.UI.VK.ChatAdapter;
import com.dalrovan.UI.VK.ChatMessage;
import com.dalrovan.UI.VK.ListView.ImageLoaderRoundedCorners;
import com.dalrovan.VkClient.vkGetLongPoll;
import com.dalrovan.VkClient.vkHistoryMessages;
import com.dalrovan.VkClient.vkRequests;
import com.dalrovan.VkClient.vkSendMessage;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Image;
import com.dalrovan.classes.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class ChatActivity extends AppCompatActivity {


    private ListView    messagesContainer;
    private EditText    messageET;
    private ButtonIcon  sendBtn;

    /**
     * Built once in UI() over chatHistory; the same instance goes to vkHistoryMessages,
     * vkSendMessage and App.chatAdapter, so rows added anywhere must be followed by
     * notifyDataSetChanged on the UI thread, as displayMessage does.
     */
    private ChatAdapter                adapter                =   null;
    private ArrayList<ChatMessage>     chatHistory;

    /**
     * Replaced from the bundle in onCreate; only the value 1 makes the avatar open InfoActivity,
     * and photo uploads pass it as is.
     */
    private int    type         =   2;
    /**
     * Dialog id used for photo uploads and published as App.currentChatID; stays null when the
     * intent has no "data" bundle.
     */
    private String id;
    private String urlImage;
    private String title;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // draw the status bar background and clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // finally change the color
            window.setStatusBarColor(this.getResources().getColor(R.color.color_primary));
        }

        if(adapter != null)
            Log.e("adapter.getCount",adapter.getCount()+"");

        ActionBar    ab=getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // Must come before UI(), which builds the adapter with App.getCurrentActivity() as its
        // context.
        App.setCurrentActivity(this);
        // Runs before the bundle block so the adapter, list and ListView handed to
        // vkHistoryMessages.set are not null.
        UI();

        // Without a "data" bundle nothing is loaded and the fields keep their defaults; onStart
        // then also opens MainActivity.
        Bundle bundle = getIntent().getExtras().getBundle("data");
        if(bundle != null){

            id            =   bundle.getString("id");
            type          =   bundle.getInt("type");
            urlImage      =   bundle.getString("urlImage");
            title         =   bundle.getString("title");

            // The history loader gets the same adapter, list and ListView that this screen shows.
            // vkHistoryMessages.type and dialogId, used when sending text, are taken from this call.
            vkHistoryMessages.set(adapter,chatHistory,messagesContainer,id,type);
            // Offset 0 asks for the newest page; the photo threads in onActivityResult wait until
            // vkHistoryMessages.offset leaves 0.
            vkHistoryMessages.request(0);
            vkGetLongPoll.getLongPollServer();
        }

        // Set after UI() so code outside this screen sees the live list and adapter, not nulls.
        App.currentChatID = id;
        App.chatAdapter     =   adapter;
        App.chatHistory     =   chatHistory;

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View view_action_bar = getLayoutInflater().inflate(R.layout.chat_actionbar, null);

        TextView titleView = (TextView)view_action_bar.findViewById(R.id.title);
        titleView.setText(title);

        ImageView imageView    = (ImageView) view_action_bar.findViewById(R.id.image);
        ImageLoaderRoundedCorners imageLoader = new ImageLoaderRoundedCorners(ab.getThemedContext());
        // Without an avatar URL a fixed group picture is shown; R.drawable.none fills the view
        // until the image arrives.
        if(urlImage == null)
            imageLoader.DisplayImage("http://avatars.example/group_ava@2x.png", imageView,R.drawable.none);
        else
            imageLoader.DisplayImage(urlImage, imageView,R.drawable.none);

        View.OnClickListener oclBtnInfo = new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Forwards the four values under the same keys this screen read, so InfoActivity
                // gets an identical "data" bundle; any other type leaves the click doing nothing.
                if(type ==  1){
                    Intent intent = new Intent(ChatActivity.this, InfoActivity.class);
                    Bundle bundle = new Bundle();

                    bundle.putString("id",    id);
                    bundle.putInt("type",     type);
                    bundle.putString("urlImage", urlImage);
                    bundle.putString("title", title);

                    intent.putExtra("data", bundle);
                    startActivity(intent);
                }
            }
        };
        imageView.setOnClickListener(oclBtnInfo);

        // Finishes the screen, the same as the home arrow in onOptionsItemSelected.
        ButtonFloat         backView     = (ButtonFloat) view_action_bar.findViewById(R.id.back);

        View.OnClickListener oclBtnBack = new View.OnClickListener(){
            @Override
            public void onClick(View view) {finish();}
        };
        backView.setOnClickListener(oclBtnBack);

        getSupportActionBar().setCustomView(view_action_bar);
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(App.appContext.getResources().getColor(R.color.color_primary))
        );
    }

    /**
     * Hides the keyboard for the window of the focused view; flag 0 asks for no special hide
     * behaviour.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }


    /**
     * Finds the views, builds the list and adapter, and wires touch, scroll, send, camera and
     * gallery handlers plus the optional chat background.
     */
    private void UI(){
        messagesContainer =     (ListView) findViewById(R.id.messagesContainer);
        messageET         =     (EditText)findViewById(R.id.messageEdit);
        sendBtn           =     (ButtonIcon) findViewById(R.id.chatSendButton);


        // A new empty list each time; the adapter is made only when none exists yet, so it wraps
        // this list.
        chatHistory   = new ArrayList<>();
        if(adapter == null)
            adapter = new ChatAdapter(App.getCurrentActivity(), chatHistory);
        messagesContainer.setAdapter(adapter);

        messagesContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the ListView, so scrolling and clicks still
                // work while the keyboard closes.
                ChatActivity.hideSoftKeyboard(ChatActivity.this);
               return false;
            }
        });

        messagesContainer.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
                // Top row visible on a non-empty list asks for older messages; the empty check
                // stops it firing before the first page arrives. onScroll can fire many times
                // while row 0 stays visible, so this call repeats too.
                if (firstVisibleItem == 0 && totalItemCount != 0)
                    vkHistoryMessages.loadingMore();
            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            String messageText = messageET.getText().toString();
            // Empty text is neither shown nor sent, and the field is left as it is.
            if (TextUtils.isEmpty(messageText)) {
                return;
            }

            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setId(0);
            chatMessage.setIsSend(0);
            chatMessage.setMessage(messageText);
            // Unix seconds as a string: a time of 1234567 ms gives "1234" by integer division.
            chatMessage.setDate("" + (new Date()).getTime() / 1000);
            chatMessage.setMe(true);

            // Shown before sending, and the same object is passed to Send, so later changes can
            // apply to this very row.
            displayMessage(chatMessage);

            vkSendMessage.Send(vkHistoryMessages.type,vkHistoryMessages.dialogId,messageText,chatMessage);

                // The text was already copied into messageText, so clearing the field now does not
                // affect what is sent.
                messageET.setText("");
            }
        });

        ButtonIcon createPhoto   = (ButtonIcon) findViewById(R.id.createPhoto);
        createPhoto.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The camera result comes back to onActivityResult with request code 0.
                Image.takePhoto();
            }
        });


        ButtonIcon gallery   = (ButtonIcon) findViewById(R.id.gallery);
        gallery.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 2 matches the gallery branch in onActivityResult.
                startActivityForResult(photoPickerIntent, 2);
            }
        });

        // The setting holds a file path. If decoding gives no bitmap, the layout's own background
        // stays.
        if(App.getSettings("background_chat")!=null)  {
           RelativeLayout root = (RelativeLayout)findViewById(R.id.root);
           BitmapFactory.Options bmOptions = new BitmapFactory.Options();
           Bitmap photo    = BitmapFactory.decodeFile(App.getSettings("background_chat"),bmOptions);

           BitmapDrawable ob = new BitmapDrawable(getResources(), photo);
           if(photo!=null) root.setBackgroundDrawable(ob);
       }

    }

    /**
     * May be called from any thread; the list change, refresh and scroll all run on the UI thread
     * of App.getCurrentActivity().
     */
    public void displayMessage(final ChatMessage message) {
        App.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatHistory.add(message);
                adapter.notifyDataSetChanged();
                // Hands the current adapter, list and ListView to vkSendMessage so its updates
                // reach this screen.
                vkSendMessage.SetAdapter(adapter,chatHistory,messagesContainer);
                // Scrolls to the last index: with 5 rows the target is position 4.
                messagesContainer.smoothScrollToPosition(adapter.getCount() - 1);
            }
        });
    }


    public void choosePhoto () {
        // Offers camera, gallery or cancel; the results reuse request codes 0 and 2.
        final CharSequence[] options = {getString(R.string.take_photo), getString(R.string.load_gallery), getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialog_theme));
        builder.setTitle(getString(R.string.add_photo));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The choice is matched by label text, not by index, so the labels must differ.
                if (options[item].equals(getString(R.string.take_photo))) {
                    Image.takePhoto();
                } else if (options[item].equals(getString(R.string.load_gallery))) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPickerIntent, 2);
                } else if (options[item].equals(getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Camera branch: Image.path holds the shot's file and is copied into the message, so each
        // message keeps its own file.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK){
        Bitmap photo = Image.getScaledBitmap();

        final ChatMessage  chatMessage = new ChatMessage();
        chatMessage.setId(0);
        chatMessage.setIsSend(0);
        chatMessage.setMessage("");
        chatMessage.setImage(photo);
        chatMessage.setDate("" + (new Date()).getTime() / 1000);
        chatMessage.setMe(true);
        chatMessage.setPathImage(Image.path);




        // Waits until the first history page has come in (offset moves on even when the dialog has
        // no messages), so the photo is added after history has loaded, then displays and uploads
        // it once. It gives up when the screen is closed first.
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                // If offset is already, say, 20, the body shows and uploads once, then the while
                // test fails and the thread ends. While it is 0, each pass sleeps 100 ms and
                // checks again until history arrives or the screen finishes.
                do{
                    if(vkHistoryMessages.offset > 0){

                        App.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayMessage(chatMessage);
                            }
                        });
                        // The message's own file and dialog: a later photo changes Image.path, and
                        // a chat opened meanwhile the history loader's dialog.
                        vkSendMessage.Upload(new File(chatMessage.getPathImage()),type, id,chatMessage);
                    } else {
                        SystemClock.sleep(100);
                    }

                }while (vkHistoryMessages.offset == 0 && !isFinishing());
            }
        });

        thread.start();

       }


        // Gallery branch: the picked content Uri is turned into a file path and stored in
        // Image.path before the bitmap is made and the path copied into the message.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK){
            Uri selectedImage = data.getData();

            Image.path = Image.getRealPathFromURI(this, selectedImage);

            Bitmap photo = Image.getScaledBitmap();

            final ChatMessage  chatMessage = new ChatMessage();
            chatMessage.setId(0);
            chatMessage.setIsSend(0);
            chatMessage.setMessage("");
            chatMessage.setImage(photo);
            chatMessage.setDate("" + (new Date()).getTime() / 1000);
            chatMessage.setMe(true);
            chatMessage.setPathImage(Image.path);




            // Same wait, show and upload loop as the camera branch, for the same reasons.
            Thread thread = new Thread(new Runnable(){
                @Override
                public void run() {
                    do{
                        if(vkHistoryMessages.offset > 0){

                            App.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    displayMessage(chatMessage);
                                }
                            });
                            vkSendMessage.Upload(new File(chatMessage.getPathImage()),type, id,chatMessage);
                        } else {
                            SystemClock.sleep(100);
                        }

                    }while (vkHistoryMessages.offset == 0 && !isFinishing());
                }
            });


            thread.start();

        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow closes the chat and returns to the previous screen.
            case android.R.id.home:
                // This is called when the user presses the home button
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Another screen may have replaced the current activity and chat id while this one was
        // stopped, so both are set again on each start.
        App.setCurrentActivity(this);
        App.setSizeScreen();
        App.currentChatID = id;


        Bundle bundle = getIntent().getExtras().getBundle("data");
        // With no "data" bundle MainActivity is opened, but this screen is not finished.
        if(bundle == null){
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);

        }

        // Only when the "mode_invisible" setting equals 1 does the screen call
        // vkRequests.setOnline.
        if(App.getIntSettings("mode_invisible")==1)
            vkRequests.setOnline();

        // Long polling starts in onStart and onResume and stops in onPause.
        vkGetLongPoll.startGetLongPollHistory(false);

        // Paired with App.activityPaused in onPause.
        App.activityResumed();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the long poll started in onStart and onResume.
        vkGetLongPoll.stopGetLongPollHistory();
        App.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pause without a stop (a dialog, a permission prompt) stopped it.
        vkGetLongPoll.startGetLongPollHistory(false);
        App.activityResumed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
