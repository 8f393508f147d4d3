/*
 * Push-notification support: reads device and app identifiers, checks Play Services before
 * starting the registration service, stops it, and shows chat notifications. createNotify works on
 * its own thread because it may download an avatar through getBitmapFromURL. It then builds a
 * notification that opens ChatActivity for that chat and posts it under the chat id, unless that
 * same chat is open and visible. startNotification, stopNotification and checkPlayServices call
 * methods on App.getCurrentActivity(), so they need a current activity.
 */
package com.dalrovan.GCM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dalrovan.ChatActivity;
import com.dalrovan.R;
import com.dalrovan.UI.VK.ListView.ChatList;
import com.dalrovan.VkClient.vkAccount;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GCM {


    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static String getDeviceID(){
        return Settings.Secure.getString(App.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns this app's versionCode as a string, read from the package manager, and falls back to
     * "21" if the package is not found.
     */
    public static String getVersionOS(){
        String version = "21";
        try{
            PackageInfo pInfo = App.appContext.getPackageManager().getPackageInfo(App.appContext.getPackageName(), 0);
            version = ""+pInfo.versionCode;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return  version;
    }

    /**
     * chat.id must parse as an int, because it is both the PendingIntent request code and the
     * notification id; a new message for the same chat replaces that chat's earlier notification.
     * Any exception, a parse failure included, is only logged.
     */
    public static void createNotify(String msg_id, final String message, final ChatList chat, final int sound) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent notificationIntent = new Intent(App.appContext, ChatActivity.class);
                    Bundle bundle=new Bundle();
                    bundle.putString("id", chat.id);
                    bundle.putInt("type", chat.type);
                    bundle.putString("urlImage", chat.urlImage);
                    bundle.putString("title", chat.nameChat);
                    notificationIntent.putExtra("data", bundle);
                    // Each chat has its own request code, its id, so a notification keeps opening
                    // its own chat. FLAG_UPDATE_CURRENT gives a chat's latest extras, and
                    // FLAG_ONE_SHOT lets it fire once.
                    PendingIntent contentIntent = PendingIntent.getActivity(App.appContext, Integer.parseInt(chat.id),
                            notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                    // The bundled drawable is the default large icon. Type 1 swaps in the chat's
                    // own image and type 2 a fixed group image, and either becomes null when the
                    // download fails, which leaves the notification without a large icon.
                    Bitmap bitmap = BitmapFactory.decodeResource(App.appContext.getResources(), R.drawable.none);

                    if(chat.type == 1){
                        bitmap = getBitmapFromURL(chat.urlImage);
                    }
                    if(chat.type == 2){
                        bitmap = getBitmapFromURL("http://assets.example/dalroVan/group_ava@2x.png");
                    }


                    // Sound, vibration and lights by default, reduced to vibration only when the
                    // caller passes sound 0 or the sound_off setting is 2; either condition is
                    // enough.
                    int defaults = Notification.DEFAULT_ALL;
                    if (sound == 0) {
                        defaults = Notification.DEFAULT_VIBRATE;
                    }

                    if (App.getIntSettings("sound_off") == 2) {
                        defaults = Notification.DEFAULT_VIBRATE;
                    }

                    NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(App.appContext)
                            .setContentTitle(chat.nameChat)
                            .setContentText(message)
                            .setTicker(message)
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(contentIntent)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setDefaults(defaults)
                            .setAutoCancel(true)
                            .setLargeIcon(bitmap);

                    int NOTIFY_ID = Integer.parseInt(chat.id);

                    NotificationManager notificationManager = (NotificationManager) App.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    // While ChatActivity is current, the notification is skipped only when that
                    // activity is visible and already shows this chat; in any other case it is
                    // posted.
                    if (App.getCurrentActivity() != null && App.getCurrentActivity().getClass().getSimpleName().equals("ChatActivity")) {
                        if (!App.isActivityVisible() || !App.currentChatID.equals(chat.id)) {
                            notificationManager.notify(NOTIFY_ID, builder.build());
                        }
                    }else{
                        notificationManager.notify(NOTIFY_ID, builder.build());
                    }
                } catch (Exception e) {
                    Log.e("createNotify", e.toString());
                }
            }
        });
        // Returns at once; the notification appears later, or never if the thread throws.
        thread.start();

    }
    /**
     * Downloads an image and scales it to the system large-icon size. Returns null on I/O failure
     * or when the answer is not a picture.
     */
    public static Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            // Not a picture: no icon, as when the download fails.
            if (myBitmap == null) return null;
            Resources res=App.appContext.getResources();
            int height=(int) res.getDimension(android.R.dimen.notification_large_icon_height);
            int width=(int) res.getDimension(android.R.dimen.notification_large_icon_width);
            // Scaled without filtering to exactly the large-icon width and height from the
            // resources, so the aspect ratio is not kept: a 200x100 picture is stretched to fit.
            return Bitmap.createScaledBitmap(myBitmap, width, height, false);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true only when Play Services reports SUCCESS. Otherwise it shows a resolution dialog
     * for a fixable error, or finishes the current activity when the device cannot be fixed, and
     * returns false.
     */
    public static boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(App.getCurrentActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(App.getCurrentActivity(), resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i("", "This device is not supported.");
                App.getCurrentActivity().finish();
            }
            return false;
        }
        return true;
    }


    /**
     * The registration service starts only after the check passes; a failed check leaves only the
     * dialog or the finished activity that checkPlayServices produced.
     */
    public static void startNotification() {
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            Intent intent = new Intent(App.getCurrentActivity(), RegistrationIntentService.class);
            App.getCurrentActivity().startService(intent);
        }
    }

    /**
     * Stops the registration service, then calls vkAccount.unregisterDevice, with no Play Services
     * check.
     */
    public static void stopNotification() {
        Intent intent = new Intent(App.getCurrentActivity(), RegistrationIntentService.class);
        App.getCurrentActivity().stopService(intent);
        vkAccount.unregisterDevice();
    }

}
