// Stand-in for Facebook Account Kit (com.facebook.accountkit): an Account Kit access token.
package com.facebook.accountkit;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
