// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.credentials): an id token of a credential.
package com.google.android.gms.auth.api.credentials;

public class IdToken {
    private final String idToken;

    public IdToken(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
