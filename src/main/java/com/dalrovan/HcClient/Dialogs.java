/*
 * Builds the chat list for a fragment from the user's registered friends. request starts a
 * background thread that refreshes getFriends.friends and then asks VK users.get for the names and
 * photo_100 of those ids. setResponse turns each user into a ChatList row, attaching the last
 * stored message from MessagesTable, and sorts the rows newest first. It then refreshes the
 * adapter on the UI thread. The list, adapter and fragment given to request are kept in static
 * fields that requestListener and setResponse read, so request must run before a response arrives,
 * and a later call replaces what earlier responses write into.
 */
package com.dalrovan.HcClient;

import com.dalrovan.Database.Message;
import com.dalrovan.Database.MessagesTable;
import com.dalrovan.R;
import com.dalrovan.UI.HC.ListViewChat.ChatList;
import com.dalrovan.UI.HC.ListViewChat.LazyAdapterChatList;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Log;
import com.dalrovan.classes.abstracts.AListViewFragment;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dialogs {
    public final static String TAG = "Dialogs";
    static AListViewFragment homeFragment;
    static LazyAdapterChatList lAdapter;

    public static int offset = 0;
    static List<ChatList> lObjects;
    /**
     * The three references are stored before the thread starts because the listener and
     * setResponse read them from the statics, not from parameters.
     */
    public static void request(List<ChatList> lObjects, LazyAdapterChatList lAdapter,AListViewFragment homeFragment) {
        Dialogs.lObjects = lObjects;
        Dialogs.lAdapter = lAdapter;
        Dialogs.homeFragment = homeFragment;
        homeFragment.setRefreshing(true);
        Thread thread = new Thread(new Runnable() {
                public void run() {
                    // Holding App.monitor for the whole lookup makes this thread take turns with
                    // Friends.request, which locks the same monitor before starting its own
                    // getFriends wait.
                    synchronized (App.monitor) {
                        getFriends.request(false);
                        // Blocks until getFriends has filled the registered friends list
                        App.waits();
                        // getFriends.friends is a comma list with a trailing comma, e.g.
                        // registered ids 12 and 34 give "12,34,", passed as is to user_ids.
                        VKRequest request = new VKRequest("users.get", VKParameters.from("user_ids", getFriends.friends, "fields", "photo_100"));
                        // One registered id already gives at least two characters ("5,"), while
                        // getFriends.request resets the string to "" and a failed lookup leaves it
                        // there, so this test means "no registered friends"; in that case only the
                        // spinner is stopped and the adapter is not notified.
                        if (getFriends.friends.length() > 1) {
                            request.executeWithListener(requestListener);
                        }else{
                            loadingMore = false;
                            // This branch runs on the worker thread, so the view call is posted to
                            // the UI thread.
                            App.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    homeFragment.setRefreshing(false);
                                }
                            });
                        }
                    }
                }
            });

        thread.start();
    }
    static boolean loadingMore = false;


    /**
     * Shared by every request call; a successful answer is handed to setResponse as raw JSON text.
     */
    static VKRequest.VKRequestListener requestListener = new VKRequest.VKRequestListener() {
        @Override
        public void onComplete(VKResponse response) {
            setResponse(response.json.toString());
        }
        @Override
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            super.attemptFailed(request, attemptNumber, totalAttempts);
        }

        @Override
        public void onError(VKError error) {
            Log.e("Error",error.toString());
            // On error the spinner stops and the adapter redraws whatever rows lObjects already
            // holds.
            App.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    homeFragment.setRefreshing(false);
                    lAdapter.notifyDataSetChanged();
                }
            });
        }
        @Override
        public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
            super.onProgress(progressType, bytesLoaded, bytesTotal);
        }
    };

    /**
     * Expects {"response":[{id, first_name, last_name, photo_100}, ...]} and appends one row per
     * user; lObjects is not cleared here.
     */
    public static void setResponse(String sResponse){
        try {
            JSONObject jObject = new JSONObject(sResponse);
            JSONArray array = jObject.getJSONArray("response");
            for (int i=0; i<array.length(); i++) {
                JSONObject elem=array.getJSONObject(i);
                // The id arrives as JSON and is read as a string and parsed; a non-numeric value
                // throws NumberFormatException, which the JSONException handler below does not
                // catch.
                int id=Integer.parseInt(elem.getString("id"));
                String first_name = elem.getString("first_name");
                String last_name = elem.getString("last_name");
                String user_name = first_name+" "+last_name;

                String photo_new = elem.getString("photo_100");
                ChatList chatList;
                Message lastMessage = MessagesTable.getLastUser(id);
                // With a stored message the row takes its date and body and flag 1, and read_state
                // 0 marks it New; without one it gets date 0, the go_chat text and flag 0.
                if(lastMessage!=null){
                    chatList = new ChatList(id,user_name,lastMessage.date,lastMessage.body,photo_new,1);
                    if(lastMessage.read_state==0){
                        chatList.New=true;
                    }
                }else{
                    chatList = new ChatList(id,user_name, 0L, App.appContext.getString(R.string.go_chat),photo_new,0);
                }
                lObjects.add(chatList);
            }
            // Descending by date; e.g. dates 200, 0, 150 become 200, 150, 0, so users with no
            // message (date 0) sink to the bottom, and Collections.sort is stable so equal dates
            // keep the server order. longValue() compares values, not Long references.
            Collections.sort(lObjects, new Comparator<ChatList>() {
                @Override
                public int compare(ChatList o1, ChatList o2) {
                    return o1.date.longValue() == o2.date.longValue()
                            ? 0
                            : o1.date > o2.date
                            ? -1
                            : 1;
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
        // Reached on success and on a JSONException alike, so the spinner always stops once a
        // response is processed.
        App.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                homeFragment.setRefreshing(false);
                lAdapter.notifyDataSetChanged();
            }
        });
    }
}
