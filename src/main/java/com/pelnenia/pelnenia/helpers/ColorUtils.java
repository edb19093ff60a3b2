package com.pelnenia.pelnenia.helpers;

import android.graphics.Color;

public class ColorUtils {

    /**
     * A slightly darker shade, for a surface set on a background of the same colour.
     */
    public static int shade(int color) {
        return scale(color, 0.85f);
    }

    /**
     * A clearly darker colour, for a track behind a thumb of the original colour.
     */
    public static int darken(int color) {
        return scale(color, 0.6f);
    }

    /**
     * Alpha is kept and each channel is truncated: red 200 gives 170 at 0.85 and 120 at 0.6.
     */
    private static int scale(int color, float factor) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor),
                (int) (Color.blue(color) * factor));
    }
}
