// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (com.google.android.gms.common), which the advertising
// id lookup may throw; the stand-in lookup never does.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
