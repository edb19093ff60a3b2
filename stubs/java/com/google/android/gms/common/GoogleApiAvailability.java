// Stand-in for Google Play services' GoogleApiAvailability: the real class asks the device's Google
// Play services app, which can't be had here. Push goes through the local OneSignal stand-in, which
// needs no Play services, so availability is reported as SUCCESS (0). For any other code it can still
// build a plain dialog saying that Google Play services are missing.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final int SUCCESS = 0;
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        // Any nonzero code counts; the real class accepts only certain codes, like missing
        // services.
        return errorCode != SUCCESS;
    }

    /** requestCode is unused: there is no resolution activity to start here. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are missing or unusable on this device (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
