/*
 * A plain holder for one chat row, filled by the chat screens and read by the adapter. The date is
 * parsed once from text and kept as a long, and both date getters format it anew on each call.
 */
package com.dalrovan.UI.VK;

import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One chat bubble. The date is kept as Unix seconds; getDate() gives its day label
 * (e.g. "17 декабря") and getTime() its "HH:mm".
 */
public class ChatMessage {
    private long id;
    /**
     * In the shown code 0 marks a bubble still going out, 1 a stored own message and 3 an incoming
     * one.
     */
    private int isSend;
    private String message;
    private long date;
    private boolean me;
    private String userName;
    private String urlImage;
    private Bitmap image;
    private String pathImage;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getIsSend() {
        return isSend;
    }

    public void setIsSend(int isSend) {
        this.isSend = isSend;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** date is Unix seconds as text, e.g. "1450310400". */
    public void setDate(String date) {
        // parseLong throws NumberFormatException for null or non-numeric text; nothing else checks
        // the value.
        this.date = Long.parseLong(date);
    }

    public String getDate() {
        // date * 1000 is long arithmetic, so it cannot overflow an int, e.g. 1450310400 becomes
        // 1450310400000 ms; the label uses the device time zone and Russian month names whatever
        // the device language.
        return new SimpleDateFormat("d MMMM", new Locale("ru")).format(new Date(date * 1000));
    }

    public String getTime() {
        // No locale is given, so the default locale and time zone apply; HH is the 24-hour clock.
        return new SimpleDateFormat("HH:mm").format(new Date(date * 1000));
    }

    public boolean getIsme() {
        return me;
    }

    public void setMe(boolean me) {
        this.me = me;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public void setUrlImage(String urlImage) {
        this.urlImage = urlImage;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public String getPathImage() {
        return pathImage;
    }

    public void setPathImage(String pathImage) {
        this.pathImage = pathImage;
    }
}
