// Stand-in for ShortcutBadger (bundled with OneSignal): the real one talks to the device's launcher to
// badge the app icon, which can't be had here. This keeps the count in the app's SharedPreferences
// ("ShortcutBadger", key "badge_count") and logs it.
package com.onesignal.shortcutbadger;

import android.content.Context;
import android.util.Log;

public final class ShortcutBadger {
    private ShortcutBadger() {
    }

    /** Returns false for a negative count, which no badge can show. */
    public static boolean applyCount(Context context, int badgeCount) {
        if (badgeCount < 0)
            return false;
        context.getSharedPreferences("ShortcutBadger", Context.MODE_PRIVATE)
                .edit().putInt("badge_count", badgeCount).apply();
        Log.i("ShortcutBadger", "badge count " + badgeCount);
        return true;
    }
}
