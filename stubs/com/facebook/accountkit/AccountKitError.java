// Stand-in for Facebook Account Kit (com.facebook.accountkit): an Account Kit login error.
package com.facebook.accountkit;

public class AccountKitError {
    public final String message;

    public AccountKitError(String message) {
        this.message = message;
    }
}
