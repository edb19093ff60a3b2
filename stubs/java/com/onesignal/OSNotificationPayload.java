// Stand-in for OneSignal's OSNotificationPayload: push can't arrive from OneSignal's servers here; this
// holds what a locally delivered push carries: its title, body and the app's additional data.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String title;
    public String body;
    public JSONObject additionalData;
}
