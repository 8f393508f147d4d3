/*
 * Hosts the three tabs of the current mode, picked from SET_MODE each time the pager handler is
 * built, and a custom action bar with the unread counter and the mode switch. Switching mode
 * writes the setting and starts a fresh MainActivity. onCreate starts VK sign-in or push
 * registration and, in HC mode, the XMPP connection; outside HC mode the VK long poll runs between
 * onStart and onPause. Sign-in results come back through onActivityResult, which recreates the
 * screen on success; other results are passed on to the fragments.
 */
package com.dalrovan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.blunderer.materialdesignlibrary.handlers.ViewPagerHandler;
import com.dalrovan.GCM.GCM;
import com.dalrovan.UI.ActionBarNotification;
import com.dalrovan.UI.Settings;
import com.dalrovan.VkClient.vkGetLongPoll;
import com.dalrovan.VkClient.vkLogin;
import com.dalrovan.Xmpp.Connection;
import com.dalrovan.classes.App;
import com.dalrovan.classes.abstracts.ViewPagerActivity;
import com.gc.materialdesign.views.ButtonFlat;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.util.List;

/**
 * Main screen: the tabs of the current mode (setting "mode": 2 is HC, anything else VK), the unread
 * counter and the mode switch in the action bar, and VK sign-in.
 */
public class MainActivity extends ViewPagerActivity {

    private static boolean isHC() {
        return App.getIntSettings(App.SET_MODE) == 2;
    }

    @Override
    public ViewPagerHandler getViewPagerHandler() {
        // Both modes use the same three tab titles; only the fragment classes differ.
        if (isHC())
            return new ViewPagerHandler(this)
                    .addPage(getString(R.string.tab_dialogs), new com.dalrovan.HcFragments.HomeFragment())
                    .addPage(getString(R.string.tab_friends), new com.dalrovan.HcFragments.FriendsFragment())
                    .addPage(getString(R.string.tab_settings), new com.dalrovan.HcFragments.SettingsFragment());

        return new ViewPagerHandler(this)
                .addPage(getString(R.string.tab_dialogs), new com.dalrovan.VkFragments.DialogsFragment())
                .addPage(getString(R.string.tab_friends), new com.dalrovan.VkFragments.FriendsFragment())
                .addPage(getString(R.string.tab_settings), new com.dalrovan.VkFragments.SettingsFragment());
    }

    @Override
    public int defaultViewPagerPageSelectedPosition() {
        return 0;
    }

    @Override
    public boolean showViewPagerIndicator() {
        return true;
    }

    @Override
    public boolean replaceActionBarTitleByViewPagerPageTitle() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View view_action_bar = getLayoutInflater().inflate(R.layout.main_actionbar, null);

        // Kept in a static field of ActionBarNotification; each onCreate replaces it with this
        // screen's view.
        ActionBarNotification.countHC = (TextView) view_action_bar.findViewById(R.id.count);

        // The switch shows the name of the other mode and goes to it.
        ButtonFlat mode = (ButtonFlat) view_action_bar.findViewById(R.id.mode);
        mode.setText(isHC() ? R.string.mode_vk : R.string.mode_hc);
        mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: mode 2 writes 1, any other value writes 2.
                App.setIntSettings(App.SET_MODE, isHC() ? 1 : 2);
                // A new screen, so no page of the old mode comes back with the saved state.
                startActivity(new Intent(MainActivity.this, MainActivity.class));
                finish();
            }
        });

        getSupportActionBar().setCustomView(view_action_bar);

        // Only one branch runs: a signed-out user gets the sign-in screen, and push starts on the
        // recreated onCreate once signed in; setting value 2 keeps push off.
        if (!VKSdk.isLoggedIn()) {
            vkLogin.Login();
        } else if (App.getIntSettings(App.SET_NOTIFICATION_OFF) != 2) {
            GCM.startNotification();
        }

        if (isHC()) {
            // Called for its side effect; the returned instance is not kept.
            Connection.getInstance();
            if (App.getSettings(App.SET_PASSWORD) != null)
                Settings.EnterPassword();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
        App.setSizeScreen();

        // The long poll keeps the VK dialogs list up to date; it stops in onPause.
        if (!isHC() && VKSdk.isLoggedIn()) {
            vkGetLongPoll.getLongPollServer();
            vkGetLongPoll.startGetLongPollHistory(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setCurrentActivity(this);
        App.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopped in every mode, including HC mode where onStart never started it.
        vkGetLongPoll.stopGetLongPollHistory();
        App.activityPaused();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // VKSdk.onActivityResult returns true only when the result was its sign-in, and only then
        // are the callbacks below run.
        boolean vkResult = VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                vkLogin.onLoggedIn();
                // The pages load again with the new token, and push registration starts.
                recreate();
            }

            @Override
            public void onError(VKError error) {
                // Clearing the flag lets vkLogin.Login open the sign-in screen again later.
                vkLogin.onLogin = false;
            }
        });

        // Other results (camera 0 and gallery 2 of the settings) belong to the fragments.
        if (!vkResult) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            // getFragments may return null or hold null entries, hence both checks.
            if (fragments != null)
                for (Fragment fragment : fragments)
                    if (fragment != null)
                        fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
