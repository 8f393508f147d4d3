/*
 * Loads the VK dialog list in pages of 20 into a list and adapter supplied by a fragment, then
 * fills in names, photos and online status for personal dialogs. request stores the list, adapter
 * and fragment in static fields and fetches the first page; loadingMore fetches the next page from
 * offset, so request must run first or the fragment is null. Both use one listener that hands the
 * raw JSON to setResponse, which appends parsed ChatList items and then asks users.get about the
 * people behind personal dialogs. Only the users.get callbacks advance offset, clear the loading
 * flag and stop the refresh spinner, and only its success path tells the adapter to redraw.
 */
package com.dalrovan.VkClient;

import com.dalrovan.R;
import com.dalrovan.UI.VK.ListView.ChatList;
import com.dalrovan.UI.VK.ListView.LazyAdapterChatList;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Log;
import com.dalrovan.classes.abstracts.AListViewFragment;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class vkDialogs {
    public static final String TAG = "Tag";
    static List<ChatList> lObjects;
    static LazyAdapterChatList lAdapter;
    static AListViewFragment homeFragment;
    /**
     * Offset of the next page; request neither resets it nor clears the list, so calling request
     * again appends after what is already there.
     */
    public static int offset = 0;
    /**
     * Stops overlapping next-page loads; it is cleared on a dialog error or when the user lookup
     * finishes, successfully or not.
     */
    static boolean loadingMore = false;

    // User data keyed by "<userId>_<field>"
    static Map<String, String> users_update = new HashMap<String, String>();

    /**
     * Sends no offset, so the first 20 dialogs come back with message previews up to 200
     * characters; it does not set the loadingMore flag.
     */
    public static void request(List<ChatList> objects, LazyAdapterChatList adapter,AListViewFragment homefragment){
        lObjects = objects;
        lAdapter = adapter;
        homeFragment = homefragment;
        homeFragment.setRefreshing(true);
        VKRequest request = VKApi.messages().getDialogs(VKParameters.from("count", "20", "preview_length", "200"));
        request.executeWithListener(requestListener);
    }
    public static void loadingMore(){
        if(!loadingMore) {
            loadingMore = true;
            homeFragment.setRefreshing(true);
            VKRequest request = VKApi.messages().getDialogs(VKParameters.from("offset", "" + offset, "count", "20", "preview_length", "200"));
            request.executeWithListener(requestListener);
        }
    }

   /**
    * On error this resets the loading flag and spinner but leaves offset as it was, so the same
    * page is asked for again next time.
    */
   static VKRequest.VKRequestListener requestListener = new VKRequest.VKRequestListener() {
        @Override
        public void onComplete(VKResponse response) {
            Log.e(TAG, "onComplete response");
            vkDialogs.setResponse(response.json.toString());
        }
        @Override
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            super.attemptFailed(request, attemptNumber, totalAttempts);
        }
        @Override
        public void onError(VKError error) {
            Log.e("Error", error.toString());
            loadingMore = false;
            homeFragment.setRefreshing(false);
        }
        @Override
        public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
            super.onProgress(progressType, bytesLoaded, bytesTotal);
        }
    };

    /**
     * Joins the users field of every personal dialog in the whole list, not just the newest page,
     * with a leading comma; for personal dialogs with users "5" and "9" it returns ",5,9", and it
     * returns an empty string when there are none. Repeated users are repeated in the string.
     */
    public static String getIdUsers(){
        String strArray = "";
        for(int i=0;i<lObjects.size();i++){
            ChatList chatList = lObjects.get(i);
            if(chatList.type == 1){
                strArray = strArray + "," + chatList.users;
            }
        }
        return strArray;
    }
    /**
     * Expects {"response":{"count":..,"items":[{"message":{..}, "unread"?}]}} and appends one
     * ChatList per item in response order.
     */
    public static void setResponse(String response){
        try {
            JSONObject o = new JSONObject(response);
            Log.e(TAG, response);
            JSONObject jObject = o.getJSONObject("response");
            Log.e(TAG, jObject.toString());
            Log.e(TAG, String.valueOf(jObject.getInt("count")));
            JSONArray array = jObject.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                JSONObject mess = item.getJSONObject("message");
                // Never set here, so each ChatList starts with a null image; personal dialogs get
                // their photo later from the user lookup.
                String img = null;

                String body = mess.getString("body");
                // A failure while reading attachments is logged and the body keeps whatever it
                // held up to that point.
                try {
                    if (mess.has("attachments")) {
                        JSONArray attachments = mess.getJSONArray("attachments");
                        for (int j = 0; j < attachments.length(); j++) {
                            JSONObject object = attachments.getJSONObject(j);
                            String type = object.getString("type");
                            // Each photo attachment adds the photo label on its own line: an empty
                            // body with two photos becomes the label, then a newline, then the
                            // label again.
                            if (type.equals("photo")) {

                                if(body.isEmpty()){
                                    body = App.appContext.getString(R.string.photo);
                                }else {
                                    body = body + "\n" + App.appContext.getString(R.string.photo);
                                }
                            }
                        }
                    }
                }catch (Exception e) {
                    Log.e("daaa",e.getMessage());
                }

                // dialogId is the user id for a personal dialog (type 1) or the chat id for a group
                // (type 2).
                String dialogId = mess.getString("user_id");
                int type = 1;
                if(mess.has("chat_id")){
                    dialogId = mess.getString("chat_id");
                    type = 2;

                }
                // Stays the message's user_id even for group chats, while dialogId becomes the
                // chat id.
                String user_id = mess.getString("user_id");
                String date = mess.getString("date");
                String title = mess.getString("title");

                ChatList chatList = new ChatList(dialogId,user_id,title,date,body,img,type);

                // Only the presence of the unread key is checked, not its value.
                if(item.has("unread")){
                    chatList.New = true;
                }
                lObjects.add(chatList);
            }
        } catch (JSONException e) {
            Log.e("",e.toString());
            e.printStackTrace();
        }
        // Asks for the 100-pixel photo and online status of the ids collected from the whole list.
        VKRequest request = VKApi.users().get(VKParameters.from("user_ids", getIdUsers(), "fields", "photo_100,online"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    String sResponse  = response.json.toString();
                    JSONObject jObject = new JSONObject(sResponse);
                    JSONArray array = jObject.getJSONArray("response");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);

                        // Entries use the key pattern id_field, so id 5 gives "5_name" mapped to
                        // the first and last name joined by a space.
                        users_update.put((item.getString("id") + "_" + "name"),
                                (item.getString("first_name") + " " + item.getString("last_name")));

                        // The photo_100 URL is stored under the photo_50 key, which is the key the
                        // lookup loop below reads.
                        users_update.put((item.getString("id") + "_" + "photo_50"), item.getString("photo_100"));

                        boolean Online = false;
                        // Only the string "1" counts as online; the map stores "true" or "false".
                        if (item.getString("online").equals("1")){
                            Online = true;
                        }
                        users_update.put((item.getString("id") + "_" + "online"), ("" + Online));
                    }
                } catch (JSONException e) {
                    Log.e(e.getMessage(),e.toString());
                }
                // The map is static and never cleared, so users fetched for earlier pages still
                // resolve here. A user missing from the map gives a null name and URL, and
                // parseBoolean(null) gives false.
                for (int i = 0; i < lObjects.size(); i++) {
                    ChatList chatList = lObjects.get(i);
                    if (chatList.type == 1) {
                        chatList.nameChat = users_update.get((chatList.users + "_" + "name"));

                        chatList.urlImage = users_update.get((chatList.users + "_" + "photo_50"));

                        chatList.Online = Boolean.parseBoolean(users_update.get((chatList.users + "_" + "online")));

                    }
                    lObjects.set(i, chatList);
                }
                // Advanced here and when users.get fails, as the page's dialogs are added either way.
                offset += 20;
                loadingMore = false;
                homeFragment.setRefreshing(false);
                // Redraws only after the names and photos are filled, so new rows show up together
                // with their user data.
                lAdapter.notifyDataSetChanged();
            }
            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
            }
            // Dialogs from this page are already in the list, but the adapter is not notified
            // here, so they appear only on a later redraw.
            @Override
            public void onError(VKError error) {
                Log.e("", error.toString());
                offset += 20;
                loadingMore = false;
                homeFragment.setRefreshing(false);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {

            }
        });
    }
}
