// Stand-in for Google Play services sign-in (com.google.android.gms.common.api): names one of the Play services APIs a client uses.
package com.google.android.gms.common.api;

public final class Api<O> {
    public final String name;

    public Api(String name) {
        this.name = name;
    }
}
