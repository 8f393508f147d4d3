package com.dalrovan.UI.HC;

/**
 * HC chat bubble: the VK one plus a date setter taking Unix seconds as a number.
 */
public class ChatMessage extends com.dalrovan.UI.VK.ChatMessage {

    public void setDate(Long seconds) {
        setDate(String.valueOf(seconds));
    }
}
