/*
 * Fetches a push token on the IntentService worker thread, where the blocking getToken call is
 * allowed, stores it with a sent flag in Pref, then calls vkAccount.registerDevice. Intents are
 * handled one at a time. On an IOException only the error is logged: neither setting changes and
 * registerDevice is not called.
 */
package com.dalrovan.GCM;

import android.app.IntentService;
import android.content.Intent;

import com.dalrovan.R;
import com.dalrovan.VkClient.vkAccount;
import com.dalrovan.classes.Log;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets the push token, keeps it in Pref and registers this device with VK.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // The token is scoped to the sender id from resources, and the null last argument
            // passes no extra options; this call blocks until the network answers or throws.
            String token = instanceID.getToken(getString(R.string.gcm_sender_id),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token: " + token);
            Pref.setSettings(Pref.SET_TOKEN, token);
            Pref.setSettings(Pref.SENT_TOKEN_TO_SERVER, "true");
            vkAccount.registerDevice();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }
}
