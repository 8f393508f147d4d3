/*
 * Small wrapper over the private shared preferences file settings_gcm; the constants name its
 * keys, and each method opens the file again on every call.
 */
package com.dalrovan.GCM;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrovan.classes.App;

public class Pref {
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String GCM_PREFERENCES = "settings_gcm";
    public static final String SET_TOKEN = "token";

    /**
     * apply writes to disk in the background, so the call does not wait for the write.
     */
    public static void setSettings(String SET_NAME, String value){
        SharedPreferences mSettings = App.appContext.getSharedPreferences(GCM_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(SET_NAME, value);
        editor.apply();
    }
    /**
     * Null for a key never set.
     */
    public static String getStrSettings(String SET_NAME){
        SharedPreferences mSettings = App.appContext.getSharedPreferences(GCM_PREFERENCES, Context.MODE_PRIVATE);
        return mSettings.getString(SET_NAME, null);
    }

    /**
     * Returns 0 for a missing key; getInt throws ClassCastException if the key holds a string
     * stored by setSettings.
     */
    public static int getIntSettings(String SET_NAME){
        SharedPreferences mSettings = App.appContext.getSharedPreferences(GCM_PREFERENCES, Context.MODE_PRIVATE);
        return mSettings.getInt(SET_NAME, 0);
    }

    /**
     * Removes every key in the file; commit writes synchronously, unlike the apply in setSettings.
     */
    public static void Clear(){
        SharedPreferences mSettings = App.appContext.getSharedPreferences(GCM_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.clear();
        editor.commit();
    }

}
