/*
 * Starts VK sign-in with a fixed scope list and, once MainActivity passes the result on, sends two
 * independent async requests: the VK profile is fetched and saved through User, and the user is
 * registered with the HC service, whose answer carries the password kept in settings. The two
 * requests are not ordered and neither waits for the other. onLogin is static state shared with
 * MainActivity, which clears it on a sign-in error.
 */
package com.dalrovan.VkClient;

import com.dalrovan.HcClient.RestClient;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Log;
import com.dalrovan.classes.User;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VK sign-in. onLogin is true while a sign-in is under way, so Login() does not open it twice.
 */
public class vkLogin {
    public static boolean onLogin = false;

    /**
     * Permissions requested on the sign-in screen.
     */
    private static final String[] scopes = new String[]{
            VKScope.MESSAGES,
            VKScope.FRIENDS,
            VKScope.PHOTOS,
            VKScope.WALL,
            VKScope.GROUPS,
            VKScope.NOTIFICATIONS,
            VKScope.OFFLINE
    };

    public static void Login() {
        if (!onLogin) {
            onLogin = true;
            // The result comes back in the current activity's onActivityResult, where MainActivity
            // handles it; App.getCurrentActivity must already be set.
            VKSdk.login(App.getCurrentActivity(), scopes);
        }
    }

    /**
     * Called by MainActivity when the sign-in result arrives: saves the profile and registers the
     * user with the HC service, which answers with the XMPP password.
     */
    public static void onLoggedIn() {
        // Cleared first, so a later Login works even if the requests below fail.
        onLogin = false;
        // This runs after a successful sign-in, so the token is expected non-null; a null token
        // would throw at token.userId.
        VKAccessToken token = VKSdk.getAccessToken();

        VKRequest request = VKApi.users().get(VKParameters.from("user_ids", token.userId, "fields", "photo_100"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONArray array = response.json.getJSONArray("response");
                    // users.get answers with an array; only its first entry, the signed-in user,
                    // is read.
                    JSONObject item = array.getJSONObject(0);
                    // saveToSettings runs only if all four getString calls succeed, so a missing
                    // field saves nothing.
                    User.saveToSettings(item.getString("first_name"), item.getString("last_name"),
                            item.getString("photo_100"), item.getString("id"));
                } catch (JSONException e) {
                    Log.e("vkLogin", e.toString());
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

        // Runs right after the profile request is sent, without waiting for its answer.
        RequestParams params = new RequestParams();
        params.put("request", "registration");
        params.put("vk_id", token.userId);
        params.put("access_token", token.accessToken);
        RestClient.post(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("registration.onSuccess", response.toString());
                try {
                    // A missing "password" key throws JSONException, which is logged, and the
                    // stored value stays as it was.
                    App.setSettings(App.SET_PASSWORD_SERVER, response.getString("password"));
                } catch (JSONException e) {
                    Log.e("registration", e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The "" + turns a null responseString into the text "null".
                Log.e("registration.onFailure", "" + responseString);
            }
        });
    }
}
