// Stand-in for Facebook Account Kit (com.facebook.accountkit.ui): how the user proves who they are.
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE
}
