/*
 * Handles the result of a saved-credential lookup for GoogleApiHelper. A found credential is
 * flagged as saved and passed on. When none is found, the hint picker is tried, and if that cannot
 * start, a null pick is reported.
 */
package flipboard.service.external;

import android.app.Activity;

import flipboard.util.AccountHelper;

class CredentialOrHintCallback implements GoogleApiHelper.CredentialResultCallback {
    final GoogleApiHelper helper;
    final Activity activity;

    CredentialOrHintCallback(GoogleApiHelper helper, Activity activity) {
        this.helper = helper;
        this.activity = activity;
    }

    @Override
    public final void onCredentialReady(AccountHelper.UserCredential userCredential) {
        userCredential.fromSavedCredentials = true;
        helper.credentialListener.onCredentialRetrieved(userCredential);
    }

    @Override
    public final void onNoCredentials() {
        // requestHint returns false only when there is no API client or the picker intent cannot
        // be sent, and only then is null reported here. Otherwise the answer arrives later through
        // onActivityResult under hintRequestCode.
        if (!helper.requestHint(activity, helper.hintRequestCode)) {
            helper.credentialListener.onCredentialPicked(null);
        }
    }
}
