/*
 * Fills a friends fragment in three modes and records the last completed one in type. request
 * loads registered friends through getFriends and users.get (type 1). getOnline chains
 * friends.getOnline into users.get (type 2), and search runs friends.search (type 3). Every mode
 * appends FriendsList rows to the static lObjects and drives the static lAdapter and
 * friendsFragment, which only request assigns, so request must run before getOnline or search.
 * getOnline and search call lAdapter.clear() before their first request, while setResponse only
 * appends.
 */
package com.dalrovan.HcClient;

import com.dalrovan.UI.VK.ListViewFriends.FriendsList;
import com.dalrovan.UI.VK.ListViewFriends.LazyAdapterFriendsList;
import com.dalrovan.classes.App;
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

public class Friends {

    private static final String TAG = "Friends";
    static AListViewFragment friendsFragment;
    static LazyAdapterFriendsList lAdapter;

    public static int offset = 0;
    static List<FriendsList> lObjects;
    /**
     * Same flow as Dialogs.request: store the targets, start the spinner, then wait for getFriends
     * on a worker thread and ask users.get for the ids.
     */
    public static void request(List<FriendsList> lObjects, LazyAdapterFriendsList lAdapter,AListViewFragment friendsFragment) {
        Friends.lObjects = lObjects;
        Friends.lAdapter = lAdapter;
        Friends.friendsFragment = friendsFragment;
        friendsFragment.setRefreshing(true);
        Thread thread = new Thread(new Runnable() {
                public void run() {
                    // Same monitor as Dialogs, so a chat load and a friends load never run their
                    // getFriends wait at the same time.
                    synchronized (App.monitor) {
                        getFriends.request(false);
                        // Blocks until getFriends has filled the registered friends list
                        App.waits();
                        VKRequest request = new VKRequest("users.get", VKParameters.from("user_ids", getFriends.friends, "fields", "photo_100"));
                        // "" (no registered friends or a failed lookup) is shorter than any "id,"
                        // entry, so only the spinner is stopped.
                        if (getFriends.friends.length() > 1) {
                            request.executeWithListener(requestListener);
                        }else{
                            loadingMore = false;
                            App.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    friendsFragment.setRefreshing(false);
                                }
                            });
                        }
                    }
                }
            });

        thread.start();
    }

    public static void loadingMore(){

    }
    static boolean loadingMore = false;


    /**
     * Used only by request; errors stop the spinner and redraw the current rows.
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
            App.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    friendsFragment.setRefreshing(false);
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
     * Parses {"response":[{id, first_name, last_name, photo_100}, ...]}; unlike Dialogs the id
     * stays a string and rows keep the server order, with no sort.
     */
    public static void setResponse(String sResponse){
        try {
            JSONObject jObject = new JSONObject(sResponse);
            JSONArray array = jObject.getJSONArray("response");
            for (int i=0; i<array.length(); i++) {
                JSONObject elem=array.getJSONObject(i);
                String id = elem.getString("id");
                String first_name = elem.getString("first_name");
                String last_name = elem.getString("last_name");
                String user_name = first_name+" "+last_name;

                String photo_new = elem.getString("photo_100");
                FriendsList friendsList = new FriendsList(id,user_name,photo_new);
                lObjects.add(friendsList);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
        // Posted whether or not parsing succeeded, so the spinner always stops.
        App.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                friendsFragment.setRefreshing(false);
                lAdapter.notifyDataSetChanged();
            }
        });
        // Set on the calling thread right after posting, so it may change before the posted UI
        // update has run.
        type =1;
    }
    /**
     * Mode of the last completed load: 1 registered list, 2 online, 3 search. Each error callback
     * leaves it unchanged.
     */
    public static int type = 1;
    /**
     * Two chained VK calls: friends.getOnline returns bare ids, and the nested users.get turns
     * them into named rows with photos.
     */
    public static void getOnline(){

        lAdapter.clear();
        lAdapter.notifyDataSetChanged();
        friendsFragment.setRefreshing(true);



        VKRequest request = new VKRequest("friends.getOnline");
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // Built as "id1,id2," with a trailing comma, e.g. online ids [5, 7] give "5,7,";
                // with nobody online or a parse failure it stays "" and users.get is still sent
                // with that value.
                String user_ids="";
                try {
                    String sResponse = response.json.toString();
                    JSONObject jObject = new JSONObject(sResponse);
                    JSONArray array = jObject.getJSONArray("response");
                    for (int i=0; i<array.length(); i++) {
                        user_ids = user_ids+array.get(i)+",";
                    }
                } catch (JSONException e) {
                    Log.e(e.getMessage(),e.toString());
                }
                // The second request starts only inside the first one's onComplete, so it never
                // runs after a friends.getOnline error.
                VKApi.users().get(VKParameters.from("user_ids",user_ids,"fields", "photo_100") ).executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        try {
                            String sResponse = response.json.toString();
                            JSONObject jObject = new JSONObject(sResponse);
                            JSONArray array = jObject.getJSONArray("response");
                            for (int i=0; i<array.length(); i++) {
                                JSONObject elem=array.getJSONObject(i);
                                String id = elem.getString("id");
                                String first_name = elem.getString("first_name");
                                String last_name = elem.getString("last_name");
                                String user_name = first_name+" "+last_name;

                                String photo_new = elem.getString("photo_100");
                                FriendsList friendsList = new FriendsList(id,user_name,photo_new);
                                lObjects.add(friendsList);
                            }
                        } catch (JSONException e) {
                            Log.e(e.getMessage(),e.toString());
                        }
                        // Reached after parsing even if it failed, so the spinner stops and type
                        // becomes 2 on any completed users.get answer.
                        loadingMore = false;
                        friendsFragment.setRefreshing(false);
                        lAdapter.notifyDataSetChanged();
                        type=2;
                    }
                    @Override
                    public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded,
                                           long bytesTotal) {
                        super.onProgress(progressType, bytesLoaded, bytesTotal);
                    }
                    @Override
                    public void onError(VKError error) {
                        loadingMore = false;
                        friendsFragment.setRefreshing(false);
                    }

                    @Override
                    public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {

                    }
                });

            }
            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded,
                                   long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
            }
            @Override
            public void onError(VKError error) {
                loadingMore = false;
                friendsFragment.setRefreshing(false);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {

            }
        });
    }
    /**
     * Replaces the rows with friends matching q, at most 100 per the count parameter, each with
     * photo_100.
     */
    public static void search(String q){
        lAdapter.clear();
        lAdapter.notifyDataSetChanged();
        friendsFragment.setRefreshing(true);
        VKRequest request = new VKRequest("friends.search",VKParameters.from("fields", "photo_100","q",q,"count","100"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    String sResponse = response.json.toString();
                    JSONObject jBase = new JSONObject(sResponse);

                    // Unlike friends.getOnline, friends.search answers with an object {count,
                    // items}; count is only logged.
                    JSONObject jObject = jBase.getJSONObject("response");

                    Log.e(TAG,jObject.toString());
                    Log.e(TAG, String.valueOf(jObject.getInt("count")));
                    JSONArray array = jObject.getJSONArray("items");
                    for (int i=0; i<array.length(); i++) {
                        JSONObject elem=array.getJSONObject(i);
                        String id = elem.getString("id");
                        String first_name = elem.getString("first_name");
                        String last_name = elem.getString("last_name");
                        String user_name = first_name+" "+last_name;

                        String photo_new = elem.getString("photo_100");
                        FriendsList friendsList = new FriendsList(id,user_name,photo_new);
                        lObjects.add(friendsList);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }
                // Runs after parsing, even a failed one, so type becomes 3 once any search answer
                // arrives.
                loadingMore=false;
                friendsFragment.setRefreshing(false);
                lAdapter.notifyDataSetChanged();
                type = 3;
            }
            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded,
                                   long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
            }
            @Override
            public void onError(VKError error) {
                loadingMore = false;
                friendsFragment.setRefreshing(false);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {

            }
        });
    }
}
