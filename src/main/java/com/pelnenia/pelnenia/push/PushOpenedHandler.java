/*
 * Opens LeftMenuActivity when a push notification is tapped, passing the payload's additional data
 * as a JSON string in the com.push.Data extra.
 */
package com.pelnenia.pelnenia.push;

import android.content.Intent;

import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

public class PushOpenedHandler implements OneSignal.NotificationOpenedHandler {

  @Override
  public void notificationOpened(OSNotificationOpenResult result) {

    Intent leftMenuActivity =
        new Intent(AppDelegate.getAppContext(), LeftMenuActivity.class);

    leftMenuActivity.putExtra("com.push.Data", result.notification.payload.additionalData.toString());
    // Required because the activity is started from the application context rather than from an
    // activity.
    leftMenuActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    AppDelegate.getAppContext().startActivity(leftMenuActivity);
  }
}
