package com.dalrovan.UI.HC;

import android.app.Activity;

import java.util.List;

/**
 * HC chat rows: the VK chat adapter over a list of HC messages.
 */
public class ChatAdapter extends com.dalrovan.UI.VK.ChatAdapter {

    public ChatAdapter(Activity context, List<ChatMessage> chatMessages) {
        super(context, (List) chatMessages);
    }
}
