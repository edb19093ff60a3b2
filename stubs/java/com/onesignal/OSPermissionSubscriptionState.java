// Stand-in for OneSignal's OSPermissionSubscriptionState: OneSignal's servers can't be had here, so
// this is a snapshot of the local subscription (see OneSignal), taken when it is asked for.
package com.onesignal;

public class OSPermissionSubscriptionState {
    private final OSSubscriptionState subscriptionStatus;

    OSPermissionSubscriptionState(OSSubscriptionState subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public OSSubscriptionState getSubscriptionStatus() {
        return subscriptionStatus;
    }
}
