// Stand-in for Google Play services sign-in (com.google.android.gms.auth): OAuth tokens of a Google account; with no Google accounts on the device none can be had.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        throw new GoogleAuthException("No Google account " + accountName + " on this device");
    }

    /**
     * Does nothing here, unlike Play services.
     */
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}
