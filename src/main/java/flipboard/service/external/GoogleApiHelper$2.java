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
class GoogleApiHelper$2 implements ResultCallback<CredentialRequestResult> {
    final GoogleApiHelper val$helper;
    final GoogleApiHelper.CredentialResultCallback val$callback;
    final Activity val$activity;
    final int val$requestCode;

    GoogleApiHelper$2(GoogleApiHelper this$0, GoogleApiHelper.CredentialResultCallback callback, Activity activity, int requestCode) {
        val$helper = this$0;
        val$callback = callback;
        val$activity = activity;
        val$requestCode = requestCode;
    }

    @Override
    public final void onResult(CredentialRequestResult result) {
        Status status = result.getStatus();
        Credential credential = result.getCredential();
        if (status.isSuccess() && credential != null) {
            val$callback.onCredentialReady(new AccountHelper.UserCredential(credential.getId(), credential.getName(), credential.getPassword(), null, false));
        } else if (status.hasResolution()) {
            try {
                status.startResolutionForResult(val$activity, val$requestCode);
            } catch (IntentSender.SendIntentException e) {
                val$callback.onNoCredentials();
            }
        } else {
            val$callback.onNoCredentials();
        }
    }
}
