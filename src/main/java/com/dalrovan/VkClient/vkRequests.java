/*
 * Sends small VK API calls and acts on their replies through SDK listeners: marking the user
 * online, showing the online status in a TextView, joining the group, posting a picture to the
 * wall and building a push notification for a message. Each method builds one VKRequest and
 * returns at once, and the work on the reply happens in onComplete. Two flows chain a second
 * request inside the first reply: the wall post waits for the photo upload, and a one-to-one
 * notification waits for users.get after messages.getById. Failures and unreadable replies end in
 * a log line, with no UI change.
 */
package com.dalrovan.VkClient;

import android.widget.TextView;
import android.widget.Toast;

import com.dalrovan.GCM.GCM;
import com.dalrovan.R;
import com.dalrovan.UI.VK.ListView.ChatList;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Log;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small VK requests used by the settings, the chat screen and pushes. Errors are only logged.
 */
public class vkRequests {
    /**
     * The app's VK group.
     */
    static final String GROUP_ID = "1";

    /**
     * Calls account.setOnline for the signed-in token with no parameters; the reply is only
     * logged.
     */
    public static void setOnline() {
        VKRequest request = new VKRequest("account.setOnline");
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                Log.e("setOnline", response.json.toString());
            }
            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
            }
            @Override
            public void onError(VKError error) {
                Log.e("Error", error.toString());
            }
            // Left empty, so a failed attempt shows nothing; only the final onError is logged.
            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            }
        });
    }

    /**
     * Shows the signed-in user's VK status: your_status_vk when online, else your_status_vk0.
     */
    public static void setTextViewOnline(final TextView tv) {
        // Asks users.get for the signed-in user id with only the online field;
        // VKSdk.getAccessToken() must be non-null here, so this runs after sign-in.
        VKRequest request = VKApi.users().get(VKParameters.from("user_ids", VKSdk.getAccessToken().userId, "fields", "online"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    // The reply holds an array with one user object for the one id asked.
                    JSONArray array = response.json.getJSONArray("response");
                    JSONObject item = array.getJSONObject(0);
                    // getString turns a numeric online of 1 into "1", so 1 picks the online text
                    // and 0 or any other value picks the offline one; a missing field throws and
                    // leaves the text as it was.
                    if (item.getString("online").equals("1")) {
                        tv.setText(App.appContext.getResources().getString(R.string.your_status_vk));
                    } else {
                        tv.setText(App.appContext.getResources().getString(R.string.your_status_vk0));
                    }
                } catch (JSONException e) {
                    Log.e("setTextViewOnline", e.toString());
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

    /**
     * Joins the group GROUP_ID with groups.join and shows the group_joined toast on success;
     * nothing visible happens on error.
     */
    public static void joinGroupDalroVan() {
        VKRequest request = new VKRequest("groups.join", VKParameters.from("group_id", GROUP_ID));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                Log.e("joinGroup", response.json.toString());
                App.showToast(App.appContext.getResources().getString(R.string.group_joined), Toast.LENGTH_SHORT);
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
     * Uploads the image to the signed-in user's wall, then posts it with the invite text.
     */
    public static void publicOnWall(File image) {
        // The token keeps the user id as a string; it is parsed because the upload request takes
        // the owner as a long.
        long userId = Long.parseLong(VKSdk.getAccessToken().userId);
        // This first request only uploads and saves the photo; the wall post is made in its reply.
        VKRequest request = VKApi.uploadWallPhotoRequest(image, userId, 0);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    // The saved photo is the first element of the reply array; its owner_id and id
                    // name it for the attachment.
                    JSONObject photo = response.json.getJSONArray("response").getJSONObject(0);
                    // The attachment form is photo<owner>_<id>: owner 5 and id 7 give "photo5_7".
                    String attach = "photo" + photo.getString("owner_id") + "_" + photo.getString("id");
                    VKRequest post = new VKRequest("wall.post", VKParameters.from(
                            "attachments", attach,
                            "message", App.appContext.getResources().getString(R.string.invite_message)
                    ));
                    // Only onComplete and onError are handled for the post; the wall_published
                    // toast shows only after both requests succeed.
                    post.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            Log.e("wall.post", response.json.toString());
                            App.showToast(App.appContext.getResources().getString(R.string.wall_published), Toast.LENGTH_SHORT);
                        }
                        @Override
                        public void onError(VKError error) {
                            Log.e("Error", error.toString());
                        }
                    });
                } catch (JSONException e) {
                    Log.e("publicOnWall", e.toString());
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

    /**
     * Looks up a pushed message and shows a notification for its dialog: a group chat (type 2)
     * named by its title, or a user (type 1) with name and photo from users.get.
     */
    public static void getForNotify(final String msgId, final String text) {
        // messages.getById with the pushed id; the reply is an object whose items array holds the
        // message.
        VKRequest request = new VKRequest("messages.getById", VKParameters.from("message_ids", msgId));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONObject jObject = response.json.getJSONObject("response");
                    // Only the first item is read, as one id was asked for.
                    final JSONObject mess = jObject.getJSONArray("items").getJSONObject(0);
                    final String user_id = mess.getString("user_id");
                    final String date = mess.getString("date");
                    final String body = mess.getString("body");
                    // A chat_id marks a group chat: its ChatList gets the chat id, the title as
                    // name, no image and type 2, and the notification goes out at once; the return
                    // skips the user lookup below.
                    if (mess.has("chat_id")) {
                        ChatList chatList = new ChatList(mess.getString("chat_id"), user_id, mess.getString("title"), date, body, null, 2);
                        GCM.createNotify(msgId, text, chatList, 1);
                        return;
                    }
                    // A one-to-one message needs a second request for the sender's name and
                    // photo_100, so the notification waits for it; if that request fails, no
                    // notification is shown.
                    VKRequest userRequest = VKApi.users().get(VKParameters.from("user_ids", user_id, "fields", "photo_100"));
                    userRequest.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            try {
                                JSONObject item = response.json.getJSONArray("response").getJSONObject(0);
                                String name = item.getString("first_name") + " " + item.getString("last_name");
                                // The sender id serves as both the dialog id and the user id, with
                                // type 1; the name is first and last name joined by one space.
                                ChatList chatList = new ChatList(user_id, user_id, name, date, body, item.getString("photo_100"), 1);
                                GCM.createNotify(msgId, text, chatList, 1);
                            } catch (JSONException e) {
                                Log.e("getForNotify", e.toString());
                            }
                        }
                        @Override
                        public void onError(VKError error) {
                            Log.e("Error", error.toString());
                        }
                    });
                } catch (JSONException e) {
                    Log.e("getForNotify", e.toString());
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
