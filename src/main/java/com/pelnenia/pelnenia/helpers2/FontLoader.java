/*
 * Creates the bundled Oswald bold and light typefaces from the app assets, building a new Typeface
 * on every call.
 */
package com.pelnenia.pelnenia.helpers2;

import android.content.Context;
import android.graphics.Typeface;

public class FontLoader {

  public static Typeface getOswaldBold(Context context) {
    return Typeface.createFromAsset(context.getAssets(), "Oswald-Bold.ttf");
  }

  public static Typeface getOswaldLight(Context context) {
    return Typeface.createFromAsset(context.getAssets(), "Oswald-Light.ttf");
  }

}
