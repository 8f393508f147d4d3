/*
 * Posts a "stat" request carrying the event name, plus the VK user id when a VK token exists,
 * through the shared RestClient. The call returns at once and the reply arrives on the client's
 * callbacks. Both outcomes only go to the log; nothing is retried or handed back to the caller.
 */
package com.dalrovan.HcClient;

import com.dalrovan.classes.Log;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vk.sdk.VKSdk;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Sends a named usage event to the HC service; the answer is only logged.
 */
public class Stat {
    public static void request(String name) {
        RequestParams params = new RequestParams();
        params.put("request", "stat");
        params.put("name", name);
        // Before sign-in getAccessToken is null, so the event is sent without vk_id.
        if (VKSdk.getAccessToken() != null) {
            params.put("vk_id", VKSdk.getAccessToken().userId);
        }
        RestClient.post(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("Stat.onSuccess", response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The "" + turns a null responseString into the text "null" for the log.
                Log.e("Stat.onFailure", "" + responseString);
            }
        });
    }
}
