// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api): the sign-in and Smart Lock APIs.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {
    /**
     * Takes no options here. Play services' own API takes Auth.AuthCredentialsOptions.
     */
    public static final Api<Object> CREDENTIALS_API = new Api<>("credentials");
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("signin");
    public static final CredentialsApi CredentialsApi = new CredentialsApi();
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
