// Stand-in for Facebook Account Kit (com.facebook.accountkit): the outcome of the Account Kit screen, put in its result intent.
package com.facebook.accountkit;

import android.os.Parcelable;

public interface AccountKitLoginResult extends Parcelable {
    AccessToken getAccessToken();

    AccountKitError getError();

    boolean wasCancelled();
}
