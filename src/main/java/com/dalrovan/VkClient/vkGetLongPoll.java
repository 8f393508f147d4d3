/*
 * Keeps VK messages flowing into the app's shared lists by polling. getLongPollServer stores key,
 * server, ts and pts in static fields. getLongPollHistory then asks messages.getLongPollHistory
 * for everything after pts and merges the reply into App.chatList (the dialog list) and
 * App.chatHistory (the open chat). A successful round stores new_pts and schedules the next round,
 * 5.5 s later when started with isList true and 2.5 s otherwise, unless stopLongPollHistory is set
 * or neither App list exists. A failed round refreshes the server data and retries after 5 s.
 * startGetLongPollHistory and stopGetLongPollHistory share the two flags, and
 * vkHistoryMessages.offset tells whether the open chat's first page is loaded.
 */
package com.dalrovan.VkClient;

import android.os.Handler;

import com.dalrovan.R;
import com.dalrovan.UI.VK.ChatMessage;
import com.dalrovan.UI.VK.ListView.ChatList;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Log;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class vkGetLongPoll {
   public static final String TAG = "VKRequests";
   public static String key = null;
   public static String server = null;
   /**
    * ts is sent unchanged with every history request, while pts is the cursor that each successful
    * reply replaces with new_pts.
    */
   public static String ts = null;
   public static String pts = null;
   /**
    * The success path reads this only after a reply has been handled, so setting it lets the
    * current round finish and prevents only the next one.
    */
   public static boolean stopLongPollHistory = true;
   /**
    * Keeps startGetLongPollHistory from starting a second chain; it is cleared only when a
    * successful round ends the chain.
    */
   public static boolean isActiveLongPollHistory = false;

   public static Thread thread;
   /**
    * Chooses the pause between rounds: 5500 ms when true, 2500 ms otherwise. It is set only when a
    * new chain starts.
    */
   private static boolean isList = true;

   /**
    * Sends the request only when logged in. The reply arrives asynchronously, so the fields are
    * still unchanged when this returns, and an error reply leaves the old values in place.
    */
   public static void getLongPollServer(){
       if (VKSdk.isLoggedIn()){
         VKRequest request = new VKRequest("messages.getLongPollServer", VKParameters.from("need_pts","1"));
         request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
               try {
                  JSONObject o = new JSONObject(response.json.toString());
                  JSONObject jObject = o.getJSONObject("response");
                  key = jObject.getString("key");
                  server = jObject.getString("server");
                  ts = jObject.getString("ts");
                  // need_pts=1 is what asks for pts. If it were absent, getString would throw here
                  // after key, server and ts had already been replaced.
                  pts = jObject.getString("pts");
               } catch (JSONException e) {
                  e.printStackTrace();
               }
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts){}

            @Override
            public void onError(VKError error) {}

            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal){
               super.onProgress(progressType,bytesLoaded,bytesTotal);
            }
         });
       }
   }

   /**
    * Sets the flag before touching the thread so that a round already running does not schedule
    * another. Any exception from stopping the thread is only logged.
    */
   public static void stopGetLongPollHistory(){
     Log.e("stopGetLongPollHistory","stopGetLongPollHistory");
      stopLongPollHistory = true;
      try{
         if (thread != null && thread.isAlive())
         {
            thread.stop();
         }
      }catch (Exception e){Log.e("stopGetLongPoll",e.toString());}
   }

   /**
    * Clears the stop flag on every call, even when a chain is active, so a chain that was about to
    * end keeps going. isList is taken only when a new chain starts.
    */
   public static void startGetLongPollHistory(boolean isList){
      stopLongPollHistory = false;
      if (!isActiveLongPollHistory){
         isActiveLongPollHistory = true;
         Log.e("startGetLongPollHistory","startGetLongPollHistory");
         vkGetLongPoll.isList = isList;
         getLongPollHistory();
      }
   }

   /**
    * Runs one round. A new thread sends the request with the current ts and pts, and the listener
    * parses, merges and schedules the next round. Each call replaces the thread field.
    */
   public static void getLongPollHistory(){
      thread = new Thread(new Runnable(){
         @Override
         public void run() {
            Log.e("getLongPollHistory","start");
            try{
               Log.e("ts",ts);
               Log.e("pts",pts);
            } catch (Exception e){}
            VKRequest request = new VKRequest("messages.getLongPollHistory", VKParameters.from("ts",ts,"pts",pts,
              "fields","photo_100,online", "events_limit", "1000", "msgs_limit", "200"));
            request.executeWithListener(new VKRequest.VKRequestListener(){
               @Override
               public void onComplete(VKResponse response) {
                  try {
                    // Both lists are filled during parsing and merged into App only after the
                    // whole reply has been read.
                    ArrayList <ChatMessage> listChatMessage = new ArrayList <ChatMessage>();
                    ArrayList <ChatList> chatList = new ArrayList <ChatList>();
                     JSONObject o = new JSONObject(response.json.toString());

                     JSONObject jObject = o.getJSONObject("response");
                     // new_pts is stored before anything else is parsed, so even if parsing fails
                     // later the cursor has already moved past this batch.
                     pts = jObject.getString("new_pts");
                     JSONArray history = jObject.getJSONArray("history");
                     for(int i=0; i<history.length(); i++) {
                       JSONArray event = history.getJSONArray(i);
                       // The event code is turned into text, so a numeric 3 and the string "3"
                       // both match.
                       String code = event.get(0)+"";
                       // event 3: flags of a message were reset, i.e. our message was read
                       if (code.equals("3")){
                         if (App.chatHistory!=null){
                           // event[1] holds the message id. getIndexMessage compares it with each
                           // message id as text and returns -1 when it is not shown.
                           int index = vkGetLongPoll.getIndexMessage(event.get(1)+"");
                           if (index > -1) {
                             // Only the user's own messages change, and they get isSend 2, the
                             // same value used below for read outgoing messages.
                             if (App.chatHistory.get(index).getIsme()) {
                               App.chatHistory.get(index).setIsSend(2);
                               if (App.chatAdapter != null)
                                 App.chatAdapter.notifyDataSetChanged();
                             }
                           }
                         }
                       }
                     }
                     JSONObject messages = jObject.getJSONObject("messages");
                     JSONArray items = messages.getJSONArray("items");
                     for(int i=0; i<items.length(); i++) {
                       JSONObject item = items.getJSONObject(i);
                       String type, dialog_id;
                       // A message with chat_id is a group chat, type 2, keyed by chat_id;
                       // otherwise it is type 1, keyed by user_id. For example, {chat_id:7,
                       // user_id:42} gives dialog_id "7" and type 2.
                       if (item.has("chat_id")){
                        type = "2";
                        dialog_id = item.getString("chat_id");
                       } else {
                         type = "1";
                         dialog_id = item.getString("user_id");
                       }
                       if (App.chatList != null){
                         String date = item.getString("date");
                         String body = item.getString("body");
                         // A failure while reading attachments is only logged, and the body built
                         // up to that point is kept.
                         try{
                            if (item.has("attachments")){
                               JSONArray attachments = item.getJSONArray("attachments");
                               for(int a=0; a<attachments.length(); a++) {
                                 JSONObject a_item = attachments.getJSONObject(a);
                                 if (a_item.getString("type").equals("photo")){
                                   // Each photo adds the localized photo label on a new line. Body
                                   // "hi" with two photos becomes "hi\n<label>\n<label>", and an
                                   // empty body with one photo becomes just the label.
                                   if (body.isEmpty()) {
                                     body = App.appContext.getString(R.string.photo);
                                   } else {
                                     body = body + "\n" + App.appContext.getString(R.string.photo);
                                   }
                                 }
                               }
                            }
                         }catch (Exception e){
                            Log.e("daaa",e.getMessage());
                         }
                         // getString requires user_id and title on every item; if either is
                         // absent, a JSONException sends the whole round to onError.
                         ChatList newChatList = new ChatList(dialog_id, item.getString("user_id"), item.getString("title"), date, body, null, Integer.parseInt(type));

                         // out "0" is an incoming message, which marks the dialog as new; out "1"
                         // was sent by the user.
                         if (item.getString("out").equals("0")) {
                           newChatList.New = true;
                         } else {
                           newChatList.New = false;
                         }
                         chatList.add(newChatList);
                       }

                       // Only messages of the dialog currently open become chat bubbles.
                       if (dialog_id.equals(App.currentChatID)) {
                         long id = Long.parseLong(item.getString("id"));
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
                               // The preferred size is 604, then 130, then 807; with several
                               // photos, the URL of the last photo wins.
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
                         // isSend codes: 1 is sent but unread, 2 is read by the other side, 3 is
                         // received from someone else.
                         if (setme){
                           if (read_state.equals("0")){
                             msg.setIsSend(1);
                           } else {
                             msg.setIsSend(2);
                           }
                         } else {
                           msg.setIsSend(3);
                         }
                         // In a group chat the sender's id is kept in the user name slot until the
                         // profiles loop below replaces it with a full name.
                         if (type.equals("2") && !setme){
                           String from_id = item.getString("user_id");
                           msg.setUserName(from_id);
                         }
                         // While the history is empty a message is appended only once the first
                         // page is in, as it would come again with that page. A message whose id
                         // equals the last shown id counts as a duplicate.
                         if (App.chatHistory.size() > 0){
                            // Only the last shown message is compared. With a last id of 105, an
                            // incoming 105 is skipped and 106 is added.
                            if (App.chatHistory.get(App.chatHistory.size()-1).getId() != msg.getId())
                              listChatMessage.add(msg);
                            try{
                              // If the last or second-to-last shown message has id 0, the user's
                              // own message is taken back out. With a one-item history, index
                              // size-2 throws, and the empty catch absorbs it.
                              if (App.chatHistory.get(App.chatHistory.size()-1).getId() == 0 && setme){
                                listChatMessage.remove(msg);
                              }
                              if (App.chatHistory.get(App.chatHistory.size()-2).getId() == 0 && setme){
                                listChatMessage.remove(msg);
                              }
                            } catch (Exception e){}
                         } else if (vkHistoryMessages.offset > 0) {
                            // offset above 0 means vkHistoryMessages has already inserted its
                            // first page.
                            listChatMessage.add(msg);
                         }
                       }
                     }
                     // Each profile resolves names: stored sender ids become "first last",
                     // one-to-one dialog entries get name, photo_100 and online state, and the
                     // matching existing App.chatList entry gets its online flag.
                     JSONArray profiles = jObject.getJSONArray("profiles");
                     for(int i=0; i<profiles.length(); i++) {
                       JSONObject item = profiles.getJSONObject(i);
                       String id = item.getString("id");
                       for(int v=0; v<listChatMessage.size(); v++) {
                         if (listChatMessage.get(v).getUserName() != null){
                           if (listChatMessage.get(v).getUserName().equals(id)) {
                             listChatMessage.get(v).setUserName(item.getString("first_name") + " " + item.getString("last_name"));
                           }
                         }
                       }
                       for(int v=0; v<chatList.size(); v++) {
                         // Only one-to-one entries carry a user id in users that can be matched to
                         // a profile.
                         if (chatList.get(v).type == 1){
                           if (chatList.get(v).users.equals(id)){
                             chatList.get(v).nameChat = item.getString("first_name")+" "+item.getString("last_name");
                             chatList.get(v).urlImage = item.getString("photo_100");
                             boolean online = false;
                             if (item.getString("online").equals("1")) online = true;
                              chatList.get(v).Online = online;
                           }
                         }
                       }
                       if (App.chatList != null){
                         boolean online = false;
                         if (item.getString("online").equals("1")) {
                           online = true;
                         }
                         int index = getIndex(id);
                         if (index > -1)
                           App.chatList.get(index).Online = online;
                       }
                     }
                     // Each entry moves to the top. An existing dialog takes the new text, date
                     // and when, is marked new only if the message is incoming, and is moved to
                     // index 0; an unknown dialog is inserted at 0. Because entries go in one
                     // after another, the last one processed ends up first.
                     if (chatList.size() > 0){
                        for (int i=0; i<chatList.size(); i++) {
                          int index = getIndex(chatList.get(i).id);
                          if (index > -1) {
                            Log.e("index", index + "");
                            App.chatList.get(index).lastMessage = chatList.get(i).lastMessage;
                            App.chatList.get(index).date = chatList.get(i).date;
                            App.chatList.get(index).when = chatList.get(i).when;
                            if (chatList.get(i).New) {
                              App.chatList.get(index).New = chatList.get(i).New;
                            }
                            ChatList n = App.chatList.get(index);
                            App.chatList.remove(index);
                            App.chatList.add(0, n);
                          } else {
                            ChatList n = chatList.get(i);
                            App.chatList.add(0, n);
                          }
                        }
                        // Entries exist only when App.chatList was non-null during parsing, and
                        // App.chatListAdapter must also be set at that point.
                        App.chatListAdapter.notifyDataSetChanged();
                     }
                     if (listChatMessage.size() > 0){
                        // Reversing puts the reply's last matching item first before the batch is
                        // appended to the end of the history.
                        Collections.reverse(listChatMessage);
                        if (App.chatHistory != null){
                          App.chatHistory.addAll(listChatMessage);
                          App.chatAdapter.notifyDataSetChanged();
                        }
                     }

                     // With neither a chat nor a list to update, the chain ends after this round.
                     if (App.chatHistory == null && App.chatList == null) stopLongPollHistory = true;

                     if (!stopLongPollHistory){
                        int time = 2500;
                        if (isList){
                           time = 5500;
                        }
                        // new Handler() needs a Looper on the thread running this callback; the
                        // next round then starts a fresh worker thread.
                        new Handler().postDelayed(new Runnable(){
                           @Override
                           public void run() {
                             vkGetLongPoll.getLongPollHistory();
                           }
                        }, time);
                     } else {
                        // This is the only place isActiveLongPollHistory is cleared, which lets
                        // startGetLongPollHistory begin a new chain.
                        isActiveLongPollHistory = false;
                     }
                  } catch (JSONException e) {
                    Log.e("JSONException",e.toString());
                     e.printStackTrace();
                     // A reply that cannot be read goes the error's way, so the chain goes on.
                     onError(new VKError(VKError.VK_JSON_FAILED));
                  }
               }

               @Override
               public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts){
               }

               @Override
               public void onError(VKError error) {
                 Log.e("VKError",error.toString());
                 getLongPollServer();
                 new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                      vkGetLongPoll.getLongPollHistory();
                    }
                 }, 5000);
               }

               @Override
               public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal){
                  super.onProgress(progressType,bytesLoaded,bytesTotal);
               }
            });
         }
      });
      thread.start();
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

   /**
    * Compares ids as decimal text, so "105" matches the long id 105. App.chatHistory must not be
    * null.
    */
   public static int getIndexMessage(String id){
      for(int i=0; i < App.chatHistory.size(); i++) {
         ChatMessage chatMessage = App.chatHistory.get(i);
         if (id.equals(chatMessage.getId()+"")){
           return i;
         }
      }
     return -1;
   }
}
