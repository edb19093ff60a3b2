// Stand-in for OneSignal's OSNotificationOpenResult: push can't arrive from OneSignal's servers here;
// this carries a locally opened notification to the app's handler (see OneSignal.handleNotificationOpened).
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
