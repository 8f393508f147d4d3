/*
 * Sends one outgoing item to a peer whose address is built as "vk" plus the id at Connection.HOST
 * with resource "/1": plain text, a bitmap as a tagged base64 message body, or a file by XMPP file
 * transfer. On success each method sets the ChatMessage's isSend to 1. On failure it deletes the
 * stored row by the message id. Text and image each open a new Chat and close it right after the
 * send attempt, while a file send blocks the caller until the transfer ends.
 */
package com.dalrovan.Xmpp;

import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.Toast;

import com.dalrovan.Database.MessagesTable;
import com.dalrovan.UI.HC.ChatMessage;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

public class Send {
	
	public static void message(String messageTo, String messageText, ChatMessage chatMessage){
		Log.e("isConnected", ""+Connection.getInstance().isConnected());
		ChatManager chatManager = ChatManager.getInstanceFor(Connection.getInstance());

		// Replies that arrive on this chat before it is closed below are only shown as a long toast.
		// They are not stored.
		Chat chat = chatManager.createChat("vk"+messageTo+"@"+Connection.HOST+"/1", new ChatMessageListener() {
			@Override
			public void processMessage(Chat chat, Message message) {
				Log.e("Received message: ", message.getBody());
				App.showToast(message.getBody(), Toast.LENGTH_LONG);
			}
		});
	    try {
			// Smack wraps the string in a new Message as its body, so no subject or other fields
			// are set.
			chat.sendMessage(messageText);
			chatMessage.setIsSend(1);
		} catch (SmackException.NotConnectedException e) {
			Log.e("NotConnectedException", e.toString()); 
			// The database row is removed, but the in-memory chatMessage is kept and flagged
			// unsent with 0.
			MessagesTable.Delete(chatMessage.getId());
			chatMessage.setIsSend(0);
		}
		// One chat per message: closed once sent, so chats and their listeners do not pile up, and
		// later replies open a chat of their own in Recieve.
		chat.close();
	}
	
	
	public static void image(String messageTo, Bitmap image, ChatMessage chatMessage, String path){		
		// The last path segment becomes the subject: "a/b/pic.jpg" gives "pic.jpg", and a path
		// without "/" is used whole.
		String[] temp = path.split("/");
		String FileName = temp[temp.length - 1];
		
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // Always JPEG at quality 80, whatever the source format; Base64.DEFAULT also inserts line
        // breaks into the encoded text.
        image.compress(Bitmap.CompressFormat.JPEG, 80, bao);
        String body = Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);
        
		body = "x-image_base64:"+body;
		ChatManager chatManager = ChatManager.getInstanceFor(Connection.getInstance());

		// The listener is empty, so any reply on this chat before it closes is dropped.
		Chat chat = chatManager.createChat("vk"+messageTo+"@"+Connection.HOST+"/1", new ChatMessageListener() {
			@Override
			public void processMessage(Chat chat, Message message) {
			}
		});
	    try {
	    	Message message = new Message();
	        message.setSubject(FileName);
	        message.setBody(body);
	        chat.sendMessage(message);
			chatMessage.setIsSend(1);
		} catch (SmackException.NotConnectedException e) {
			Log.e("NotConnectedException", e.toString());
			MessagesTable.Delete(chatMessage.getId());
			chatMessage.setIsSend(0);
		}
		chat.close();
	}
	
	
	public static void file(String messageTo, String path, String fileName, ChatMessage chatMessage){
		FileTransferManager fileTransferManager = FileTransferManager.getInstanceFor(Connection.getInstance());
		// Uses the same "vk" plus id plus "/1" address form as the chat sends above.
		OutgoingFileTransfer transfer = fileTransferManager.createOutgoingFileTransfer("vk"+messageTo+"@"+Connection.HOST+"/1");
		try {
			transfer.sendFile(new File(path), fileName);
			// Polls status once per second, so the calling thread waits for the whole transfer.
			while (!transfer.isDone()) {
				try {
					Thread.sleep(1000L);
				} catch (Exception e) {
					Log.e("receive", "thread sleep" + e.getMessage());
				}
				// An error status is only logged here, because isDone also turns true on error and
				// the loop then ends.
				if (transfer.getStatus().equals(FileTransfer.Status.error)) {
					Log.e("error", "error status" + transfer.getError());
				} else {
					Log.e("transfer.getStatus()",""+transfer.getStatus());
		            Log.e("transfer.getProgress()",""+transfer.getProgress());
				}
				if (transfer.getException() != null) {
					transfer.getException().printStackTrace();
				}
			}
			// Done also covers error, refused and cancelled: only a complete transfer counts as sent.
			if (transfer.getStatus().equals(FileTransfer.Status.complete)) {
				chatMessage.setIsSend(1);
			} else {
				MessagesTable.Delete(chatMessage.getId());
			}
		} catch (SmackException e) {
			Log.e("sendFile", e.toString()); 
			MessagesTable.Delete(chatMessage.getId());
		}
	}
}
