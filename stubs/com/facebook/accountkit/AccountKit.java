// Stand-in for Facebook Account Kit (com.facebook.accountkit): the Account Kit session; nobody ever signs in here, so there is no current token.
package com.facebook.accountkit;

public final class AccountKit {
    private static AccessToken currentAccessToken;

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void logOut() {
        currentAccessToken = null;
    }
}
