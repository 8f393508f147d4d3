/*
 * Uploads a photo to VK as a message attachment and sends text or photo messages to a user or
 * group chat, then marks the sent row in an on-screen chat list. Upload's completion callback
 * stores the uploaded photo's id and owner in static fields and calls Send, which reads them,
 * attaches the photo and clears the id. A pending attachment therefore goes out with the next
 * Send. SetAdapter must be called first for Send to update the list; without it Send still posts,
 * but its callback does nothing.
 */
package com.dalrovan.VkClient;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalrovan.HcClient.Stat;
import com.dalrovan.R;
import com.dalrovan.UI.VK.ChatAdapter;
import com.dalrovan.UI.VK.ChatMessage;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Image;
import com.dalrovan.classes.Log;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class vkSendMessage {

    /**
     * Set by Upload's callback from the upload response; attachment_id being non-null is what
     * makes Send attach a photo.
     */
    static String attachment_url_604 = null;
    static String attachment_id = null;
    static String attachment_owner_id;

    static ListView messagesContainer;
    /**
     * Row index of the newest message when Send was last called; Send's callback reads it back to
     * find that row on screen.
     */
    static int position;
    static ChatAdapter adapter;
    static ArrayList<ChatMessage> chatHistory;

    public static void Upload(File filePic, final int type, final String dialogId, final ChatMessage chatMessage) {
        Log.e("Start Upload", "Start Upload");
        Bitmap image = Image.getOriginalBitmap(filePic.getPath());
        // Encodes the bitmap as JPEG at quality 0.8 for VK's message-photo upload.
        final VKRequest requestUploadAttachment = VKApi.uploadMessagesPhotoRequest(new VKUploadImage(image, VKImageParameters.jpgImage(0.8f)));
        requestUploadAttachment.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                Log.e("Response", response.json.toString());
                JSONObject json = response.json;
                try {
                    JSONArray arr = json.getJSONArray("response");
                    // Each photo in the response array triggers its own Send with empty text, so
                    // each goes out as a separate message carrying only that photo.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject responce = arr.getJSONObject(i);
                        attachment_url_604 = responce.getString("photo_604");
                        attachment_id = responce.getString("id");
                        attachment_owner_id=responce.getString("owner_id");
                        Log.e("attachment_id", attachment_id);
                        vkSendMessage.Send(type, dialogId, "",chatMessage);
                        Stat.request("send_photo_unlock");

                    }
                } catch (JSONException e) {

                    Log.e("Response", e.toString());
                }
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                super.attemptFailed(request, attemptNumber, totalAttempts);

            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                Log.e("Response", error.toString());
            }

            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long loaded, long total) {
                super.onProgress(progressType, loaded, total);
            }
        });
    }

    /**
     * Keeps the chat list, its adapter and its backing history so Send's callback can reach the
     * row and the message it must update.
     */
    public static void SetAdapter(ChatAdapter adapter, ArrayList<ChatMessage> chatHistory, ListView messagesContainer) {
        vkSendMessage.messagesContainer = messagesContainer;
        vkSendMessage.adapter = adapter;
        vkSendMessage.chatHistory = chatHistory;

    }
    public static void Send(int type, String dialogId, final String text_message, final ChatMessage chatMessage) {

        Stat.request("send_text_unlock");
        if (adapter != null) {
            // The last row is the message just added for this send; for example, 15 rows give
            // position 14.
            position = adapter.getCount() - 1;
        }

        VKRequest request = null;
        // Type 1 addresses a single user by user_id and type 2 a group chat by chat_id; dialogId
        // is passed as the matching id.
        if (type == 1) {
            request = new VKRequest("messages.send", VKParameters.from("user_id", dialogId, "message", text_message));
        }
        if (type == 2) {
            request = new VKRequest("messages.send", VKParameters.from("chat_id", dialogId, "message", text_message));
        }

        if (attachment_id != null) {
            // VK's attachment form is photo<owner>_<id>, so owner 42 and id 7 give "photo42_7".
            // The id is cleared right after, so the photo is not attached to later messages.
            String attach = "photo" + attachment_owner_id + "_" + attachment_id;
            request.addExtraParameters(VKParameters.from("attachment", attach));
            attachment_id = null;
        }
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                if (adapter != null) {
                    int first = messagesContainer.getFirstVisiblePosition();
                    // Converts the adapter position to a child index among the visible rows: with
                    // first visible 10, one header and position 14, delta is 9 and the child is 5.
                    int delta = first - messagesContainer.getHeaderViewsCount();
                    int wanted_position = position - delta;
                    // Only a row on screen is changed here; the message below is marked either way.
                    if (wanted_position >= 0 && wanted_position < messagesContainer.getChildCount()) {
                        View v = messagesContainer.getChildAt(position - delta);
                        ImageView send = (ImageView) v.findViewById(R.id.send);
                        send.setImageResource(R.drawable.send);
                        send.setVisibility(View.VISIBLE);
                    }
                    try {
                        // messages.send answers with the new message's id under "response". That
                        // id becomes the ChatMessage's id, and the message is flagged as sent (1).
                        JSONObject json = new JSONObject(response.json.toString());
                        String id = json.getString("response");

                        if (chatMessage != null) {
                            chatMessage.setId(Long.parseLong(id));
                            chatMessage.setIsSend(1);

                            // The VK callback may not run on the UI thread, so the adapter refresh
                            // is posted to it.
                            App.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                super.attemptFailed(request, attemptNumber, totalAttempts);
            }

            @Override
            public void onError(VKError error) {
                Log.e("Error", error.toString());
            }

            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long loaded, long total) {
                super.onProgress(progressType, loaded, total);
            }
        });
    }
}
