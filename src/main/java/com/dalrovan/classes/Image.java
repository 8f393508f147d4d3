package com.dalrovan.classes;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dalrovan.R;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Image helpers: camera capture, scaled and original decoding, files in the "DalroVan" folder and
 * the VK invite message. path holds the last file made by createFile (or set by the callers).
 */
public class Image {

    public static String path;

    public static int image_invite = R.raw.invite;

    /**
     * Starts the camera writing into a new file; the result comes back to the current activity
     * under request code 0 and the file is read from path.
     */
    public static void takePhoto() {
        try {
            File file = createFile("IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()), "jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            App.getCurrentActivity().startActivityForResult(intent, 0);
        } catch (IOException e) {
            Log.e("takePhoto", e.toString());
        }
    }

    public static Bitmap getScaledBitmap() {
        return getScaledBitmap(path);
    }

    /**
     * Decodes with a power-of-two inSampleSize so neither side exceeds the screen width (1024
     * while the width is unknown).
     */
    public static Bitmap getScaledBitmap(String path) {
        int maxSize = App.sWidth > 0 ? App.sWidth : 1024;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int scale = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / scale > maxSize) {
            scale *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap getOriginalBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The file path behind a gallery URI; uri.getPath() when the provider gives no row.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        try {
            if (!cursor.moveToFirst()) {
                return uri.getPath();
            }
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        } finally {
            cursor.close();
        }
    }

    /**
     * Creates name.ext in the "DalroVan" folder of the external storage and sets path to it.
     */
    public static File createFile(String name, String ext) throws IOException {
        File storageDir = new File(Environment.getExternalStorageDirectory(), "DalroVan");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File file = new File(storageDir, name + "." + ext);
        file.createNewFile();
        path = file.getAbsolutePath();
        return file;
    }

    /**
     * Uploads the invite picture as a message photo, then sends it to userId with the invite text.
     */
    public static void sendInviteMessage(final String userId) {
        Bitmap image = BitmapFactory.decodeResource(App.appContext.getResources(), image_invite);
        VKRequest requestUpload = VKApi.uploadMessagesPhotoRequest(new VKUploadImage(image, VKImageParameters.jpgImage(0.9f)));
        requestUpload.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONObject photo = response.json.getJSONArray("response").getJSONObject(0);
                    String attachment = "photo" + photo.getString("owner_id") + "_" + photo.getString("id");
                    VKRequest request = new VKRequest("messages.send", VKParameters.from("user_id", userId,
                            "message", App.appContext.getString(R.string.invite_message), "attachment", attachment));
                    request.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onError(VKError error) {
                            Log.e("sendInviteMessage", error.toString());
                        }
                    });
                } catch (JSONException e) {
                    Log.e("sendInviteMessage", e.toString());
                }
            }

            @Override
            public void onError(VKError error) {
                Log.e("sendInviteMessage", error.toString());
            }
        });
    }
}
