/*
 * Holds process-wide static state and helpers: the current activity used for toasts and screen
 * size, shared adapter and list references for two chat UIs, wrappers around one SharedPreferences
 * file, a lazily built DatabaseHelper, a wait and notify handshake, and a visibility flag.
 * appContext must be set before any settings or database call, because each of those reads it.
 * Toasts and screen size silently do nothing while no activity is set.
 */
package com.dalrovan.classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.widget.Toast;

import com.dalrovan.Database.DatabaseHelper;
import com.dalrovan.UI.VK.ChatAdapter;
import com.dalrovan.UI.VK.ChatMessage;
import com.dalrovan.UI.VK.ListView.ChatList;
import com.dalrovan.UI.VK.ListView.LazyAdapterChatList;

import java.util.ArrayList;
import java.util.List;

public class App {
	public static Context appContext;
	
	/**
	 * monitor and ready form a handshake: waits() blocks the caller until another thread calls
	 * monitorNotify().
	 */
	public static final Object monitor = new Object();
    private static boolean ready = false;
    
    public static String currentChatID = null;
    /**
     * These shared UI references start null and stay null until screens assign them.
     */
    public static ChatAdapter chatAdapter = null;
    public static ArrayList<ChatMessage> chatHistory = null;
    public static LazyAdapterChatList chatListAdapter = null;
    public static List<ChatList> chatList = null;
    
    public static com.dalrovan.UI.HC.ChatAdapter hcChatAdapter = null;
    public static ArrayList<com.dalrovan.UI.HC.ChatMessage> hcChatHistory = null;
    public static com.dalrovan.UI.HC.ListViewChat.LazyAdapterChatList hcChatListAdapter = null;
    public static List<com.dalrovan.UI.HC.ListViewChat.ChatList> hcChatList = null;
	
	static final public String APP_PREFERENCES = "settings_app"; 
	static DatabaseHelper DbHelper;
	
	private static Activity mCurrentActivity = null;
	/**
	 * Both stay 0 until setSizeScreen runs while an activity is set.
	 */
	public static int sWidth = 0;
    public static int sHeight = 0;
    
    /**
     * Defaults to false and is flipped only by activityResumed and activityPaused.
     */
    private static boolean activityVisible;
    
    public static Activity getCurrentActivity(){
        return mCurrentActivity;    
    }
    public static void setCurrentActivity(Activity mCurrentActivity){
        App.mCurrentActivity = mCurrentActivity;
    }   
    
    /**
     * API 13 and above use Display.getSize, and older versions use the deprecated getWidth and
     * getHeight. Without an activity, the previous values are kept.
     */
    public static void setSizeScreen() {
		if (mCurrentActivity!=null) {
			if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		        Display display = mCurrentActivity.getWindowManager().getDefaultDisplay();
		        Point size = new Point();
		        display.getSize(size);
		        sWidth = size.x;
		        sHeight = size.y;
			 } else {
		        Display display = mCurrentActivity.getWindowManager().getDefaultDisplay(); 
		        sWidth = display.getWidth();
		        sHeight = display.getHeight();
			 }
		}
	}
    
    public static void showToast(final String text, final int duration){
    	if (mCurrentActivity!=null) {
			// The Toast is built and shown on the UI thread, so this method can be called from any
			// thread, such as Smack's listener thread.
			mCurrentActivity.runOnUiThread(new Runnable() {
			  @Override
			  public void run() {
				Toast toast = Toast.makeText(mCurrentActivity, text, duration);
				// Placed at the bottom, raised 150 px.
				toast.setGravity(Gravity.BOTTOM, 0, 150);
				toast.show();
			  }
		  });
		}
	}
	
	final static public String SET_MODE_INVISIBLE = "mode_invisible";
	final static public String SET_BACKGROUND_CHAT = "background_chat";
	final static public String SET_BACKGROUND_CHAT_HC = "background_chat_hc";
	final static public String SET_NOTIFICATION_OFF = "notification_off";
	final static public String SET_SOUND_OFF = "sound_off";
	final static public String SET_SHOW_PREVIEW = "show_preview";
	final static public String SET_MARK_MESSAGE_READ = "mark_message_read";
	final static public String SET_MODE = "mode";
	final static public String SET_HAS_FRIENDS = "has_friends";
	final static public String SET_PASSWORD = "password";
	final static public String SET_PASSWORD_SERVER = "password_server";
	
	 /**
	  * apply() writes to disk asynchronously, while clearSettings uses commit(), which writes
	  * before returning.
	  */
	 public static void setSettings(String SET_NAME, String value) {
		 SharedPreferences mSettings = appContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor = mSettings.edit();
	     editor.putString(SET_NAME, value);
	     editor.apply();
	}
	public static void setIntSettings(String SET_NAME, int value) {
		SharedPreferences mSettings = appContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSettings.edit();
	    editor.putInt(SET_NAME, value);
	    editor.apply();
	}
	/**
	 * A missing key gives null here but 0 from getIntSettings, so an unset int cannot be told
	 * apart from a stored 0.
	 */
	public static String getSettings(String SET_NAME) {
		SharedPreferences mSettings = appContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		return mSettings.getString(SET_NAME, null);
	}
	public static int getIntSettings(String SET_NAME) {
		SharedPreferences mSettings = appContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		return mSettings.getInt(SET_NAME, 0);
	}
	public static void clearSettings() {
		SharedPreferences mSettings = appContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = mSettings.edit();
	    editor.clear();
	    editor.commit();
	}
	
	public static void monitorNotify() {
	    synchronized (monitor) {
	    	// Set under the monitor, which the waiting thread holds from its request until it waits,
	    	// so an answer that comes first is not lost to waits() clearing the flag.
	    	ready = true;
	    	// Wakes every waiting thread, and each one rechecks ready before returning.
	    	try {
	    		monitor.notifyAll();
            } catch (IllegalMonitorStateException  e) { }
	    }
	}

	/**
	 * The while loop rechecks ready after every wakeup. An interrupt is only printed and the wait
	 * resumes, so only monitorNotify ends it.
	 */
	public static void waits() {
	    ready = false;
	    synchronized (monitor) {
	        while (!ready) {
	            try {
	                monitor.wait();
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	}
	
	
	/**
	 * Built once from appContext on the first call, then the same instance is returned.
	 */
	public static DatabaseHelper getDbHelper() {
		if (DbHelper == null) {
			DbHelper = new DatabaseHelper(appContext);
		}
		return DbHelper;
	}
	
	public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
