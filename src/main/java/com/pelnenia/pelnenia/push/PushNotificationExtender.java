/*
 * Intercepts incoming OneSignal notifications. A payload whose additional data has rate set to
 * true shows nothing; instead it arms the rate-app screen and logs an analytics event. Any other
 * payload is displayed, tinted with the app's notification color.
 */
package com.pelnenia.pelnenia.push;

import android.support.v4.app.NotificationCompat;

import com.pelnenia.pelnenia.helpers2.Analytics;
import com.pelnenia.pelnenia.helpers2.AppSettings;
import com.pelnenia.raptorsrapture.R;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationExtender extends NotificationExtenderService {

  @Override
  protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {

    JSONObject data = receivedResult.payload.additionalData;

    boolean silentRate = false;

    try {
      // getString throws JSONException when the key is absent, which leaves silentRate false.
      if (data != null && data.getString("rate") != null)
        silentRate = data.getString("rate").equalsIgnoreCase("true");
    } catch (JSONException e) {
    }

    if (!silentRate) {
      NotificationExtenderService.OverrideSettings overrideSettings = new NotificationExtenderService.OverrideSettings();
      overrideSettings.extender = new NotificationCompat.Extender() {
        @Override
        public NotificationCompat.Builder extend(NotificationCompat.Builder notificationBuilder) {

          // Drops the leading character; for "#FF112233" the hex FF112233 exceeds int range and
          // intValue keeps the low 32 bits, giving the ARGB int 0xFF112233.
          String color = getString(R.string.notificationBackground).substring(1);

          return notificationBuilder.setColor(new BigInteger(color, 16).intValue());
        }
      };

      displayNotification(overrideSettings);
    } else {
      AppSettings.setShowRateAppScreen(true);
      Analytics.trackEvent("android-app-review-armed", null, null, null);
    }

    return true;
  }

}
