// Stand-in for Google Play services (a sign-in service, not rebuilt here): the outcome of a
// connection attempt, with the Intent of the sign-in screen that resolves it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;
    private final Intent resolution;

    public ConnectionResult(int errorCode, Intent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * True whenever an Intent is set, even with SUCCESS; in the library, a resolution also needs a
     * nonzero code.
     */
    public boolean hasResolution() {
        return resolution != null;
    }

    /**
     * Starts the Intent directly, where the library sends a PendingIntent.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        try {
            activity.startActivityForResult(resolution, requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + ", resolution=" + resolution + "}";
    }
}
