// Stand-in for OneSignal's OSSubscriptionState: OneSignal's servers can't be had here, so the user id
// is the player id the local OneSignal stand-in gave this install (null before init).
package com.onesignal;

public class OSSubscriptionState {
    private final String userId;

    OSSubscriptionState(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
