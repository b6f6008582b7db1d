/*
 * Reacts to the result of saving a credential through the Credentials API. The listener is
 * completed at once on success, on a failure without resolution, and when the resolution intent
 * cannot be sent. When a resolution is started, the listener is parked on the helper and completed
 * later from onActivityResult.
 */
package flipboard.service.external;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

class CredentialSaveCallback implements ResultCallback<Status> {
    final GoogleApiHelper val$helper;
    final GoogleApiHelper.CredentialSaveResultListener val$listener;
    final Activity val$activity;

    CredentialSaveCallback(GoogleApiHelper this$0, GoogleApiHelper.CredentialSaveResultListener credentialSaveResultListener, Activity activity) {
        val$helper = this$0;
        val$listener = credentialSaveResultListener;
        val$activity = activity;
    }

    @Override
    public final void onResult(Status status) {
        if (status.isSuccess()) {
            val$listener.onComplete();
        } else if (status.hasResolution()) {
            try {
                // Stored before the resolution starts so that the saveRequestCode branch of
                // onActivityResult can complete the listener and then clear it.
                val$helper.saveListener = val$listener;
                status.startResolutionForResult(val$activity, val$helper.saveRequestCode);
            } catch (IntentSender.SendIntentException e) {
                val$listener.onComplete();
            }
        } else {
            val$listener.onComplete();
        }
    }
}
