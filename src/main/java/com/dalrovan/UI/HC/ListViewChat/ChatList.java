package com.dalrovan.UI.HC.ListViewChat;

import com.dalrovan.R;
import com.dalrovan.classes.App;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChatList {

	public String name, lastMessage, urlImage, when;
	public Long date;
	public int id, type;
	public boolean New = false;
	
	public ChatList() {}

	public ChatList(int id, String name, Long date, String lastMessage, String urlImage, int type) {
		this.id = id;
		this.name = name;
		this.date = date;
        this.when = setWhen(this.date);
		this.lastMessage = lastMessage;
		this.urlImage = urlImage;
		this.type = type;
	}

    public String setWhen(Long when){
        String text = null;

        if (when == 0)
            return null;

        Date date_when = new Date(when * 1000L);
        Date date = new Date();

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date today = cal.getTime();

        if (date_when.before(today)){
            Calendar c_yesterday = (Calendar) cal.clone();
            c_yesterday.add(Calendar.DAY_OF_MONTH, -1);
            Date yesterday = c_yesterday.getTime();

            if (date_when.before(yesterday)){
                Calendar c_yesterday2 = (Calendar) cal.clone();
                c_yesterday2.add(Calendar.DAY_OF_MONTH, -2);
                Date yesterday2 = c_yesterday2.getTime();

                if (date_when.before(yesterday2)){
                    String split[] = DateFormat.getDateInstance(DateFormat.LONG, new Locale("ru")).format(date_when).split(" ");
                    text = split[0] + " " + split[1];
                }
                else
                    text = App.appContext.getResources().getString(R.string.yesterday2);
            }
            else
                text = App.appContext.getResources().getString(R.string.yesterday);
        }
        else {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            sdf.setTimeZone(TimeZone.getDefault());
            text = sdf.format(date_when);
        }
        return text;
    }
}
