package com.pelnenia.pelnenia.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.squareup.picasso.Transformation;

/**
 * Centres an icon on a square canvas, so icons of any aspect ratio line up in their rows.
 */
public class IconTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.max(source.getWidth(), source.getHeight());
        // A square source is returned as it is, so it must not be recycled then.
        if (source.getWidth() == size && source.getHeight() == size) {
            return source;
        }

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The shorter side is centred: a 40x20 icon is drawn at (0, 10) on a 40x40 canvas.
        new Canvas(result).drawBitmap(source, (size - source.getWidth()) / 2f,
                (size - source.getHeight()) / 2f, null);
        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso uses the key to tell cached results apart, so it must change when the drawing
        // does.
        return "icon-center";
    }
}
