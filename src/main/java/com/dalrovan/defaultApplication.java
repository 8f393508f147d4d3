/*
 * Prepares shared state when the process starts. It stores the application context in App and sets
 * mark_message_read to 2 while it reads 0. It logs the first signing certificate fingerprint,
 * starts token tracking, then initialises the VK SDK and ACRA crash reporting. attachBaseContext
 * installs MultiDex before any of this runs.
 */
package com.dalrovan;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.widget.Toast;

import com.dalrovan.VkClient.vkLogin;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Log;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;
import com.vk.sdk.util.VKUtil;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formUri = "http://reports.example/dalrovan/android_error_log.php")

public class defaultApplication extends Application {
    /**
     * When the token becomes null, it shows a toast, logs out of the VK SDK and starts the login
     * again.
     */
    VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            if (newToken == null) {
                /*VKAccessToken is invalid */
                Log.e("tokenchanged", "!");
                Toast.makeText(defaultApplication.this, defaultApplication.this.getString(R.string.tokenchanged), Toast.LENGTH_SHORT).show();
                VKSdk.logout();
                vkLogin.Login();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        App.appContext = getApplicationContext();
        // A stored 0 is treated as not set, so the default 2 is written only then.
        if (App.getIntSettings("mark_message_read") == 0) {
            App.setIntSettings("mark_message_read", 2);
        }

        String[] fingerprints = VKUtil.getCertificateFingerprint(this, this.getPackageName());
        if (fingerprints != null)
            Log.e("key", fingerprints[0]);

        vkAccessTokenTracker.startTracking();
        VKSdk.customInitialize(this, getApplicationContext().getResources().getInteger(R.integer.com_vk_sdk_AppId), "5.42");

        ACRA.init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so that classes in the secondary dex
        // files can load.
        MultiDex.install(this);
    }
}
