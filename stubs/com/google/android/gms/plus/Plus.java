// Stand-in for Google Play services sign-in (com.google.android.gms.plus): the Google+ API's name.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
    public static final Api<Object> API = new Api<>("plus");
}
