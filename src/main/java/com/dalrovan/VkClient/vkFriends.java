/*
 * Loads the user's VK friends into a shared list and adapter held in static fields, and shows a
 * refresh indicator on the given fragment while a call runs. request() stores the list, adapter
 * and fragment and fetches the first 50 friends by name. loadingMore() fetches the next 50 at the
 * current offset, and both pass through one shared listener into setResponse(), which appends rows
 * and advances offset. getOnline() and search() instead clear the adapter and refill it from
 * friends.getOnline plus users.get, or from friends.search. request() must run before the other
 * methods, since only it assigns the list, adapter and fragment they use.
 */
package com.dalrovan.VkClient;

import com.dalrovan.UI.VK.ListViewFriends.FriendsList;
import com.dalrovan.UI.VK.ListViewFriends.LazyAdapterFriendsList;
import com.dalrovan.classes.Log;
import com.dalrovan.classes.abstracts.AListViewFragment;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class vkFriends {


    private static final String TAG = "vkFriends";

    /**
     * Set only by request(); every other method reads these, so calling them before request()
     * meets null.
     */
    static AListViewFragment friendsFragment;
    static LazyAdapterFriendsList lAdapter;
    static List<FriendsList> lObjects;
    /**
     * Start of the next friends.get page; setResponse raises it by 50 and no method here resets
     * it, so a second request() keeps the old value for later pages.
     */
    public static int offset = 0;
    /**
     * True while a paged friends.get call is outstanding; loadingMore() checks it so only one page
     * request runs at a time, and every completion and error path sets it back to false.
     */
    static boolean loadingMore = false;
    public static int type=1; // 1 = my friends / 2 = online fr. / 3 = search

    public static void request(List<FriendsList> lObjects,LazyAdapterFriendsList lAdapter,AListViewFragment friendsFragment){
        vkFriends.lObjects = lObjects;
        vkFriends.lAdapter = lAdapter;
        vkFriends.friendsFragment = friendsFragment;
        friendsFragment.setRefreshing(true);
        // Pending until setResponse, so a scroll meanwhile does not ask for the same page again.
        loadingMore = true;
        // No offset is sent, so the server starts at the first friend; the count of 50 matches the
        // step setResponse adds to offset.
        VKRequest request = new VKRequest("friends.get", VKParameters.from("fields", "photo_100","order","name","count","50"));
        request.executeWithListener(requestListener);
    }
    public static void loadingMore(){
        if (!loadingMore) {
            loadingMore = true;
            friendsFragment.setRefreshing(true);
            // offset is what the last setResponse left: after the first page it is 50, so this
            // asks for friends 50 to 99, and the next setResponse raises it to 100. A call while
            // loadingMore is true does nothing.
            VKRequest request = new VKRequest("friends.get", VKParameters.from("fields", "photo_100","order","name","offset",""+offset,"count","50"));
            request.executeWithListener(requestListener);
        }
    }
    /**
     * Serves only the paged friends.get calls from request() and loadingMore(); onComplete passes
     * the raw JSON text to setResponse.
     */
    static VKRequest.VKRequestListener requestListener = new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                vkFriends.setResponse(response.json.toString());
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
                // Clearing the flag lets a later loadingMore() ask for the same offset again,
                // since offset only advances in setResponse.
                Log.e("Error", error.toString());
                loadingMore = false;
                friendsFragment.setRefreshing(false);
            }
        };
    /**
     * Expects an object whose "response" holds "count" and an "items" array, each item carrying
     * id, first_name, last_name and photo_100. A missing key throws JSONException, which ends the
     * loop but keeps the items already added. Public, so a JSON string from elsewhere can be fed
     * in directly.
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
                FriendsList friendsList = new FriendsList(id, name, url);
                lObjects.add(friendsList);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
        // Runs after the catch, so offset moves by 50 even when parsing failed or the page held
        // fewer than 50 items.
        offset+=50;
        loadingMore = false;
        friendsFragment.setRefreshing(false);
        // The new rows show only after this, because lObjects is changed directly rather than
        // through the adapter.
        lAdapter.notifyDataSetChanged();
        type = 1;
    }

    /**
     * Two chained calls: friends.getOnline yields a bare array of ids, which are joined and sent
     * to users.get for names and photos. Rows are appended to lObjects, and type becomes 2 even
     * when nobody is online.
     */
    public static void getOnline(){
        lAdapter.clear();
        lAdapter.notifyDataSetChanged();
        friendsFragment.setRefreshing(true);
        VKRequest request = new VKRequest("friends.getOnline");
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // If parsing fails partway, ids holds whatever was joined so far, and users.get
                // is still sent with it unless that is nothing.
                String ids="";
                try {
                    String sResponse = response.json.toString();
                    JSONArray array = new JSONObject(sResponse).getJSONArray("response");

                    // comma-separated list of the online friends' ids
                    for(int i=0; i<array.length(); i++){
                        // For ids [5, 9, 12] this builds "5", then "5,9", then "5,9,12"; the comma
                        // goes only before later entries.
                        ids += (i > 0 ? "," : "") + array.get(i);
                    }
                } catch (JSONException e) {
                    Log.e(e.getMessage(), e.toString());
                }
                // With nobody online there is no one to look up: users.get without ids answers with
                // the user themself.
                if (ids.isEmpty()) {
                    loadingMore = false;
                    friendsFragment.setRefreshing(false);
                    type=2;
                    return;
                }
                VKApi.users().get (VKParameters.from("user_ids", ids, "fields", "photo_100")).executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        try {
                            String sResponse = response.json.toString();
                            // users.get answers with a plain array, not the count/items object
                            // that friends.get gives.
                            JSONArray array = new JSONObject(sResponse).getJSONArray("response");

                            for(int i=0; i<array.length(); i++){
                                JSONObject item = array.getJSONObject(i);
                                String id = item.getString("id");
                                String name = item.getString("first_name") + " " + item.getString("last_name");
                                String url = item.getString("photo_100");
                                FriendsList friendsList = new FriendsList(id, name, url);
                                lObjects.add(friendsList);
                            }
                        } catch (JSONException e) {
                            Log.e(e.getMessage(), e.toString());
                        }
                        loadingMore = false;
                        friendsFragment.setRefreshing(false);
                        lAdapter.notifyDataSetChanged();
                        type=2;
                    }

                    @Override
                    public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                        super.onProgress(progressType, bytesLoaded, bytesTotal);
                    }

                    @Override
                    public void onError(VKError error) {
                        // The error is not logged here; only the flag and the indicator are reset.
                        loadingMore = false;
                        friendsFragment.setRefreshing(false);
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
                friendsFragment.setRefreshing(false);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {}
        });
    }
    /**
     * One request of up to 100 matches with no offset, so search results are not paged; q goes to
     * the server as given.
     */
    public static void search(String q){
        lAdapter.clear();
        lAdapter.notifyDataSetChanged();
        friendsFragment.setRefreshing(true);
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
                        FriendsList friendsList = new FriendsList(id, name, url);
                        lObjects.add(friendsList);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }
                loadingMore = false;
                friendsFragment.setRefreshing(false);
                lAdapter.notifyDataSetChanged();
                // Set only on completion; after an error, type keeps the value of the last
                // finished load.
                type = 3;
            }

            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
            }

            @Override
            public void onError(VKError error) {
                loadingMore = false;
                friendsFragment.setRefreshing(false);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {}
        });
    }
}
