package flipboard.service.external;

import android.app.Activity;

import flipboard.util.AccountHelper;

/**
 * A retrieved saved credential is passed on marked as saved. With no credential, the hint picker
 * is tried, and only if it cannot be shown is null reported.
 */
class GoogleApiHelper$1 implements GoogleApiHelper.CredentialResultCallback {
    final GoogleApiHelper val$helper;
    final Activity val$activity;

    GoogleApiHelper$1(GoogleApiHelper this$0, Activity activity) {
        val$helper = this$0;
        val$activity = activity;
    }

    @Override
    public final void onCredentialReady(AccountHelper.UserCredential userCredential) {
        userCredential.fromSavedCredentials = true;
        val$helper.credentialListener.onCredentialRetrieved(userCredential);
    }

    @Override
    public final void onNoCredentials() {
        if (!val$helper.requestHint(val$activity, val$helper.hintRequestCode)) {
            val$helper.credentialListener.onCredentialPicked(null);
        }
    }
}
