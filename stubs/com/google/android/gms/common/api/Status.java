// Stand-in for Google Play services sign-in (com.google.android.gms.common.api): a call's status code; with no Google account on the device nothing succeeds and nothing can be resolved.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public final class Status implements Result {
    /** The call was answered with "cancelled" (CommonStatusCodes.CANCELED). */
    public static final Status CANCELED = new Status(16);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    /**
     * Never has a resolution here, so starting one always throws.
     */
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution");
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
