/*
 * Loads one dialog's history from VK in pages of 20 into the list and ListView passed to set: the
 * newest page first, then older pages put at the top on request. request sends messages.getHistory
 * by user_id or chat_id. The shared listener parses the items into tempChatHistory, may mark the
 * dialog read on the first page, and looks up group senders' names before inserting the batch.
 * offset grows only after a page has been inserted, and loadingMore blocks a second request while
 * one is pending. All state is static, so one dialog is served at a time.
 */
package com.dalrovan.VkClient;

import android.widget.ListView;

import com.dalrovan.UI.VK.ChatAdapter;
import com.dalrovan.UI.VK.ChatMessage;
import com.dalrovan.UI.VK.ListView.ChatList;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Log;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class vkHistoryMessages {
   public static final String TAG = "Tag";
   public static String dialogId;
   /**
    * 1 is a one-to-one dialog and 2 a group chat; with any other value request sends nothing.
    */
   public static int type;
   // Read by ChatActivity's photo threads to learn that the first page is in.
   public static volatile int offset = 0;
   public static final int REQUEST_MESSAGES_COUNT = 20;

   /**
    * Must run before the first request. Resetting offset to 0 makes the next request fetch the
    * newest page and keeps loadingMore() idle until that page is in.
    */
   public static void set(ChatAdapter adapter, ArrayList<ChatMessage> chatHistory, ListView messagesContainer, String dialogId, int type){
      vkHistoryMessages.adapter = adapter;
      vkHistoryMessages.chatHistory = chatHistory;
      vkHistoryMessages.messagesContainer = messagesContainer;
      vkHistoryMessages.dialogId = dialogId;
      vkHistoryMessages.type = type;
      vkHistoryMessages.offset = 0;
   }

   /**
    * Does nothing before the first page has arrived or while a page is pending. For example, after
    * two pages offset is 40, and the next request asks for the 20 messages starting 40 back from
    * the newest.
    */
   public static void loadingMore(){
      if(!loadingMore && offset > 0) {
        loadingMore = true;
        request(offset);
      }
   }

   static boolean loadingMore = false;
   /**
    * Replaces tempChatHistory with a new list. The dialog id is sent as user_id for type 1 and as
    * chat_id for type 2.
    */
   public static void request(int offset){
      tempChatHistory = new ArrayList<ChatMessage>();
      if (type == 1){
        VKRequest request = new VKRequest("messages.getHistory", VKParameters.from("count", REQUEST_MESSAGES_COUNT, "offset", offset, "user_id", dialogId));
        request.executeWithListener(requestListener);
      }
      if (type == 2){
        VKRequest request = new VKRequest("messages.getHistory", VKParameters.from("count", REQUEST_MESSAGES_COUNT, "offset", offset, "chat_id", dialogId));
        request.executeWithListener(requestListener);
      }
   }

   static VKRequest.VKRequestListener requestListener = new VKRequest.VKRequestListener(){
     @Override
     public void onComplete(VKResponse response) {
       Log.e(TAG,"onComplete response");
       // A late answer for a dialog closed since then is dropped, not put into the new one.
       if (!dialogId.equals(String.valueOf(response.request.getMethodParameters().get(type == 1 ? "user_id" : "chat_id")))) return;
       // Captured so the nested users.get callback can tell whether another dialog was opened
       // meanwhile.
       final String forDialog = dialogId;
       tempChatHistory.clear();
       try{
         String sResponse = response.json.toString();
         JSONObject o = new JSONObject(sResponse);
         JSONObject jObject  = o.getJSONObject("response");
         jObject.getInt("count");
         JSONArray array = jObject.getJSONArray("items");
         for(int i=0; i<array.length(); i++) {
           JSONObject item = array.getJSONObject(i);
           int id = Integer.parseInt(item.getString("id"));
           boolean setme = false;
           if (item.getString("out").equals("1")) setme = true;
           String mess = item.getString("body");
           String date = item.getString("date");
           String read_state = item.getString("read_state");
           String urlImage = null;
           if (item.has("attachments")){
              JSONArray attachments = item.getJSONArray("attachments");
              for(int a=0; a<attachments.length(); a++) {
                JSONObject a_item = attachments.getJSONObject(a);
                if (a_item.getString("type").equals("photo")){
                  JSONObject photo = a_item.getJSONObject("photo");
                  // The preferred size is 604, then 130, then 807; with several photos, the last
                  // photo's URL is kept.
                  if (photo.has("photo_604")){
                    urlImage = photo.getString("photo_604");
                  } else  if (photo.has("photo_130")){
                    urlImage = photo.getString("photo_130");
                  } else if (photo.has("photo_807")){
                    urlImage = photo.getString("photo_807");
                  }
                }
              }
           }
           ChatMessage msg = new ChatMessage();
           msg.setId(id);
           msg.setMe(setme);
           msg.setMessage(mess);
           msg.setDate(date);
           msg.setUrlImage(urlImage);
           if (setme){
             if (read_state.equals("0")){
               msg.setIsSend(1);
             } else {
               msg.setIsSend(2);
             }
           } else {
             msg.setIsSend(3);
           }
           // For group chats the sender's from_id is kept in the user name slot until users.get
           // resolves it.
           if (type == 2 && !setme){
             String from_id = item.getString("from_id");
             msg.setUserName(from_id);
           }
           // Items with neither text nor a photo are left out, for example an empty body with no
           // photo attachment.
           if ((!mess.isEmpty()) || urlImage != null){
             tempChatHistory.add(msg);
           }
         }
       }catch(JSONException e){
         Log.e(e.getMessage(), e.toString());
       }
       // On the first page only, and only when the mark_message_read setting is 2, the dialog's
       // New flag is cleared and the reply's first item is marked read.
       if (offset == 0){
         if (App.getIntSettings("mark_message_read") == 2){
           if(App.chatList != null){
             int index = getIndex(App.currentChatID);
             if (index > -1) {
               if(App.chatListAdapter != null) {
                 App.chatList.get(index).New = false;
                 App.chatListAdapter.notifyDataSetChanged();
               }
             }
           }
           if (tempChatHistory.size() > 0)
             setMarkAsRead(tempChatHistory.get(0).getId()+"");
         }
       }
       // getIdUsers gives "" for type 1 and ",id,id…" for group chats. The lookup is sent either
       // way, and nothing is inserted until it answers.
       VKRequest request = VKApi.users().get(VKParameters.from("user_ids", getIdUsers(), "fields", "photo_100"));
       request.executeWithListener(new VKRequest.VKRequestListener() {
         @Override
         public void onComplete(VKResponse response) {
           // The same for a dialog closed while its senders were looked up.
           if (!dialogId.equals(forDialog)) return;
           try{
             String sResponse = response.json.toString();
             JSONObject o = new JSONObject(sResponse);
             JSONArray array  = o.getJSONArray("response");
             for(int i=0; i<array.length(); i++) {
               JSONObject item = array.getJSONObject(i);
               // Keys are "<id>_name" and "<id>_photo_50". The map is never cleared here, so
               // entries build up across pages and dialogs.
               users_update.put(item.getString("id")+"_name", item.getString("first_name")+" "+item.getString("last_name"));
               users_update.put(item.getString("id")+"_photo_50", item.getString("photo_100"));
             }
           }catch(JSONException e){
             Log.e(e.getMessage(),e.toString());
           }
           for(int i=0; i<tempChatHistory.size(); i++) {
             ChatMessage chatMessage = tempChatHistory.get(i);
             if (chatMessage.getUserName() != null)
               chatMessage.setUserName(users_update.get(chatMessage.getUserName()+"_name"));
             tempChatHistory.set(i,chatMessage);
           }
           if (tempChatHistory.size() > 0){
             // The reversed batch goes to the top of the history. The first page scrolls to the
             // last row, while later pages select the last inserted row so the messages already
             // shown stay in view.
             Collections.reverse(tempChatHistory);
             chatHistory.addAll(0,tempChatHistory);
             adapter.notifyDataSetChanged();
             messagesContainer.clearFocus();
             messagesContainer.requestFocusFromTouch();
             if (offset == 0) messagesContainer.setSelection(chatHistory.size() -1);
             if (offset > 0) messagesContainer.setSelection(tempChatHistory.size() -1);
           }
           // offset grows by 20 even when fewer items were kept or the page was empty, because it
           // counts requested messages, not shown ones.
           loadingMore = false;
           offset += REQUEST_MESSAGES_COUNT;
         }
         @Override public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {}
         @Override
         public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
           super.onProgress(progressType, bytesLoaded, bytesTotal);
         }
         // A failed name lookup only releases loadingMore; this page is dropped and offset stays
         // the same.
         @Override public void onError(VKError e){loadingMore = false;}
       });

     }
     @Override public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {super.onProgress(progressType, bytesLoaded, bytesTotal);}
     @Override public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {super.attemptFailed(request, attemptNumber, totalAttempts);}
     @Override
     public void onError(VKError e){Log.e("Error", e.toString());loadingMore = false;}
   };

   static ArrayList <ChatMessage> tempChatHistory;
   /**
    * Returns each stored sender id with a leading comma, repeats included, for example ",42,42,7"
    * for three messages.
    */
   public static String getIdUsers(){
     String ret = "";
     if (type != 1){
       for(int i=0; i<tempChatHistory.size(); i++) {
         ChatMessage chatMessage = tempChatHistory.get(i);
         if (chatMessage.getUserName() != null)
         ret += ","+chatMessage.getUserName();
       }
     }
     return ret;
   }
   static ChatAdapter adapter;
   static ArrayList<ChatMessage> chatHistory;
   static ListView messagesContainer;
   static Map<String, String> users_update = new HashMap<String, String>();

   /**
    * Sends the same id as both message_ids and start_message_id, and the reply is only logged.
    */
   public static void setMarkAsRead(String start_message_id){
     VKRequest request = new VKRequest("messages.markAsRead", VKParameters.from("message_ids", start_message_id,"start_message_id",start_message_id));
     request.executeWithListener(new VKRequest.VKRequestListener() {
       @Override
       public void onComplete(VKResponse response) {
         Log.e("response",response.json.toString());
       }
       @Override public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {}
       @Override
       public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
         super.onProgress(progressType, bytesLoaded, bytesTotal);
       }
       @Override public void onError(VKError e){Log.e("error", e.toString());}
     });
   }

   /**
    * Linear search of App.chatList by dialog id, returning -1 when absent. App.chatList must not
    * be null.
    */
   public static int getIndex(String id){
      for(int i=0; i < App.chatList.size(); i++) {
         ChatList chatList = App.chatList.get(i);
         if (id.equals(chatList.id)){
            return i;
         }
      }
      return -1;
   }
}
