/*
 * Receives each GCM push, logs its data, refreshes the action bar notification through
 * ActionBarNotification.updateHC, then passes msg_id and text to vkRequests.getForNotify.
 */
package com.dalrovan.GCM;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.dalrovan.UI.ActionBarNotification;
import com.dalrovan.VkClient.vkRequests;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Log;

public class vkMessageGcmListenerService extends GcmListenerService {

    private final String TAG = "vkMessageGcm";

    @Override
    public void onMessageReceived(String from, Bundle data) {

        Log.e("Bundle", data.toString());
        ActionBarNotification.updateHC();

        // The getForNotify call is skipped only while MainActivity is the current activity and
        // visible; with no current activity, or any other one, it always runs.
        if (App.getCurrentActivity() != null) {
            if (!App.getCurrentActivity().getClass().getSimpleName().equals("MainActivity")) {
                vkRequests.getForNotify(data.getString("msg_id"), data.getString("text"));
            } else {
                if (!App.isActivityVisible()) {
                    vkRequests.getForNotify(data.getString("msg_id"), data.getString("text"));
                }
            }
        } else {
            vkRequests.getForNotify(data.getString("msg_id"), data.getString("text"));
        }
    }
}
