// Stand-in for OneSignal's OSNotification: push can't arrive from OneSignal's servers here; this just
// holds the payload of a locally delivered notification.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
