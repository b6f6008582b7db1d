// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin): Google sign-in: its screen is SignInHubActivity, which answers that sign-in was cancelled.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.context, SignInHubActivity.class);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        // Only an email extra makes a success here.
        String email = data == null ? null : data.getStringExtra("email");
        return email == null ? new GoogleSignInResult(null, Status.CANCELED) : new GoogleSignInResult(new GoogleSignInAccount(email), new Status(0));
    }

    public void signOut(GoogleApiClient client) {
    }
}
