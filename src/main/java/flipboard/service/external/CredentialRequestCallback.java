/*
 * Decides between three outcomes of a Google credential request by checking the status first and
 * the credential second. Each result leads to exactly one call on the callback, except when the
 * picker opens: that outcome arrives later through the activity rather than here.
 */
package flipboard.service.external;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import flipboard.util.AccountHelper;

/**
 * A saved credential is handed on at once; one that needs the user's choice shows the picker,
 * whose result comes back on the request code; otherwise there are no credentials.
 */
class CredentialRequestCallback implements ResultCallback<CredentialRequestResult> {
    final GoogleApiHelper helper;
    final GoogleApiHelper.CredentialResultCallback callback;
    final Activity activity;
    /**
     * The activity must watch for this code in its activity-result handling to receive the
     * picker's answer.
     */
    final int requestCode;

    CredentialRequestCallback(GoogleApiHelper helper, GoogleApiHelper.CredentialResultCallback callback, Activity activity, int requestCode) {
        this.helper = helper;
        this.callback = callback;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void onResult(CredentialRequestResult result) {
        Status status = result.getStatus();
        Credential credential = result.getCredential();
        // Success alone is not enough. A successful status with a null credential falls through to
        // the resolution check.
        if (status.isSuccess() && credential != null) {
            // Only the credential's id, name and password are carried over; the last two arguments
            // are fixed to null and false.
            callback.onCredentialReady(new AccountHelper.UserCredential(credential.getId(), credential.getName(), credential.getPassword(), null, false));
        } else if (status.hasResolution()) {
            try {
                status.startResolutionForResult(activity, requestCode);
            } catch (IntentSender.SendIntentException e) {
                // When the picker cannot be launched, the caller is told there are no credentials,
                // so it still hears an outcome.
                callback.onNoCredentials();
            }
        } else {
            callback.onNoCredentials();
        }
    }
}
