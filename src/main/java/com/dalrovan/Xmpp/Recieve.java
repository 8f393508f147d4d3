/*
 * Receives chat messages from the XMPP connection, stores them in the local messages table and
 * shows them in the HC chat screens. set registers a listener on the connection's ChatManager that
 * attaches a message listener to each chat the other side opens. That listener saves text as it
 * is. For images, it decodes base64 bodies that carry a marker, writes them to a file and saves a
 * message pointing at the image path. It then moves the sender's dialog to the top of
 * App.hcChatList and, on the UI thread, appends the message to the sender's open chat and
 * refreshes both adapters. getOffline adds a separate listener that only logs chat bodies.
 */
package com.dalrovan.Xmpp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.dalrovan.Database.MessagesTable;
import com.dalrovan.UI.HC.ChatMessage;
import com.dalrovan.UI.HC.ListViewChat.ChatList;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Image;
import com.dalrovan.classes.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

public class Recieve {
    static ChatManager chatManager;
    static FileTransferManager manager;

    /**
     * A single shared instance, so set can remove it before adding it again.
     */
    static ChatManagerListener chatManagerListener = new ChatManagerListener() {
        @Override
        public void chatCreated(final Chat chat, boolean createdLocally) {

            // Chats this client starts itself get no listener here; only chats opened by another
            // user are watched.
            if (!createdLocally) {
                chat.addMessageListener(new ChatMessageListener() {
                                            @Override
                                            public void processMessage(Chat chat, Message message) {
                                                Log.e("message", message.toString());
                                                // Messages without a body (e.g. chat states) carry nothing to show
                                                if (message.getBody() == null) {
                                                    return;
                                                }
                                                String[] parseUser = message.getFrom().split("@");
                                                final String fromUser = parseUser[0].substring(2, parseUser[0].length());
                                                // Bodies containing the image marker are treated as
                                                // pictures; everything else is treated as text.
                                                if (!message.getBody().contains("x-image_base64:")) {
                                                    final com.dalrovan.Database.Message newMessage = new com.dalrovan.Database.Message(0, Integer.parseInt(fromUser), Integer.parseInt(fromUser), message.getBody(), 0, new Date().getTime() / 1000, 0, null);
                                                    // The row id returned by the table becomes the
                                                    // on-screen message's id, linking the two for
                                                    // setRead_state.
                                                    newMessage.id = (int) MessagesTable.Save(newMessage);
                                                    final ChatMessage chatMessage = new ChatMessage();
                                                    chatMessage.setId(newMessage.id);
                                                    // Incoming text gets send state 3; the image branch
                                                    // leaves the state at ChatMessage's default.
                                                    chatMessage.setIsSend(3);
                                                    chatMessage.setMessage(newMessage.body);
                                                    chatMessage.setDate(newMessage.date);
                                                    chatMessage.setMe(false);

                                                    if (App.hcChatList != null) {
                                                        // A sender not in the list yet still reaches the open chat below.
                                                        moveToTop(new ChatList(Integer.parseInt(fromUser), null, new Date().getTime() / 1000, message.getBody(), null, 1));
                                                    }


                                                    // The listener runs off the UI thread, so view
                                                    // updates are posted to it. A message is marked read
                                                    // only when the user has the sender's chat open.
                                                    App.getCurrentActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (App.hcChatAdapter != null && App.currentChatID.equals(fromUser)) {
                                                                App.hcChatHistory.add(chatMessage);
                                                                App.hcChatAdapter.notifyDataSetChanged();
                                                                MessagesTable.setRead_state(newMessage.id, 1);
                                                            }
                                                            if (App.hcChatList != null) {
                                                                App.hcChatListAdapter.notifyDataSetChanged();
                                                            }

                                                        }
                                                    });

                                                } else {
                                                    // Drops the first 15 characters, the length of
                                                    // "x-image_base64:", leaving the base64 data.
                                                    final String imageBase64 = message.getBody().substring(15, message.getBody().length());
                                                    Log.e("getSubject",message.getSubject());
                                                    String pattern = "\\.(?=[^\\.]+$)";
                                                    // The sender re-encodes every image as JPEG: a missing subject takes the name
                                                    // "image", and a name without an extension "jpg".
                                                    String[] list = new File(message.getSubject() == null ? "image" : message.getSubject()).getName().split(pattern);
                                                    String file_name = list[0];
                                                    String file_ext = list.length > 1 ? list[1] : "jpg";
                                                    // The decoded bytes are written to the file
                                                    // unchanged, and the same bytes decoded into a
                                                    // Bitmap are shown in the chat.
                                                    byte[] decodedString = Base64.decode(imageBase64, Base64.DEFAULT);
                                                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                                                    try {


                                                        File SaveFile = Image.createFile(file_name, file_ext);
                                                        FileOutputStream fos = new FileOutputStream(SaveFile);
                                                        fos.write(decodedString);
                                                        fos.flush();
                                                        fos.close();
                                                    } catch (IOException e) {
                                                        // A failed write is only logged; the message is
                                                        // still saved and shown with the bitmap.
                                                        e.printStackTrace();
                                                    }


                                                    // Saved with an empty body and whatever Image.path
                                                    // holds as its picture location.
                                                    final com.dalrovan.Database.Message newMessage = new com.dalrovan.Database.Message(0, Integer.parseInt(fromUser), Integer.parseInt(fromUser), "", 0, new Date().getTime() / 1000, 0, Image.path);
                                                    newMessage.id = (int) MessagesTable.Save(newMessage);
                                                    final ChatMessage chatMessage = new ChatMessage();
                                                    chatMessage.setId(newMessage.id);
                                                    chatMessage.setMessage("");
                                                    chatMessage.setImage(bitmap);
                                                    // The displayed date is taken fresh here rather than
                                                    // copied from the saved message.
                                                    chatMessage.setDate(new Date().getTime() / 1000);
                                                    chatMessage.setMe(false);


                                                    if (App.hcChatList != null) {
                                                        // A sender not in the list yet still reaches the open chat below.
                                                        moveToTop(new ChatList(Integer.parseInt(fromUser), null, new Date().getTime() / 1000, "", null, 1));
                                                    }


                                                    App.getCurrentActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (App.hcChatAdapter != null && App.currentChatID.equals(fromUser)) {
                                                                App.hcChatHistory.add(chatMessage);
                                                                App.hcChatAdapter.notifyDataSetChanged();
                                                                MessagesTable.setRead_state(newMessage.id, 1);

                                                            }
                                                            if (App.hcChatList != null) {
                                                                App.hcChatListAdapter.notifyDataSetChanged();
                                                            }

                                                        }
                                                    });


                                                }
                                            }
                                        }
                );
            }

        }
    };

    /**
     * Called after every login. Removing first leaves a single registration of the listener on a
     * ChatManager, and any error from the removal is ignored.
     */
    public static void set() {
        // ChatManager is per connection, so a new connection gets its own manager, and the
        // listener must be added to it again.
        chatManager = ChatManager.getInstanceFor(Connection.getInstance());
        try {
            chatManager.removeChatListener(chatManagerListener);
        }catch (Exception e){

        }
        chatManager.addChatListener(chatManagerListener);
    }



    private static boolean shouldAccept(FileTransferRequest request) {
        return true;
    }

    /**
     * Gives the sender's dialog in the HC list the new last message and date, marks it unread and
     * moves it to the top. A sender not in the list is left out.
     */
    static void moveToTop(ChatList listChatA) {
        // Index -1 means the sender has no dialog in the list, and nothing changes.
        int index = getIndex(listChatA.id);
        if (index != -1) {
            App.hcChatList.get(index).lastMessage = listChatA.lastMessage;
            App.hcChatList.get(index).date = listChatA.date;
            App.hcChatList.get(index).when = App.hcChatList.get(index).setWhen(listChatA.date);
            App.hcChatList.get(index).New = true;

            // Removing and reinserting at 0 moves the dialog to the top and shifts the rows above
            // it down by one; for example, index 3 becomes 0 and rows 0–2 become 1–3.
            ChatList chatObj = App.hcChatList.get(index);
            App.hcChatList.remove(index);
            App.hcChatList.add(0, chatObj);
        }
    }

    /**
     * Linear search of App.hcChatList by dialog id, returning the first match or -1; the list must
     * not be null.
     */
    public static int getIndex(int id) {
        for (int i = 0; i < App.hcChatList.size(); i++) {
            ChatList listChatA = App.hcChatList.get(i);
            if (id == listChatA.id) {
                return i;
            }

        }

        return -1;
    }

    public static void getOffline() {
        // Only chat-type messages pass the filter, so every stanza here is a Message and the cast
        // holds. Bodies are logged, and nothing is stored.
        Connection.getInstance().addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Stanza stanza) throws SmackException.NotConnectedException {
                Message message = (Message) stanza;
                if (message.getBody() != null) {
                    Log.i("XMPPClient", "Reciveing text [" + message.getBody() + "] ");
                }
            }
        }, MessageTypeFilter.CHAT);
    }
}
