/*
 * Holds one chat-list entry and builds its display time once, at construction, from a Unix
 * timestamp in seconds. The constructor stores the time in milliseconds in date and the label in
 * when. The no-argument constructor leaves every field for the caller to fill.
 */
package com.dalrovan.UI.VK.ListView;

import com.dalrovan.R;
import com.dalrovan.classes.App;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChatList {
    public String id;
    public String users;
    public String nameChat;
    public long date;
    public String when;
    public String lastMessage;
    public String urlImage;
    public int type;
    /**
     * Both flags are read by the list adapter to show the unread dot and the online marker.
     */
    public boolean New = false;
    public boolean Online = false;

    public ChatList() {}

    public ChatList(String id, String users, String nameChat, String when, String lastMessage, String urlImage, int type) {
        this.id = id;
        this.users = users;
        this.nameChat = nameChat;
        // Seconds are turned into milliseconds, so "60" becomes 60000. A non-numeric string throws
        // NumberFormatException.
        this.date = Long.parseLong(when)*1000;
        this.when = setWhen(when);
        this.lastMessage = lastMessage;
        this.urlImage = urlImage;
        this.type = type;
    }

    /**
     * Times from today's midnight onward, including future ones, show as local HH:mm. Earlier
     * times show as yesterday from yesterday's midnight and as yesterday2 from the midnight
     * before. Older times show the first two words of the Russian long date, dropping the year.
     */
    public String setWhen(String when) {
        Date date_when = new Date(Long.parseLong(when)*1000);
        Date date = new Date();

        // Midnight is found in the device's default time zone. Because before() is strict, a time
        // exactly at today's midnight still shows as HH:mm.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date today = cal.getTime();
        String s;
        if (date_when.before(today)) {
            // Each boundary is cloned from cal, so cal keeps today's midnight for both offsets.
            Calendar c_yesterday = (Calendar) cal.clone();
            c_yesterday.add(Calendar.DATE, -1);
            Date yesterday = c_yesterday.getTime();
            if (date_when.before(yesterday)) {
                Calendar c_yesterday2 = (Calendar) cal.clone();
                c_yesterday2.add(Calendar.DATE, -2);
                Date yesterday2 = c_yesterday2.getTime();

                if (date_when.before(yesterday2)) {
                    Locale locale = new Locale("ru");
                    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);
                    String[] res = dateFormat.format(date_when).split(" ");
                    s = res[0] + " " + res[1];
                }
                else {
                    s = App.appContext.getResources().getString(R.string.yesterday2);
                }
            }
            else {
                s = App.appContext.getResources().getString(R.string.yesterday);
            }
        }
        else {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            sdf.setTimeZone(TimeZone.getDefault());
            s = sdf.format(date_when);
        }

        return s;
    }
}
