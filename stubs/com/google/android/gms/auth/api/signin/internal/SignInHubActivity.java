// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin.internal): the Google sign-in and account-picker screen; there is no Google account to pick, so it answers "cancelled" at once.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
