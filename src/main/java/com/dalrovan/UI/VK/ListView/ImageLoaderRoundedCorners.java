/*
 * Overrides ImageLoader's transform hook, so each bitmap is rounded once, before it is cached and
 * shown. Because the cache key starts with the loader's class name, one URL gets separate cache
 * entries for rounded and plain loaders.
 */
package com.dalrovan.UI.VK.ListView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * ImageLoader whose bitmaps get rounded corners (radius a sixth of the width).
 */
public class ImageLoaderRoundedCorners extends ImageLoader {

    public ImageLoaderRoundedCorners(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(Bitmap bitmap) {
        // ARGB_8888 keeps an alpha channel, so the cut-off corners stay transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Example: a bitmap 120 px wide gets a corner radius of 20 px.
        float radius = bitmap.getWidth() / 6f;
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return output;
    }
}
