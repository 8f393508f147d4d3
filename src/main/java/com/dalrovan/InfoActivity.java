/*
 * Shows a profile screen for one conversation partner, whose id, type, image URL and title arrive
 * in a "data" bundle inside the intent extras. onCreate reads those values and builds three cards
 * in the content layout through UI(). It then passes the header views to vkInfoUser and asks it to
 * load the user by id. The cards take a switch and buttons declared in the layout, detach them
 * from the root and place them inside the cards. The push card sets silence periods through
 * vkAccount, and the actions card opens ChatActivity, sends an invite or hands a ban button to
 * vkInfoUser.
 */
package com.dalrovan;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.blunderer.materialdesignlibrary.views.CardView;
import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ButtonFloat;
import com.dalrovan.UI.Switch;
import com.dalrovan.VkClient.vkAccount;
import com.dalrovan.VkClient.vkInfoUser;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Image;
import com.dalrovan.classes.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class InfoActivity extends AppCompatActivity {

    /**
     * These stay null (type stays 0) when the bundle lacks them, and are passed on unchanged to
     * vkInfoUser, vkAccount, Image and ChatActivity.
     */
    private String id, urlImage, title;
    private int type;

    /**
     * Container the three cards are appended to; the layout's own switch and buttons are removed
     * from it before being placed in the cards.
     */
    LinearLayout root;
    ImageView ava;
    /**
     * Header views created in addHeader; vkInfoUser.set receives them to fill in for the requested
     * id.
     */
    TextView name, city;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);


        // setStatusBarColor exists from API 21, and it only takes effect when the window draws the
        // system bar backgrounds and the status bar is not translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.color_primary));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The push-off dialog builds its views with App.getCurrentActivity(), so this must point
        // at this screen before any click; onStart sets it again.
        App.setCurrentActivity(this);

        Bundle data = getIntent().getExtras().getBundle("data");
        if (data != null) {
            id = data.getString("id");
            type = data.getInt("type");
            urlImage = data.getString("urlImage");
            title = data.getString("title");
        }

        // Must come after the fields are read, because the cards' listeners use id and type. It
        // must also come before vkInfoUser.set, because ava, name and city are only created inside
        // it.
        UI();

        vkInfoUser.set(ava, name, city);
        vkInfoUser.request(id);

        // Passing only DISPLAY_SHOW_CUSTOM clears the other display flags, the home-as-up flag set
        // above included, so the custom view's back button takes their place.
        getSupportActionBar().setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        View view_action_bar = getLayoutInflater().inflate(R.layout.info_actionbar, null);
        final TextView titleView = (TextView) view_action_bar.findViewById(R.id.title);
        titleView.setText(getResources().getString(R.string.info));
        ButtonFloat back = (ButtonFloat) view_action_bar.findViewById(R.id.back);

        // Back button in the custom action bar closes the screen
        View.OnClickListener oclBtnBack = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        back.setOnClickListener(oclBtnBack);

        getSupportActionBar().setCustomView(view_action_bar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(App.appContext.getResources().getColor(R.color.color_primary)));
    }

    private void UI() {

        root = (LinearLayout) findViewById(R.id.content);

        // Card 1 - Header
        CardView cardview = new CardView(this);
        cardview.setCardBackgroundColor(getResources().getColor(R.color.color_primary_dark));
        // Card width is the screen width from App minus 10 px, and the 5 px left margin centres
        // it. For example, sWidth 720 gives a 710 px card with 5 px on each side.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(App.sWidth - 10, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.leftMargin = 5;
        cardview.setLayoutParams(param);
        addHeader(cardview);
        root.addView(cardview);

        // Card 2 - Push notifications
        CardView cardview1 = new CardView(this);
        cardview1.setCardBackgroundColor(getResources().getColor(R.color.color_primary_dark));
        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(App.sWidth - 10, LinearLayout.LayoutParams.WRAP_CONTENT);
        param1.leftMargin = 5;
        cardview1.setLayoutParams(param1);
        addPushNotify(cardview1);
        root.addView(cardview1);

        // Card 3 holds the actions: write, invite and ban.
        CardView cardview2 = new CardView(this);
        cardview2.setCardBackgroundColor(getResources().getColor(R.color.color_primary_dark));
        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(App.sWidth - 10, LinearLayout.LayoutParams.WRAP_CONTENT);
        param2.leftMargin = 5;
        cardview2.setLayoutParams(param2);
        addWrite(cardview2);
        root.addView(cardview2);
    }


    /**
     * Builds a horizontal row: the avatar on the left, then a vertical column with the white name
     * (16sp) and city (14sp). The same card passed in is returned.
     */
    private CardView addHeader(CardView cardView) {
        LinearLayout ll = new LinearLayout(this);
        int padding = 15;
        ll.setPadding(padding, padding, padding, padding);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        ava = new ImageView(this);
        ll.addView(ava);

        LinearLayout ll1 = new LinearLayout(this);
        ll1.setOrientation(LinearLayout.VERTICAL);

        name = new TextView(this);
        name.setTextColor(Color.WHITE);
        name.setPadding(20, 10, 0, 0);
        name.setTextSize(16f);

        city = new TextView(this);
        city.setPadding(20, 5, 0, 0);
        city.setTextColor(Color.WHITE);
        city.setTextSize(14f);

        ll1.addView(name);
        ll1.addView(city);
        ll.addView(ll1);

        cardView.addView(ll);
        return cardView;
    }

    /**
     * Builds a vertical column inside the card: the grey title, then a row with the "sound" label
     * on the left and the layout's switch on the right, then the layout's push-off button.
     */
    private CardView addPushNotify(CardView cardView) {
        LinearLayout ll = new LinearLayout(this);
        int padding = 15;
        ll.setPadding(padding, padding, padding, padding);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.push_notification));
        title.setTextSize(20f);
        title.setTextColor(Color.parseColor("#8f95ad"));
        ll.addView(title);

        RelativeLayout rl1 = new RelativeLayout(this);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl1.setLayoutParams(param);

        TextView sound = new TextView(this);
        sound.setText(getResources().getString(R.string.sound));
        sound.setTextSize(15f);
        sound.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param1.topMargin = 20;

        sound.setLayoutParams(param1);
        rl1.addView(sound);

        // Android refuses to add a view that still has a parent, so the switch is removed from
        // root before it is added to rl1.
        final Switch select = (Switch) findViewById(R.id.switchView);

        root.removeView(select);
        RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        param3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        select.setLayoutParams(param3);

        // The switch and the id go to vkAccount before the listener below is attached.
        vkAccount.setSwitchSoundPush(select, id);

        // Each toggle calls setSilenceMode with "1" as the first argument and "1" (checked) or "0"
        // (unchecked) as the last, for this conversation's type and id.
        select.setOncheckListener(new Switch.OnCheckListener() {
            @Override
            public void onCheck(boolean check) {
                if (check) {
                    vkAccount.setSilenceMode("1", type, id, "1");
                } else {
                    vkAccount.setSilenceMode("1", type, id, "0");
                }
            }
        });

        rl1.addView(select);
        ll.addView(rl1);

        // Moved out of root for the same reason as the switch. Its click opens a dialog for
        // choosing how long to silence pushes.
        ButtonFlat button = (ButtonFlat) findViewById(R.id.push_off);
        root.removeView(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog holds a 24-hour TimePicker and an "always" checkbox, in a column
                // under the title.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(InfoActivity.this, R.style.MyAlertDialogStyle));
                LinearLayout dialogRoot = new LinearLayout(App.getCurrentActivity());
                dialogRoot.setOrientation(LinearLayout.VERTICAL);
                LinearLayout ll1 = new LinearLayout(App.getCurrentActivity());
                ll1.setPadding(10, 10, 10, 10);
                ll1.setOrientation(LinearLayout.HORIZONTAL);

                final TimePicker timePicker = new TimePicker(new ContextThemeWrapper(InfoActivity.this, R.style.MyAlertDialogStyle));


                timePicker.setIs24HourView(true);

                dialogRoot.addView(timePicker);

                LinearLayout ll3 = new LinearLayout(App.getCurrentActivity());
                ll3.setPadding(50, 10, 50, 10);
                ll3.setOrientation(LinearLayout.HORIZONTAL);
                TextView tv3 = new TextView(App.getCurrentActivity());
                tv3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f));
                tv3.setText(App.appContext.getResources().getString(R.string.always));
                tv3.setTextColor(Color.WHITE);
                ll3.addView(tv3);

                final CheckBox checkBox = new CheckBox(App.getCurrentActivity());
                checkBox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking "always" disables the picker; unchecking enables it again.
                        timePicker.setEnabled(!isChecked);
                    }
                });
                ll3.addView(checkBox);
                dialogRoot.addView(ll3);

                // The "back" button has an empty handler, so it only closes the dialog.
                builder.setPositiveButton(App.appContext.getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

                // "Apply" either silences with no end or computes the seconds until the picked
                // time. In both cases it then unchecks the sound switch and shows a "saved" toast.
                builder.setNeutralButton(App.appContext.getResources().getString(R.string.apply), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (checkBox.isChecked()) {

                            // "-1" as the first argument is the value sent when "always" is
                            // checked.
                            vkAccount.setSilenceMode("-1", type, id, "0");
                        } else {
                            // Both times are parsed with the same pattern, so both dates fall on
                            // the same day. Their difference is the gap between now and the chosen
                            // stop time. For example, now 14:30 and stop 16:00 give 5400 seconds,
                            // and stop 13:30 gives 82800 (tomorrow).
                            Calendar Now = Calendar.getInstance();
                            Date d1 = null;
                            Date d2 = null;
                            String timeStop = timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute();
                            String timeStart = Now.get(Calendar.HOUR_OF_DAY) + ":" + Now.get(Calendar.MINUTE);

                            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                            try {
                                d1 = format.parse(timeStart);
                                d2 = format.parse(timeStop);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            long diffSeconds = (d2.getTime() - d1.getTime()) / 1000;
                            // A stop time earlier in the day than now is tomorrow's.
                            if (diffSeconds < 0) diffSeconds += 24 * 60 * 60;
                            Log.e("diffSeconds", "" + diffSeconds);
                            // The seconds are sent as a decimal string in the first argument, with
                            // "0" last.
                            vkAccount.setSilenceMode("" + diffSeconds, type, id, "0");
                        }
                        // After any silence is applied, the sound switch is shown unchecked.
                        select.setChecked(false);
                        App.showToast(App.appContext.getResources().getString(R.string.saved), Toast.LENGTH_SHORT);
                    }
                });
                AlertDialog alert = builder.create();
                alert.setTitle(App.appContext.getResources().getString(R.string.push_off));
                alert.setView(dialogRoot);
                alert.show();

            }
        });
        button.setBackgroundColor(Color.WHITE);
        ll.addView(button);
        cardView.addView(ll);
        return cardView;
    }

    /**
     * Builds a vertical column inside the card from three layout buttons: write, invite and ban,
     * each removed from root before being added here.
     */
    private CardView addWrite(CardView cardView) {
        LinearLayout ll = new LinearLayout(this);
        int padding = 15;
        ll.setPadding(padding, padding, padding, padding);
        ll.setOrientation(LinearLayout.VERTICAL);


        ButtonFlat button1 = (ButtonFlat) findViewById(R.id.write);
        root.removeView(button1);
        // Forwards the same four values under the same "data" keys this screen was opened with, so
        // ChatActivity receives the same conversation.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InfoActivity.this, ChatActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", id);
                bundle.putInt("type", type);
                bundle.putString("urlImage", urlImage);
                bundle.putString("title", title);
                intent.putExtra("data", bundle);
                InfoActivity.this.startActivity(intent);
            }
        });

        button1.setBackgroundColor(Color.WHITE);
        ll.addView(button1);

        ButtonFlat button = (ButtonFlat) findViewById(R.id.invite);
        root.removeView(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the invite for this id, then always shows the "invited" toast.
                Image.sendInviteMessage(id);
                App.showToast(App.appContext.getResources().getString(R.string.you_invite_friend), Toast.LENGTH_SHORT);
            }
        });

        button.setBackgroundColor(Color.WHITE);
        ll.addView(button);

        ButtonFlat ban_button = (ButtonFlat) findViewById(R.id.ban);
        root.removeView(ban_button);
        // No listener is attached here; the ban button and the id go to
        // vkInfoUser.setButtonBanUser.
        vkInfoUser.setButtonBanUser(ban_button, id);
        ban_button.setBackgroundColor(Color.WHITE);
        ll.addView(ban_button);
        cardView.addView(ll);
        return cardView;
    }


    /**
     * Runs again when returning from ChatActivity, so App again refers to this screen and holds
     * the current screen size.
     */
    @Override
    protected void onStart() {
        super.onStart();

        App.setCurrentActivity(this);
        App.setSizeScreen();
    }

}
