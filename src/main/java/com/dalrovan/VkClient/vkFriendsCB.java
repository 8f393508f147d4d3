/*
 * Performs the same friend loads as vkFriends, but into a list of FriendsListCheckBox rows and a
 * LazyAdapterCheckBoxFriendsList, with no fragment and no refresh indicator. request() stores the
 * list and adapter and fetches the first 50 friends by name. loadingMore() fetches the next 50 at
 * offset, and both finish through one listener into setResponse(), which appends rows, advances
 * offset and redraws. getOnline() and search() clear the adapter and refill it from
 * friends.getOnline plus users.get, or from friends.search. request() must run first, since only
 * it assigns the list and adapter, and offset, loadingMore and type here are separate from the
 * fields in vkFriends.
 */
package com.dalrovan.VkClient;

import com.dalrovan.UI.VK.ListViewWithCheckBoxFriends.FriendsListCheckBox;
import com.dalrovan.UI.VK.ListViewWithCheckBoxFriends.LazyAdapterCheckBoxFriendsList;
import com.dalrovan.classes.Log;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class vkFriendsCB {


    /**
     * Same tag text as vkFriends, so log lines from both classes appear under one tag.
     */
    private static final String TAG = "vkFriends";

    /**
     * Assigned only in request(); getOnline() and search() dereference lAdapter, so request() must
     * have run before them.
     */
    static LazyAdapterCheckBoxFriendsList lAdapter;
    static List<FriendsListCheckBox> lObjects;
    /**
     * Start of the next friends.get page; each setResponse raises it by 50, and request() does not
     * reset it.
     */
    public static int offset = 0;
    /**
     * Guards loadingMore() against a second paged request while one is out; it is cleared on every
     * completion and error.
     */
    static boolean loadingMore = false;
    public static int type=1; // 1 = my friends / 2 = online fr. / 3 = search

    public static void request(List<FriendsListCheckBox> lObjects,LazyAdapterCheckBoxFriendsList lAdapter){
        vkFriendsCB.lObjects = lObjects;
        vkFriendsCB.lAdapter = lAdapter;
        // Pending until setResponse, so a scroll meanwhile does not ask for the same page again.
        loadingMore = true;
        // Starts at the first friend; the count of 50 matches the step added to offset in
        // setResponse.
        VKRequest request = new VKRequest("friends.get", VKParameters.from("fields", "photo_100","order","name","count","50"));
        request.executeWithListener(requestListener);
    }
    public static void loadingMore(){
        if (!loadingMore) {
            loadingMore = true;
            // With offset at 100 after two pages, this asks for friends 100 to 149, and its
            // setResponse raises offset to 150.
            VKRequest request = new VKRequest("friends.get", VKParameters.from("fields", "photo_100","order","name","offset",""+offset,"count","50"));
            request.executeWithListener(requestListener);
        }
    }
    /**
     * Shared by request() and loadingMore() only; the online and search loads use their own
     * listeners.
     */
    static VKRequest.VKRequestListener requestListener = new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                vkFriendsCB.setResponse(response.json.toString());
            }

            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                super.attemptFailed(request, attemptNumber, totalAttempts);
            }

            @Override
            public void onError(VKError error) {
                Log.e("Error", error.toString());
                // offset is left unchanged, so the next loadingMore() asks for the same page
                // again.
                loadingMore = false;
            }
        };
    /**
     * Parses a friends.get reply in which "response" must hold "count" and an "items" array whose
     * entries carry id, first_name, last_name and photo_100. A missing key throws JSONException,
     * which ends the loop and keeps the earlier items.
     */
    public static void setResponse(String response){
        try {
            JSONObject o = new JSONObject(response);
            Log.e(TAG, response);
            JSONObject jObject  = o.getJSONObject("response");
            Log.e(TAG,jObject.toString());
            Log.e(TAG,String.valueOf(jObject.getInt("count")));
            JSONArray array = jObject.getJSONArray("items");

            for(int i=0; i<array.length(); i++){
                JSONObject item = array.getJSONObject(i);
                String id = item.getString("id");
                String name = item.getString("first_name") + " " + item.getString("last_name");
                String url = item.getString("photo_100");
                FriendsListCheckBox friendsList = new FriendsListCheckBox(id, name, url);
                lObjects.add(friendsList);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
        // Sits after the catch, so offset advances by 50 even when parsing failed or fewer than 50
        // items came.
        offset+=50;
        loadingMore = false;
        lAdapter.notifyDataSetChanged();
        type = 1;
    }

    /**
     * friends.getOnline returns only ids; these are joined and passed to users.get, whose profiles
     * are appended as rows. type becomes 2 on success and also when nobody is online.
     */
    public static void getOnline(){
        lAdapter.clear();
        lAdapter.notifyDataSetChanged();
        VKRequest request = new VKRequest("friends.getOnline");
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // Stays empty or partial if parsing fails; users.get is still sent unless it is empty.
                String ids="";
                try {
                    String sResponse = response.json.toString();
                    JSONArray array = new JSONObject(sResponse).getJSONArray("response");
                    // comma-separated list of the online friends' ids
                    for(int i=0; i<array.length(); i++){
                        // For a reply of [3, 8], ids becomes "3" and then "3,8".
                        ids += (i > 0 ? "," : "") + array.get(i);
                    }
                } catch (JSONException e) {
                    Log.e(e.getMessage(), e.toString());
                }
                // With nobody online there is no one to look up: users.get without ids answers with
                // the user themself.
                if (ids.isEmpty()) {
                    loadingMore = false;
                    type=2;
                    return;
                }
                VKApi.users().get (VKParameters.from("user_ids", ids, "fields", "photo_100")).executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        try {
                            String sResponse = response.json.toString();
                            // users.get replies with a bare array rather than the count/items
                            // object of friends.get.
                            JSONArray array = new JSONObject(sResponse).getJSONArray("response");
                            for(int i=0; i<array.length(); i++){
                                JSONObject item = array.getJSONObject(i);
                                String id = item.getString("id");
                                String name = item.getString("first_name") + " " + item.getString("last_name");
                                String url = item.getString("photo_100");
                                FriendsListCheckBox friendsList = new FriendsListCheckBox(id, name, url);
                                lObjects.add(friendsList);
                            }
                        } catch (JSONException e) {
                            Log.e(e.getMessage(), e.toString());
                        }
                        loadingMore = false;
                        lAdapter.notifyDataSetChanged();
                        type=2;
                    }

                    @Override
                    public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                        super.onProgress(progressType, bytesLoaded, bytesTotal);
                    }

                    @Override
                    public void onError(VKError error) {
                        // Only the flag is reset; the error itself is not logged.
                        loadingMore = false;

                    }

                    @Override
                    public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {}
                });
            }

            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
            }

            @Override
            public void onError(VKError error) {
                loadingMore = false;

            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {}
        });
    }
    /**
     * A single request of up to 100 matches with no offset, so results are not paged; q is sent as
     * given.
     */
    public static void search(String q){
        lAdapter.clear();
        lAdapter.notifyDataSetChanged();
        VKRequest request = new VKRequest("friends.search",VKParameters.from("fields","photo_100","q",q,"count","100"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    String sResponse = response.json.toString();
                    JSONObject o = new JSONObject(sResponse);
                    JSONObject jObject  = o.getJSONObject("response");
                    Log.e(TAG,jObject.toString());
                    Log.e(TAG,String.valueOf(jObject.getInt("count")));
                    JSONArray array = jObject.getJSONArray("items");
                    for(int i=0; i<array.length(); i++){
                        JSONObject item = array.getJSONObject(i);
                        String id = item.getString("id");
                        String name = item.getString("first_name") + " " + item.getString("last_name");
                        String url = item.getString("photo_100");
                        FriendsListCheckBox friendsList = new FriendsListCheckBox(id, name, url);
                        lObjects.add(friendsList);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }
                loadingMore = false;
                lAdapter.notifyDataSetChanged();
                // Set only on success; after an error, type keeps the value of the last finished
                // load.
                type = 3;
            }

            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
            }

            @Override
            public void onError(VKError error) {
                loadingMore = false;

            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {}
        });
    }
}
