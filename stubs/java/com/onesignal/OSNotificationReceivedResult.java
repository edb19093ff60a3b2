// Stand-in for OneSignal's OSNotificationReceivedResult: push can't arrive from OneSignal's servers
// here; this hands a push given to NotificationExtenderService to the app's onNotificationProcessing.
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
}
