/*
 * Wraps a set of VK account methods as static calls that each build a VKRequest and run it
 * asynchronously, with errors only logged. Device registration sends the stored push token
 * together with the device id and OS version taken from GCM, while unregistering and silence mode
 * identify the device by the same id. setSilenceMode picks a user or chat parameter based on a
 * numeric dialog type. setSwitchSoundPush reads the device's push settings back and sets a switch
 * from the sound flag of one personal conversation. None of the methods return a result, and retry
 * attempts are ignored by empty attemptFailed handlers.
 */
package com.dalrovan.VkClient;

import android.os.Build;

import com.dalrovan.GCM.GCM;
import com.dalrovan.GCM.Pref;
import com.dalrovan.UI.Switch;
import com.dalrovan.classes.Log;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class vkAccount {

    /**
     * Registers this device for push with the token saved in preferences under "token", the build
     * model, a fixed year string, the GCM device id and OS version, and settings turning both
     * message and chat notifications on. The success response is logged as well as any error.
     */
    public static void registerDevice(){
        VKRequest request = new VKRequest("account.registerDevice", VKParameters.from(
                "token",Pref.getStrSettings("token"),
                "device_model", Build.MODEL,
                "device_year","2016",
                "device_id", GCM.getDeviceID(),
                "system_version", GCM.getVersionOS(),
                "settings", "{\"msg\":\"on\", \"chat\":\"on\"}"
        ));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                Log.e("Error", response.toString());
            }
            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
            }
            @Override
            public void onError(VKError error) {
                Log.e("Error", error.toString());
            }
            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            }
        });
    }
    /**
     * Sends only the device id; success is not reported to the caller in any way.
     */
    public static void unregisterDevice(){
        VKRequest request = new VKRequest("account.unregisterDevice", VKParameters.from(
                "device_id", GCM.getDeviceID()
        ));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
            }
            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
            }
            @Override
            public void onError(VKError error) {
                Log.e("Error", error.toString());
            }
            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            }
        });
    }
    /**
     * Sends the given user id as is; the caller gets no callback on success or failure.
     */
    public static void banUser(String user_id){
        VKRequest request = new VKRequest("account.banUser", VKParameters.from(
                "user_id", user_id
        ));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
            }
            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
            }
            @Override
            public void onError(VKError error) {
                Log.e("Error", error.toString());
            }
            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            }
        });
    }
    /**
     * Mirrors banUser with the unban method, again with no result passed back.
     */
    public static void unbanUser(String user_id){
        VKRequest request = new VKRequest("account.unbanUser", VKParameters.from(
                "user_id", user_id
        ));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
            }
            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
            }
            @Override
            public void onError(VKError error) {
                Log.e("Error", error.toString());
            }
            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            }
        });
    }
    /**
     * Type 1 sends dialogId as user_id and type 2 sends it as chat_id; for any other type request
     * stays null and the executeWithListener call throws a NullPointerException. time and sound
     * are passed through as strings, and the response JSON is logged on success.
     */
    public static void setSilenceMode(String time,int type, String dialogId, String sound){
        VKRequest request = null;
        if(type == 1){
            request = new VKRequest("account.setSilenceMode", VKParameters.from(
                    "device_id", GCM.getDeviceID(),
                    "time", time,
                    "user_id",dialogId,
                    "sound",sound
            ));
        }
        if(type == 2){
            request = new VKRequest("account.setSilenceMode", VKParameters.from(
                    "device_id", GCM.getDeviceID(),
                    "time", time,
                    "chat_id",dialogId,
                    "sound",sound
            ));
        }
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                Log.e("response",response.json.toString());
            }
            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
            }
            @Override
            public void onError(VKError error) {
                Log.e("Error", error.toString());
            }
            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            }
        });
    }
    /**
     * The switch is changed only inside the async callback, so it keeps its old state until the
     * response arrives and is left untouched if the request fails.
     */
    public static void setSwitchSoundPush(final Switch soundSwitch, final String dialogId){
        VKRequest request = new VKRequest("account.getPushSettings", VKParameters.from(
                "device_id", GCM.getDeviceID()
        ));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // Defaults to on, so a dialog missing from the settings, or a parse error part
                // way, leaves sound on.
                soundSwitch.setChecked(true);
                try {
                    String sResponse  = response.json.toString();
                    JSONObject vk = new JSONObject(sResponse);
                    JSONObject jObject = vk.getJSONObject("response");
                    jObject = jObject.getJSONObject("conversations");
                    JSONArray array = jObject.getJSONArray("items");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        // Entries with a chat_id are group chats and are skipped, so a group
                        // dialog always leaves the switch on. For example, items containing
                        // {user_id:"5", sound:"0"} turn the switch off for dialogId "5" but leave
                        // it on for "7".
                        if(!item.has("chat_id")){
                            if(item.getString("user_id").equals(dialogId)) {
                                if (item.getString("sound").equals("0")){
                                    soundSwitch.setChecked(false);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e(e.getMessage(),e.toString());
                }
            }
            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
            }
            @Override
            public void onError(VKError error) {
                Log.e("Error", error.toString());
            }
            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            }
        });
    }
}
