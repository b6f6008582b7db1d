// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.credentials): Smart Lock: no credential is saved on this device and saving one is refused; the hint picker is the sign-in screen stand-in, which answers "cancelled".
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class CredentialsApi {
    public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        return new PendingResult<CredentialRequestResult>(new CredentialRequestResult(Status.CANCELED, null)) {
        };
    }

    public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        return new PendingResult<Status>(Status.CANCELED) {
        };
    }

    public PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request) {
        return PendingIntent.getActivity(client.context, 0, new Intent(client.context, SignInHubActivity.class), PendingIntent.FLAG_IMMUTABLE);
    }
}
