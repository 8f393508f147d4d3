/*
 * Builds the app's settings dialogs at run time on the current activity, one AlertDialog per
 * public static method, all styled with MyAlertDialogStyle. Switch rows read and write integer
 * settings through App, with 1 for off and 2 for on. A stored 0 is shown as on for invisible mode
 * and as off for the sound and notification switches. The friend invite list pages its results
 * through the static state in vkFriendsCB, and the offset is reset to 0 before each fresh load.
 * The password methods lead into one another: Password offers ChangePassword or CancelPassword
 * when a password is stored, or SetPassword when none is, and ChangePassword opens SetPassword
 * once the current password matches.
 */
package com.dalrovan.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonIcon;
import com.gc.materialdesign.views.CheckBox;
import com.dalrovan.Database.MessagesTable;
import com.dalrovan.GCM.GCM;
import com.dalrovan.GCM.Pref;
import com.dalrovan.HcClient.Stat;
import com.dalrovan.MainActivity;
import com.dalrovan.R;
import com.dalrovan.UI.VK.ListViewWithCheckBoxFriends.FriendsListCheckBox;
import com.dalrovan.UI.VK.ListViewWithCheckBoxFriends.LazyAdapterCheckBoxFriendsList;
import com.dalrovan.VkClient.vkFriendsCB;
import com.dalrovan.VkClient.vkLogin;
import com.dalrovan.VkClient.vkRequests;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Image;
import com.dalrovan.classes.Log;
import com.vk.sdk.VKSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Settings {

    /**
     * Static switch mirrored by the invisible-mode listener below. It is never assigned here, so
     * it must already hold a Switch before the user toggles sw1 in ModeInvisible.
     */
    public static Switch swModeInvisible;

    /**
     * Shows three rows: an invisible-mode switch, a status line, and a switch that controls
     * whether messages are marked read. Each switch writes its own integer setting as soon as it
     * is toggled.
     */
    public static void ModeInvisible() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(App.getCurrentActivity(), R.style.MyAlertDialogStyle);

        final LinearLayout root = new LinearLayout(App.getCurrentActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout ll1 = new LinearLayout(App.getCurrentActivity());
        ll1.setPadding(10, 10, 10, 10);
        ll1.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv1 = new TextView(App.getCurrentActivity());
        final TextView tv2 = new TextView(App.getCurrentActivity());

        // Label and switch share the row through layout weights of 0.3 and 0.7.
        tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT , 0.3f));
        tv1.setTextColor(Color.WHITE);
        tv1.setPadding(0, 15, 0, 0);
        tv1.setText(App.appContext.getResources().getString(R.string.mode_invisible));
        ll1.addView(tv1);

        final LayoutInflater inflater = (LayoutInflater) App.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Both switches are inflated from the same m_switch layout with a null parent, so the
        // layout params are set by hand afterwards.
        final Switch sw1 = (Switch) inflater.inflate(R.layout.m_switch, null);

        sw1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT , 0.7f));

        sw1.setOncheckListener(new Switch.OnCheckListener() {
            @Override
            public void onCheck(boolean check) {
                // Checked stores 2 and shows the your_status_vk0 text. Unchecked stores 1, goes
                // online through vkRequests and lets setTextViewOnline refresh tv2. Each branch
                // also copies the new state onto swModeInvisible.
                if (check) {
                    App.setIntSettings("mode_invisible", 2);
                    tv2.setText(App.appContext.getResources().getString(R.string.your_status_vk0));
                    swModeInvisible.setChecked(true);
                } else {
                    App.setIntSettings("mode_invisible", 1);
                    vkRequests.setOnline();
                    vkRequests.setTextViewOnline(tv2);
                    swModeInvisible.setChecked(false);
                }
            }
        });

        // Maps the stored value onto the switch: 0 (never set) and 2 both show it checked, and 1
        // shows it unchecked. Any other value leaves the switch at its inflated default.
        if (App.getIntSettings("mode_invisible") == 0) {
            sw1.setChecked(true);
        } else {
            if (App.getIntSettings("mode_invisible") == 1) sw1.setChecked(false); }
        if (App.getIntSettings("mode_invisible") == 2) sw1.setChecked(true);

        ll1.addView(sw1);

        root.addView(ll1);

        // status

        LinearLayout ll2 = new LinearLayout(App.getCurrentActivity());
        ll2.setPadding(10, 10, 10, 10);
        ll2.setOrientation(LinearLayout.HORIZONTAL);

        tv2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv2.setText(App.appContext.getResources().getString(R.string.your_status_vk));
        // tv2 first gets the your_status_vk text, then goes to the same setTextViewOnline call
        // that the off branch of the listener uses.
        vkRequests.setTextViewOnline(tv2);
        tv2.setTextColor(Color.WHITE);

        ll2.addView(tv2);

        root.addView(ll2);

        // mark message

        LinearLayout ll3 = new LinearLayout(App.getCurrentActivity());
        ll3.setPadding(10, 10, 10, 10);
        ll3.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv3 = new TextView(App.getCurrentActivity());

        tv3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT , 0.3f));
        tv3.setTextColor(Color.WHITE);
        tv3.setPadding(0, 15, 0, 0);
        tv3.setText(App.appContext.getResources().getString(R.string.mark_message_read));
        ll3.addView(tv3);

        final Switch sw3 = (Switch) inflater.inflate(R.layout.m_switch, null);

        sw3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT , 0.7f));

        sw3.setOncheckListener(new Switch.OnCheckListener() {
            @Override
            public void onCheck(boolean check) {
                if (check) {
                    App.setIntSettings("mark_message_read", 2);

                } else {
                    App.setIntSettings("mark_message_read", 1);

                }
            }
        });

        // Only a stored 2 checks this switch. The values 0, 1 and anything else leave it at its
        // inflated default, so reading a read-mark setting of 1 as off relies on that default.
        if (App.getIntSettings("mark_message_read") == 2) sw3.setChecked(App.getIntSettings("mark_message_read") == 2);

        ll3.addView(sw3);

        root.addView(ll3);

        // The Back button has an empty handler, so pressing it only closes the dialog, as
        // AlertDialog buttons do.
        builder.setPositiveButton(App.appContext.getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog alert = builder.create();
        alert.setTitle(App.appContext.getResources().getString(R.string.mode_invisible));
        alert.setView(root);
        alert.show();

    }


    /**
     * Fills in an ACTION_SEND intent with the feedback recipient, a subject and a body placeholder
     * in plain text. The chooser lets the user pick which installed app sends it.
     */
    public static void SendAboutProblem() {

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");

        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "DalroVan feedback");

        i.putExtra(Intent.EXTRA_TEXT,   "Опишите суть проблемы здесь");

        App.getCurrentActivity().startActivity(Intent.createChooser(i, "Отправить Email"));

    }


    /**
     * Shows a checkbox list of friends with a header row holding a search field, a search button
     * and a filter checkbox. Invite sends a message to every checked friend.
     */
    public static void InviteFriends() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(App.getCurrentActivity(), R.style.MyAlertDialogStyle);

        ListView listview = new ListView(App.getCurrentActivity());

        listview.setDividerHeight(0);

        final List<FriendsListCheckBox> lObjects = new ArrayList<FriendsListCheckBox>();
        final LazyAdapterCheckBoxFriendsList lAdapter = new LazyAdapterCheckBoxFriendsList(App.getCurrentActivity(), R.layout.friendslist_item_with_checkbox, lObjects);

        // vkFriendsCB keeps its offset in a static field shared with every other use. Resetting it
        // here makes the first request start at the top of the list, not where an earlier dialog
        // stopped.
        vkFriendsCB.offset = 0;

        vkFriendsCB.request(lObjects, lAdapter);

        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Fires once the last row is on screen. totalItemCount includes the header view,
                // so 49 friends plus the header give 50, which passes the check below, while 48
                // friends give 49, which does not.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount!=0) {

                    // More rows load only when the list is already over 49 entries and
                    // vkFriendsCB.type is 1. A shorter list or any other type never triggers
                    // paging.
                    if (totalItemCount > 49) {

                        if (vkFriendsCB.type == 1) vkFriendsCB.loadingMore();

                    }

                }

            }
        });


        View v = App.getCurrentActivity().getLayoutInflater().inflate(R.layout.friendslist_header, null);

        final EditText editText = (EditText) v.findViewById(R.id.editText);

        // The search field is fixed at half of App.sWidth.
        editText.setWidth(App.sWidth / 2);

        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);

        checkBox.setOncheckListener(new CheckBox.OnCheckListener() {
            @Override
            public void onCheck(boolean b) {

                // Checked calls vkFriendsCB.getOnline. Unchecked clears the adapter and reloads
                // from offset 0, the same reset the empty-search watcher does.
                if (b) {

                    vkFriendsCB.getOnline();

                } else {

                    lAdapter.clear();
                    lAdapter.notifyDataSetChanged();

                    vkFriendsCB.offset = 0;

                    vkFriendsCB.request(lObjects, lAdapter);

                }
            }
        });

        ButtonIcon search = (ButtonIcon) v.findViewById(R.id.search);

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Searches only when the field has text. Appending "" turns the Editable into the
                // String that vkFriendsCB.search takes.
                if (editText.getText().length() > 0) {

                    vkFriendsCB.search(editText.getText() + "");

                }

            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // When the field is emptied, the full list is reloaded from offset 0. Clearing the
                // search text undoes a search without any extra button.
                if (editText.getText().length() == 0 ) {

                    lAdapter.clear();
                    lAdapter.notifyDataSetChanged();

                    vkFriendsCB.offset = 0;

                    vkFriendsCB.request(lObjects, lAdapter);

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The header must be added before setAdapter, because that is the order this ListView
        // usage depends on to show it above the rows.
        listview.addHeaderView(v);

        listview.setAdapter(lAdapter);

        builder.setPositiveButton(App.appContext.getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.setNeutralButton(App.appContext.getResources().getString(R.string.invite), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // Goes through every loaded friend and sends one invite per entry whose checkBox
                // flag is true. With three friends checked, sendInviteMessage runs three times.
                for (int i=0; i<lObjects.size(); i++) {

                    if (lObjects.get(i).checkBox) {

                        Image.sendInviteMessage(lObjects.get(i).id);

                    }

                }

                // Recorded and announced once per press, whatever the number of invites sent, zero
                // included.
                Stat.request("invite_sent");

                App.showToast(App.appContext.getResources().getString(R.string.you_invite_friends), Toast.LENGTH_SHORT);

            }
        });

        AlertDialog alert = builder.create();

        alert.setTitle(App.appContext.getResources().getString(R.string.share_friends));
        alert.setView(listview);

        alert.show();

    }


    /**
     * Offers two actions: join the group through vkRequests, or open the group page in a browser
     * with an ACTION_VIEW intent.
     */
    public static void SubscribeOurGroup() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(App.getCurrentActivity(), R.style.MyAlertDialogStyle);

        builder.setPositiveButton(App.appContext.getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.setNeutralButton(App.appContext.getResources().getString(R.string.subscribe_group), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                vkRequests.joinGroupDalroVan();

            }
        });

        builder.setNegativeButton(App.appContext.getResources().getString(R.string.open_group_in_browser), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,  int whichButton) {
                String url = "https://community.example/group";

                Intent i = new Intent(Intent.ACTION_VIEW);

                i.setData(Uri.parse(url));
                App.getCurrentActivity().startActivity(i);
            }
        });

        AlertDialog alert = builder.create();

        alert.setTitle(App.appContext.getResources().getString(R.string.subscribe_our_group));
        alert.setMessage(App.appContext.getResources().getString(R.string.follow_news));

        alert.show();

    }


    /**
     * Copies the bundled invite image to a new file on external storage, then hands that file to
     * vkRequests.publicOnWall for posting.
     */
    public static void PublicOnWall() {

        try {

            File storageDir = new File(Environment.getExternalStorageDirectory(), "DalroVan");

            // Makes sure the DalroVan folder exists. A writable non-directory at that path is
            // deleted and replaced with a directory. A non-writable non-directory is left in
            // place, and createTempFile then fails into the catch below.
            if (!storageDir.exists())  {

                storageDir.mkdirs();

            } else if (!storageDir.isDirectory() && storageDir.canWrite()) {

                storageDir.delete();
                storageDir.mkdirs();

            }

            // createTempFile adds a unique part between the prefix and the suffix, so repeated
            // posts never overwrite an earlier invite file.
            File image = File.createTempFile("invite", ".jpg", storageDir);

            InputStream in = App.appContext.getResources().openRawResource(Image.image_invite);

            OutputStream out = new FileOutputStream(image);

            byte[] buf = new byte[1024];

            int len;

            // Copies in 1024-byte chunks until read returns -1 at the end of the resource. A
            // 2500-byte image takes three passes: 1024, 1024 and 476 bytes.
            while ((len = in.read(buf)) > 0) {

                out.write(buf, 0, len);

            }

            // Both streams are closed before the upload so the file is complete on disk when
            // publicOnWall reads it.
            out.close();
            in.close();

            vkRequests.publicOnWall(image);

        } catch (IOException e) {

            Log.e("d", e.toString());

        }

    }


    /**
     * Lists four background choices in a ListView set as the dialog's view. The dialog is created
     * first so the click handler can dismiss it.
     */
    public static void ChangeBackground() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(App.getCurrentActivity(), R.style.MyAlertDialogStyle);

        final AlertDialog alert = builder.create();

        final String[] options = {

                App.appContext.getString(R.string.take_photo),
                App.appContext.getString(R.string.load_gallery),
                App.appContext.getString(R.string.background_default),
                App.appContext.getString(R.string.cancel)

        };

        alert.setTitle(App.appContext.getString(R.string.select_background));

        ListView list = new ListView(App.getCurrentActivity());

        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(App.getCurrentActivity(), R.layout.list_item, android.R.id.text1, options);

        list.setAdapter(listAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Picks the action by comparing the tapped text with the resource strings, not by
                // position. Reordering options keeps the mapping, but two choices with the same
                // text would both go to the first matching branch.
                if (options[position].equals(App.appContext.getString(R.string.take_photo))) {

                    Image.takePhoto();

                } else if (options[position].equals(App.appContext.getString(R.string.load_gallery))) {

                    // Opens the gallery picker. The current activity receives the result in
                    // onActivityResult under request code 2.
                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    App.getCurrentActivity().startActivityForResult(i, 2);

                } else if (options[position].equals(App.appContext.getString(R.string.background_default))) {

                    // Storing null for background_chat is how the default background is chosen.
                    App.setSettings("background_chat", null);

                    App.showToast(App.appContext.getString(R.string.successfully_select_background), Toast.LENGTH_SHORT);

                } else if (options[position].equals(App.appContext.getString(R.string.cancel))) {

                    // Only Cancel dismisses the dialog. The other three choices start their action
                    // and leave the list open.
                    alert.dismiss();

                }

            }
        });

        alert.setView(list);

        alert.show();

    }


    /**
     * Shows two switches, one for muting sound and one for turning notifications off, each stored
     * as 1 (off) or 2 (on).
     */
    public static void Notification() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(App.getCurrentActivity(), R.style.MyAlertDialogStyle);

        final LinearLayout root = new LinearLayout(App.getCurrentActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout ll1 = new LinearLayout(App.getCurrentActivity());
        ll1.setPadding(10, 10, 10, 10);
        ll1.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv1 = new TextView(App.getCurrentActivity());

        tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT , 0.3f));
        tv1.setText(App.appContext.getResources().getString(R.string.sound_off));
        tv1.setTextColor(Color.WHITE);
        tv1.setPadding(0, 15, 0, 0);
        ll1.addView(tv1);

        final LayoutInflater inflater = (LayoutInflater) App.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final Switch sw1 = (Switch) inflater.inflate(R.layout.m_switch, null);

        sw1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT , 0.7f));

        sw1.setOncheckListener(new Switch.OnCheckListener() {
            @Override
            public void onCheck(boolean check) {
                if (check) {
                    App.setIntSettings("sound_off", 2);
                } else {
                    App.setIntSettings("sound_off", 1);
                }
            }
        });

        // 0 (never set) and 1 both leave sound on. Only a stored 2 shows the switch checked.
        if (App.getIntSettings("sound_off") == 0) {
            sw1.setChecked(false);
        } else {
            if (App.getIntSettings("sound_off") == 1) sw1.setChecked(false);
        }
        if (App.getIntSettings("sound_off") == 2) sw1.setChecked(true);

        ll1.addView(sw1);

        root.addView(ll1);

        // notification

        LinearLayout ll3 = new LinearLayout(App.getCurrentActivity());
        ll3.setPadding(10, 10, 10, 10);
        ll3.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv3 = new TextView(App.getCurrentActivity());

        tv3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT , 0.3f));
        tv3.setTextColor(Color.WHITE);
        tv3.setPadding(0, 15, 0, 0);
        tv3.setText(App.appContext.getResources().getString(R.string.notification_off));
        ll3.addView(tv3);

        final Switch sw3 = (Switch) inflater.inflate(R.layout.m_switch, null);

        sw3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT , 0.7f));

        sw3.setOncheckListener(new Switch.OnCheckListener() {
            @Override
            public void onCheck(boolean check) {
                // Besides storing the value, each branch stops or restarts GCM notifications at
                // once, without waiting for a restart.
                if (check) {
                    App.setIntSettings("notification_off", 2);

                    GCM.stopNotification();

                } else {
                    App.setIntSettings("notification_off", 1);

                    GCM.startNotification();

                }
            }
        });

        // Follows the same 0/1/2 rule as the sound switch: only 2 shows notifications as turned
        // off.
        if (App.getIntSettings("notification_off") == 0) {
            sw3.setChecked(false);
        } else {
            if (App.getIntSettings("notification_off") == 1) sw3.setChecked(false);
        }
        if (App.getIntSettings("notification_off") == 2) sw3.setChecked(true);

        ll3.addView(sw3);

        root.addView(ll3);

        builder.setPositiveButton(App.appContext.getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog alert = builder.create();
        alert.setTitle(App.appContext.getResources().getString(R.string.notification));
        alert.setView(root);
        alert.show();

    }

    /**
     * Asks for confirmation, then logs the user out and wipes local data.
     */
    public static void Exit() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(App.getCurrentActivity(), R.style.MyAlertDialogStyle);

        builder.setPositiveButton(App.appContext.getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // Clears the GCM preferences, the app settings (the stored password included), the
                // stored messages and the VK session, and resets the login flag. recreate comes
                // last so the new activity starts with nothing left over.
                Pref.Clear();

                App.clearSettings();

                MessagesTable.Clear();

                VKSdk.logout();

                vkLogin.onLogin = false;

                App.getCurrentActivity().recreate();

            }
        });


        AlertDialog alert = builder.create();

        alert.setTitle(App.appContext.getResources().getString(R.string.exit));
        alert.setMessage(App.appContext.getResources().getString(R.string.exit_alert_text));
        alert.show();

    }


    /**
     * Builds a menu that depends on whether a password is stored. Picking an item closes this list
     * and opens the matching dialog.
     */
    public static void Password() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(App.getCurrentActivity(), R.style.MyAlertDialogStyle);

        builder.setTitle(App.appContext.getString(R.string.password));

        // A non-null password setting counts as a set lock. CancelPassword stores null, which
        // brings back the Set option here.
        if (App.getSettings("password")!=null) {

            final CharSequence[] options = {  App.appContext.getString(R.string.change_password), App.appContext.getString(R.string.cancel_password)};

            builder.setItems(options, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // As in ChangeBackground, the tapped item is recognised by its text.
                    if (options[which].equals(App.appContext.getString(R.string.change_password))) {

                        ChangePassword();

                    } else if (options[which].equals(App.appContext.getString(R.string.cancel_password))) {

                        CancelPassword();

                    }

                }
            });

        } else {

            final CharSequence[] options = {  App.appContext.getString(R.string.set_password)};

            builder.setItems(options, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    SetPassword();

                }
            });

        }

        builder.show();

    }


    /**
     * Asks for a new password twice and stores it only when both entries agree.
     */
    public static void SetPassword() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(App.getCurrentActivity(), R.style.MyAlertDialogStyle);

        final LinearLayout root = new LinearLayout(App.getCurrentActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout ll1 = new LinearLayout(App.getCurrentActivity());
        ll1.setPadding(10, 10, 10, 10);
        ll1.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv1 = new TextView(App.getCurrentActivity());
        tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT , 0.3f));
        tv1.setText(App.appContext.getResources().getString(R.string.new_password));
        ll1.addView(tv1);

        final EditText input1 = new EditText(App.getCurrentActivity());
        input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input1.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // LengthFilter(4) caps input at four characters but sets no minimum. Text input type
        // allows letters as well as digits.
        input1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        input1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT , 0.7f));
        ll1.addView(input1);

        root.addView(ll1);

        LinearLayout ll3 = new LinearLayout(App.getCurrentActivity());
        ll3.setPadding(10, 10, 10, 10);
        ll3.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv3 = new TextView(App.getCurrentActivity());
        tv3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT , 0.3f));
        tv3.setText(App.appContext.getResources().getString(R.string.confirm_password));
        ll3.addView(tv3);

        final EditText input2 = new EditText(App.getCurrentActivity());
        input2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        input2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT , 0.7f));
        ll3.addView(input2);

        root.addView(ll3);

        builder.setPositiveButton(App.appContext.getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.setNeutralButton(App.appContext.getResources().getString(R.string.apply), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // An empty password would set a lock that an empty entry opens: it counts as a mismatch.
                if (!input1.getText().toString().isEmpty() && input1.getText().toString().equals(input2.getText().toString())) {

                    // Stored as plain text under "password". Entries of "12" and "12" store "12",
                    // while "1234" and "1243" show the mismatch toast and keep the old value.
                    App.setSettings("password", input1.getText().toString());

                    App.showToast(App.appContext.getResources().getString(R.string.succes_confirm_password), Toast.LENGTH_LONG);

                } else {

                    App.showToast(App.appContext.getResources().getString(R.string.error_confirm_password), Toast.LENGTH_LONG);

                }

            }
        });

        AlertDialog alert = builder.create();

        alert.setTitle("");
        alert.setView(root);

        alert.show();

    }


    /**
     * Asks for the current password and removes the lock when it matches. The EditText itself is
     * the dialog's view.
     */
    public static void CancelPassword() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(App.getCurrentActivity(), R.style.MyAlertDialogStyle);
        final LinearLayout root = new LinearLayout(App.getCurrentActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout ll1 = new LinearLayout(App.getCurrentActivity());
        ll1.setPadding(10, 10, 10, 10);
        ll1.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv1 = new TextView(App.getCurrentActivity());
        tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT , 0.3f));
        tv1.setText(App.appContext.getResources().getString(R.string.new_password));
        ll1.addView(tv1);

        final EditText input1 = new EditText(App.getCurrentActivity());
        input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input1.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        input1.setGravity(Gravity.CENTER);
        input1.setPadding(25,25,25,25);
        input1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 44);

        root.addView(ll1);

        builder.setPositiveButton(App.appContext.getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.setNeutralButton(App.appContext.getResources().getString(R.string.apply), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // If no password is stored, getSettings returns null in the Password menu's check,
                // and equals then fails, so the error toast is shown.
                if (input1.getText().toString().equals(App.getSettings("password"))) {

                    App.setSettings("password", null);

                    App.showToast(App.appContext.getResources().getString(R.string.canceled_password), Toast.LENGTH_LONG);

                } else {

                    App.showToast(App.appContext.getResources().getString(R.string.error_password), Toast.LENGTH_LONG);

                }

            }
        });

        AlertDialog alert = builder.create();

        alert.setTitle(App.appContext.getResources().getString(R.string.enter_password));
        alert.setView(input1);

        alert.show();

    }


    /**
     * Checks the current password, then opens SetPassword for the new one. A wrong entry shows an
     * error and nothing changes.
     */
    public static void ChangePassword() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(App.getCurrentActivity(), R.style.MyAlertDialogStyle);

        final LinearLayout root = new LinearLayout(App.getCurrentActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout ll1 = new LinearLayout(App.getCurrentActivity());
        ll1.setPadding(10, 10, 10, 10);
        ll1.setOrientation(LinearLayout.HORIZONTAL);

        final EditText input1 = new EditText(App.getCurrentActivity());
        input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input1.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        input1.setGravity(Gravity.CENTER);
        input1.setPadding(25,25,25,25);
        input1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 44);

        root.addView(ll1);

        builder.setPositiveButton(App.appContext.getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.setNeutralButton(App.appContext.getResources().getString(R.string.apply), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                if (input1.getText().toString().equals(App.getSettings("password"))) {

                    SetPassword();

                } else {

                    App.showToast(App.appContext.getResources().getString(R.string.error_password), Toast.LENGTH_LONG);

                }

            }
        });

        AlertDialog alert = builder.create();

        alert.setTitle(App.appContext.getResources().getString(R.string.enter_current_password));

        alert.setView(input1);

        alert.show();

    }


    /**
     * Lock dialog that asks for the stored password. It cannot be cancelled with Back or by
     * touching outside.
     */
    public static void EnterPassword() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(App.getCurrentActivity(), R.style.MyAlertDialogStyle);

        final LinearLayout root = new LinearLayout(App.getCurrentActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout ll1 = new LinearLayout(App.getCurrentActivity());
        ll1.setPadding(10, 10, 10, 10);
        ll1.setOrientation(LinearLayout.HORIZONTAL);

        final EditText input1 = new EditText(App.getCurrentActivity());
        input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input1.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        input1.setGravity(Gravity.CENTER);
        input1.setPadding(25,25,25,25);
        input1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 44);

        root.addView(ll1);

        builder.setPositiveButton(App.appContext.getResources().getString(R.string.apply), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // On a mismatch, shows an error, stores 1 under "mode" and starts MainActivity.
                // The handler set after show keeps this branch and adds a dismiss on success.
                if (!input1.getText().toString().equals(App.getSettings("password"))) {

                    App.showToast(App.appContext.getResources().getString(R.string.error_password), Toast.LENGTH_LONG);

                    App.setIntSettings("mode", 1);

                    Intent intent = new Intent(App.getCurrentActivity(), MainActivity.class);
                    App.getCurrentActivity().startActivity(intent);

                }

            }
        });

        builder.setCancelable(false);

        final AlertDialog alert = builder.create();

        alert.setCanceledOnTouchOutside(false);
        alert.setTitle(App.appContext.getResources().getString(R.string.enter_password));
        alert.setView(input1);

        // show must come first, because getButton returns the dialog's buttons only once it has
        // been shown.
        alert.show();

        // Replaces the default handler so the dialog is closed only on a correct password
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Success is the only path that dismisses the dialog. A wrong entry keeps it open
                // and relaunches MainActivity on top.
                if (input1.getText().toString().equals(App.getSettings("password"))) {

                    alert.dismiss();

                } else {

                    App.showToast(App.appContext.getResources().getString(R.string.error_password), Toast.LENGTH_LONG);

                    App.setIntSettings("mode", 1);

                    Intent intent = new Intent(App.getCurrentActivity(), MainActivity.class);
                    App.getCurrentActivity().startActivity(intent);

                }

            }
        });

        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Boolean wantToCloseDialog = true;

                if (wantToCloseDialog) {

                    alert.dismiss();

                }

            }
        });

    }

}
