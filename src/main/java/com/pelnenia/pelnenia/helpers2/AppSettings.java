/*
 * Reads and writes app settings in one private SharedPreferences file, each under its own key with
 * a default for when the key is absent. Writes use apply, so they reach memory at once and disk in
 * the background. Changing the article text size also sends a local broadcast so listeners can
 * react. isTestRun detects an Espresso test run once and caches the answer.
 */
package com.pelnenia.pelnenia.helpers2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.article.ArticlePagerFragment;

import java.util.concurrent.atomic.AtomicBoolean;

public class AppSettings {

  private static String articleTextSizeKey = "kArticleTextSize";
  private static String pushEnabledKey = "kPushEnabled";
  private static String firstLaunchedKey = "kFirstLaunched";
  private static String showRateAppScreenKey = "kShowRateAppScreen";
  private static String adFreeKey = "kAdFree";

  /**
   * Mode 0 is Context.MODE_PRIVATE; every accessor goes through this file name, so changing it
   * loses stored settings.
   */
  public static SharedPreferences getPreferences() {
    return AppDelegate.getAppContext().getSharedPreferences("com.pelnenia.pelnenia", 0);
  }

  public static String getArticleTextSize() {
    return getPreferences().getString(articleTextSizeKey,
        ArticlePagerFragment.TextSize.Medium.toString());
  }

  /**
   * Null removes the key, so the getter falls back to Medium again; the broadcast is sent after
   * the write either way.
   */
  public static void setArticleTextSize(String size) {
    if (size == null) {
      getPreferences().edit().remove(articleTextSizeKey).apply();
    } else {
      getPreferences().edit().putString(articleTextSizeKey, size).apply();
    }

    LocalBroadcastManager.getInstance(AppDelegate.getAppContext())
        .sendBroadcast(new Intent("ArticleTextSizeChangedNotification"));
  }

  public static void setFirstLaunched(boolean launched) {
    getPreferences().edit().putBoolean(firstLaunchedKey, launched).apply();
  }

  /**
   * Returns true until setFirstLaunched(false) has been stored.
   */
  public static boolean isFirstLaunched() {
    return getPreferences().getBoolean(firstLaunchedKey, true);
  }

  public static void setPushEnabled(boolean enabled) {
    getPreferences().edit().putBoolean(pushEnabledKey, enabled).apply();
  }

  public static boolean isAdFree() {
    return getPreferences().getBoolean(adFreeKey, false);
  }

  public static boolean isShowRateAppScreen() {
    return getPreferences().getBoolean(showRateAppScreenKey, false);
  }

  public static void setShowRateAppScreen(boolean show) {
    getPreferences().edit().putBoolean(showRateAppScreenKey, show).apply();
  }

  private static AtomicBoolean espressoDetected;

  /**
   * Synchronized so the class lookup runs only once; the cached result never changes after that.
   */
  public static synchronized boolean isTestRun() {

    if (espressoDetected == null) {
      boolean found;
      try {
        Class.forName("android.support.test.espresso.Espresso");
        found = true;
      } catch (ClassNotFoundException e) {
        found = false;
      }
      espressoDetected = new AtomicBoolean(found);
    }
    return espressoDetected.get();
  }

}
