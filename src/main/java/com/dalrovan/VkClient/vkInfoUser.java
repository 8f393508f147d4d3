/*
 * Loads a VK user's full name, location and 100-pixel photo with one users.get call and writes
 * them into three views held in static fields. It also sets up a ban/unban toggle button from that
 * user's blacklisted_by_me flag. The views must be registered with set before request is called,
 * because the single shared listener writes into whichever views are stored when a response
 * arrives. The button method keeps its state in its own closure, apart from those static fields.
 */
package com.dalrovan.VkClient;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;
import com.dalrovan.R;
import com.dalrovan.UI.VK.ListView.ImageLoaderRoundedCorners;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Log;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class vkInfoUser {

    /**
     * These static views are shared by every request, so only one user's details can be shown at a
     * time.
     */
    static TextView nameView;
    static TextView cityView;
    static ImageView avaView;

    /**
     * Must run before request; calling it again while a request is pending sends that response to
     * the new views.
     */
    public static void set(ImageView ava, TextView name, TextView city) {
        avaView  = ava;
        nameView = name;
        cityView = city;
    }

    public static void request(String id) {
        // The fields list asks VK for city, country and photo_100, which the listener reads back
        // by those keys.
        VKRequest request = new VKRequest("users.get", VKParameters.from("user_ids", id, "fields", "first_name,last_name,city,country,photo_100"));
        request.executeWithListener(requestListener);
    }

    /**
     * One listener instance serves every call to request.
     */
    static VKRequest.VKRequestListener requestListener = new VKRequest.VKRequestListener() {
        @Override
        public void onComplete(VKResponse response) {

            String sResponse = response.json.toString();

            try {

                JSONObject object       = new JSONObject(sResponse);
                JSONArray items         = object.getJSONArray("response");
                // Defaults used when the response array is empty.
                String name     = "";
                String city     = "";
                String photo100 = "";

                // If several users come back, each pass overwrites the previous values, so only
                // the last user is displayed.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    name    = item.getString("first_name") + " " + item.getString("last_name");

                    JSONObject jsonCity = null;
                    JSONObject jsonCountry = null;
                    if (item.has("city")) {
                        jsonCity    = item.getJSONObject("city");
                        city        = jsonCity.getString("title");
                    }
                    // Country overwrites a city-only value, so a user with just a country shows
                    // the country title.
                    if (item.has("country")) {
                        jsonCountry = item.getJSONObject("country");
                        city        = jsonCountry.getString("title");
                    }
                    // With both present the text becomes country first, then city; for example
                    // country France and city Paris give "France, Paris".
                    if ((item.has("country")) && (item.has("city"))) {
                        city    = jsonCountry.getString("title") + ", " + jsonCity.getString("title");
                    }

                    // getString throws when photo_100 is absent, which skips the setText calls
                    // below and leaves the views unchanged.
                    photo100    = item.getString("photo_100");
                }

                nameView.setText(name);
                cityView.setText(city);

                // A new loader is built for each response from the activity current at that
                // moment; R.drawable.none is passed to DisplayImage alongside the URL and view.
                ImageLoaderRoundedCorners imageLoader = new ImageLoaderRoundedCorners(App.getCurrentActivity());
                imageLoader.DisplayImage(photo100, avaView, R.drawable.none);

            } catch (JSONException e) {
                // A malformed response is only logged; views keep whatever they showed before.
                Log.e(e.getMessage(), e.toString());
            }
        }

        @Override
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            super.attemptFailed(request, attemptNumber, totalAttempts);
        }

        @Override
        public void onError(VKError error) {
            // Request errors are only logged, so the views keep their previous contents.
            Log.e("Error", error.toString());
        }

        @Override
        public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
            super.onProgress(progressType, bytesLoaded, bytesTotal);
        }
    };


    public static void setButtonBanUser(final ButtonFlat button, final String user_id) {
        // This button's own state, not one static value shared by the buttons of every user.
        final int[] blacklisted = {0};
        VKRequest request = new VKRequest("users.get", VKParameters.from("user_ids", user_id, "fields", "blacklisted_by_me"));

        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    String sResponse = response.json.toString();
                    JSONObject object   = new JSONObject(sResponse);
                    JSONArray items     = object.getJSONArray("response");

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        // Only 0 and 1 change the label below; any other number leaves the text as
                        // it was, but a click then takes the ban branch.
                        blacklisted[0] = Integer.parseInt(item.getString("blacklisted_by_me"));
                    }
                } catch (JSONException e) {
                    Log.e(e.getMessage(), e.toString());
                }

                // If parsing failed, blacklisted stays 0 and the button offers ban.
                if(blacklisted[0] == 0) {
                    button.setText(App.appContext.getResources().getString(R.string.ban));
                }
                if(blacklisted[0] == 1) {
                    button.setText(App.appContext.getResources().getString(R.string.unban));
                }

                // The click handler is attached only once the response arrives, so the toggle
                // cannot be used before the state is known.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
//                      change text
                        if(blacklisted[0] == 1) {
                            // Label and flag flip at once, without waiting for any reply from
                            // vkAccount, so each click alternates between unban and ban.
                            button.setText(App.appContext.getResources().getString(R.string.ban));
                            // unban
                            vkAccount.unbanUser(user_id);
                            blacklisted[0] = 0;
                        } else {
                            button.setText(App.appContext.getResources().getString(R.string.unban));
                            // ban
                            vkAccount.banUser(user_id);
                            blacklisted[0] = 1;
                        }
                    }
                });
            }

            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
            }

            @Override
            public void onError(VKError error) {
                Log.e("Error", error.toString());
            }

            // Failed attempts are ignored here, unlike the profile listener, which passes them to
            // the superclass.
            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {

            }
        });
    }

}
