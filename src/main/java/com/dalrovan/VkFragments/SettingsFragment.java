/*
 * Builds the settings screen: an invisible-mode switch whose state is read from and written back
 * to the integer setting mode_invisible, plus eight rows that each hand a tap to a static Settings
 * action. It also receives the result of picking a chat background. The chosen image path is
 * stored in the background_chat setting and confirmed with a toast. The switch is published in
 * Settings.swModeInvisible so Settings code can reach the same view.
 */
package com.dalrovan.VkFragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalrovan.R;
import com.dalrovan.UI.Settings;
import com.dalrovan.UI.Switch;
import com.dalrovan.VkClient.vkRequests;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Image;

public class SettingsFragment extends Fragment{

    final String SET_FIRSTNAME = "first_name";
    final String SET_LASTNAME = "last_name";
    final String SET_FOTO = "foto";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);


        // This is a static field, so it points at the switch of the most recently created view.
        Settings.swModeInvisible = (Switch) v.findViewById(R.id.switchView);
        // Stored values 0 and 2 both show the switch on, and 1 shows it off; any other value
        // leaves the switch as the layout set it.
        if (App.getIntSettings("mode_invisible") == 0) {
            Settings.swModeInvisible.setChecked(true);
        } else {
            if (App.getIntSettings("mode_invisible") == 1) {
                Settings.swModeInvisible.setChecked(false);
            }
            if (App.getIntSettings("mode_invisible") == 2) {
                Settings.swModeInvisible.setChecked(true);
            }
        }

        Settings.swModeInvisible.setOncheckListener(new Switch.OnCheckListener() {
            @Override
            public void onCheck(boolean check) {
                // The two settings move together. Turning invisible on stores 2 and
                // mark_message_read 1. Turning it off stores 1 and mark_message_read 2, and also
                // reports the user online at once.
                if (check) {
                    App.setIntSettings("mode_invisible",2);
                    App.setIntSettings("mark_message_read", 1);
                } else {
                    App.setIntSettings("mode_invisible",1);
                    App.setIntSettings("mark_message_read", 2);
                    vkRequests.setOnline();
                }
            }
        });

        RelativeLayout rl1 = (RelativeLayout) v.findViewById(R.id.rl1);
        rl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.ModeInvisible();
            }
        });

        RelativeLayout rl2 = (RelativeLayout) v.findViewById(R.id.rl2);
        rl2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.InviteFriends();
            }
        });

        RelativeLayout rl3 = (RelativeLayout) v.findViewById(R.id.rl3);
        rl3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.SendAboutProblem();
            }
        });
        RelativeLayout rl4 = (RelativeLayout) v.findViewById(R.id.rl4);
        rl4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.SubscribeOurGroup();
            }
        });
        RelativeLayout rl5 = (RelativeLayout) v.findViewById(R.id.rl5);
        rl5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.PublicOnWall();
            }
        });
        RelativeLayout rl6 = (RelativeLayout) v.findViewById(R.id.rl6);
        rl6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.ChangeBackground();
            }
        });

        RelativeLayout rl7 = (RelativeLayout) v.findViewById(R.id.rl7);
        rl7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.Notification();
            }
        });


        RelativeLayout rl8 = (RelativeLayout) v.findViewById(R.id.rl8);
        rl8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.Exit();
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 takes the image at the path already held in Image.path. Request code 2
        // returns a content Uri that is first resolved to a file path. Any result other than
        // RESULT_OK changes nothing.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                App.setSettings("background_chat",Image.path);
                App.showToast(App.appContext.getString(R.string.successfully_select_background),Toast.LENGTH_SHORT);
            }
        }
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                Uri selectedImageUri = data.getData();
                // The resolved path is also kept in Image.path, so later code reading Image.path
                // sees the picked background.
                Image.path = Image.getRealPathFromURI(App.getCurrentActivity(),selectedImageUri);
                App.setSettings("background_chat",Image.path);
                App.showToast(App.appContext.getString(R.string.successfully_select_background), Toast.LENGTH_SHORT);

            }
        }
    }

}
