/*
 * Sends outgoing chat data to the chat server through RestClient. message posts a set_chat request
 * with sender and recipient addresses formed by prefixing "vk" to VK user ids, plus a fresh random
 * UUID as the message id. Upload posts a file tagged with the dialog address and the caller's
 * uuid. On failure it deletes the local message row for the given ChatMessage. All other outcomes
 * are only logged.
 */
package com.dalrovan.HcClient;

import com.dalrovan.Database.MessagesTable;
import com.dalrovan.UI.HC.ChatMessage;
import com.dalrovan.classes.Log;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vk.sdk.VKSdk;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.UUID;

import org.json.JSONObject;

public class Send {
    public static void message(String id,String text){
        RequestParams params = new RequestParams();
        params.put("request", "set_chat");
        // Dereferences VKSdk.getAccessToken(), so a VK token must exist when this runs.
        params.put("from", "vk"+ VKSdk.getAccessToken().userId+"@chat-server.example");
        params.put("to", "vk" +id+"@chat-server.example");
        // A new UUID on each call, so sending the same text twice gives two different ids.
        params.put("id", UUID.randomUUID().toString());
        params.put("text", text);
        RestClient.post(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("Send.message.onSuccess",response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("Send.message.onFailure",responseString);
            }
        });
    }
    /**
     * chatMessage is final because the anonymous failure handler below reads it.
     */
    public static void Upload(File file,String dialogId,final ChatMessage chatMessage,String uuid){
        RequestParams params = new RequestParams();
            params.put("action", "set");
        params.put("from", "vk" + VKSdk.getAccessToken().userId + "@chat-server.example");
        // Address and file id joined by ':', e.g. dialogId "42" and uuid "abc" give "vk42@…:abc".
        params.put("jid_fileId", "vk" +dialogId+"@chat-server.example:"+uuid);
        try {
            // If the file is missing, the exception is only printed and the post still goes out
            // without a file part.
            params.put("file",file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        RestClient.post("https://chat-server.example/dalroVan/file.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("Send.message.onSuccess", response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("Send.message.onFailure", responseString);
                // Removes the row keyed by chatMessage.getId() from MessagesTable when the server
                // rejects or cannot be reached.
                MessagesTable.Delete(chatMessage.getId());
            }
        });
    }
}
