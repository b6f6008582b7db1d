// Stand-in for Google Play services' GooglePlayServicesRepairableException (com.google.android.gms.common), which the advertising
// id lookup may throw; the stand-in lookup never does.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
