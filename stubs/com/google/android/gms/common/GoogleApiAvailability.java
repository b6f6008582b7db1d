// Stand-in for Google Play services sign-in (com.google.android.gms.common): reports the stand-in Play services as available (0, SUCCESS), so that Google sign-in is offered and reaches its stand-in.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always 0, even without Play services.
        return 0;
    }
}
