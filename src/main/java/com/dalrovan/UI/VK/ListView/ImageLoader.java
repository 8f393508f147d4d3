package com.dalrovan.UI.VK.ListView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.dalrovan.classes.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL into ImageViews off the UI thread, with a memory cache. A view shows its
 * placeholder until the load ends; a failed load leaves the placeholder. A recycled view only gets
 * the bitmap of the URL it was last given.
 */
public class ImageLoader {

    private static final ExecutorService executorService = Executors.newFixedThreadPool(3);

    // One cache for every loader, keyed by loader class and URL; sizes in KB, an eighth of the heap.
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
    }

    public void DisplayImage(final String url, final ImageView imageView, int placeholderResId) {
        imageViews.put(imageView, url);
        final String key = getClass().getName() + url;
        Bitmap cached = url == null ? null : memoryCache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageResource(placeholderResId);
        if (url == null) {
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = download(url);
                if (bitmap == null) {
                    return;
                }
                final Bitmap result = transform(bitmap);
                memoryCache.put(key, result);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Applied to each loaded bitmap before it is cached and shown.
     */
    protected Bitmap transform(Bitmap bitmap) {
        return bitmap;
    }

    /**
     * Blocking download and decode; null on any failure.
     */
    public static Bitmap download(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            InputStream is = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            Log.e("ImageLoader", e.toString());
            return null;
        }
    }
}
