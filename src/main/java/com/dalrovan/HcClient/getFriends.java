/*
 * Works out which of the user's VK friends are registered with the chat server and publishes their
 * ids in the static friends string that Dialogs and Friends read. request resets friends to "" and
 * fetches friends.get ids. checkFriendsReg posts those ids as check_friends_reg, stores the
 * registered ones and calls App.monitorNotify to wake the thread waiting in App.waits. The VK
 * error callback and the HTTP failure callback also notify and leave friends as "". When nobody is
 * registered, showAlert builds an invite dialog and shows it only if some caller asked for the
 * alert.
 */
package com.dalrovan.HcClient;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.dalrovan.R;
import com.dalrovan.UI.Settings;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Log;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class getFriends {
    public static String friends=null;

    public static void request(boolean show_alert) {
        // The HC friends page asks at the same time without the alert: that must not cancel it.
        getFriends.show_alert = getFriends.show_alert || show_alert;
        // Cleared first, so any lookup that ends without a successful server answer leaves "" for
        // the waiting caller's length check.
        friends = "";
        VKRequest request = new VKRequest("friends.get");
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    String sResponse = response.json.toString();
                    JSONObject jBase = new JSONObject(sResponse);

                    // friends.get answers with an object whose items array holds the friend ids.
                    JSONObject jObject = jBase.getJSONObject("response");

                    jObject.getInt("count");
                    JSONArray array = jObject.getJSONArray("items");
                    String list_friends = "";
                    // Joined with a trailing comma, e.g. items [11, 22] give "11,22,", the format
                    // check_friends_reg receives as fids.
                    for (int i = 0; i < array.length(); i++) {
                        list_friends = list_friends + array.getString(i) + ",";
                    }
                    checkFriendsReg(list_friends);
                } catch (JSONException e) {
                    Log.e("HasFriends", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded,
                                   long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
            }
            @Override
            public void onError(VKError error) {
                App.monitorNotify();
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {

            }
        });
    }
    private static boolean show_alert = false;

    static public void checkFriendsReg(String fids){
        RequestParams params = new RequestParams();
        params.put("request", "check_friends_reg");
        params.put("fids", fids);
        RestClient.post(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("onSuccess", response.toString());

                try {
                    // The server answers {"registered":[...]} with the subset of fids that have
                    // accounts.
                    JSONArray array = response.getJSONArray("registered");
                    int count = 0;
                    String friends="";
                    for (int i = 0; i < array.length(); i++) {
                        // count ends equal to array.length(); only whether it is zero matters
                        // below.
                        count++;
                        friends = friends + array.getString(i) + ",";
                    }
                    // Stored before monitorNotify so the woken thread reads the new list rather
                    // than the "" set by request.
                    getFriends.friends = friends;
                    App.monitorNotify();
                    // Any registered friend records has_friends as 2; none leads to showAlert,
                    // which shows only if show_alert is set.
                    if(count>0) {
                        App.setIntSettings("has_friends", 2);
                    }else{
                        showAlert();
                    }
                    // Reset after each successful answer, so one alert request is used up by the
                    // next response whether or not it showed the dialog.
                    show_alert = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("onFailure", responseString);
                App.monitorNotify();
            }
        });
    }
    /**
     * The dialog is built on every call, but show() runs only when show_alert is true. The
     * positive button has an empty handler and the dialog dismisses on its own, while the neutral
     * button opens Settings.InviteFriends.
     */
    static public void showAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(App.getCurrentActivity());
        builder.setPositiveButton(App.appContext.getResources().getString(R.string.back),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        builder.setNeutralButton(App.appContext.getResources().getString(R.string.no_friends1),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Settings.InviteFriends();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle(App.appContext.getResources().getString(R.string.no_friends0));
        alert.setMessage(App.appContext.getResources().getString(R.string.no_friends));
        if(show_alert) alert.show();
    }
}
