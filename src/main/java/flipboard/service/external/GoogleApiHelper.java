/*
 * Holds the Google Play services state for sign-in and credentials. It keeps one GoogleApiClient
 * with the Credentials, Google Sign-In and Plus APIs, the request codes that tell results apart,
 * and the account and token from the latest sign-in. The login helper launches intents with these
 * fields and reads them back in onActivityResult. GoogleTokenFetcher fills in account and
 * accessToken, and signOut clears the token. The class also reads credentials from returned
 * intents and starts the hint picker.
 */
package flipboard.service.external;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import flipboard.util.AccountHelper;

import java.io.IOException;

public class GoogleApiHelper {
    /**
     * The credential, hint and save codes are fixed, while signInRequestCode comes from the
     * caller. The caller's code must differ from the fixed ones, because onActivityResult compares
     * codes in the order credential, hint, save, sign-in.
     */
    final int credentialRequestCode;
    final int hintRequestCode;
    final int saveRequestCode;
    /**
     * Request code of the Google sign in intent, also used to recover from auth errors.
     */
    final int signInRequestCode;
    /**
     * Set by GoogleTokenFetcher after a token fetch. signOut uses it to clear the cached token and
     * then resets it to null.
     */
    String accessToken;
    GoogleSignInAccount account;
    /**
     * Set only while a save resolution is pending; onActivityResult completes it and then clears
     * it.
     */
    CredentialSaveResultListener saveListener;
    final CredentialResultListener credentialListener;
    GoogleApiClient apiClient;
    final ExternalServiceLoginResultListener resultListener;

    public GoogleApiHelper(FragmentActivity fragmentActivity, int signInRequestCode, ExternalServiceLoginResultListener externalServiceLoginResultListener, CredentialResultListener credentialResultListener) {
        this.credentialRequestCode = 128;
        this.hintRequestCode = 130;
        this.saveRequestCode = 129;
        this.signInRequestCode = signInRequestCode;
        this.resultListener = externalServiceLoginResultListener;
        this.credentialListener = credentialResultListener;
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestId().build();
        // enableAutoManage ties connecting and disconnecting the client to the activity's
        // lifecycle, so the client may not be connected yet when used. That is why signOut and
        // saveCredential check isConnected.
        GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(fragmentActivity).enableAutoManage(fragmentActivity, 0, null);
        this.apiClient = clientBuilder.addApi(Auth.CREDENTIALS_API).addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions).addApi(Plus.API).build();
    }

    public static boolean isAvailable(Context context) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // 0 is ConnectionResult.SUCCESS, so any other status makes Google unavailable.
        return status == 0;
    }

    static AccountHelper.UserCredential readCredential(Intent intent) {
        if (intent != null) {
            Credential credential = (Credential) intent.getParcelableExtra("com.google.android.gms.credentials.Credential");
            if (credential != null) {
                // Only the first ID token is used; a credential with no ID tokens gets null.
                String idToken = credential.getIdTokens().isEmpty() ? null : credential.getIdTokens().get(0).getIdToken();
                AccountHelper.UserCredential userCredential = new AccountHelper.UserCredential(credential.getId(), credential.getName(), credential.getPassword(), idToken, true);
                // fromSmartLock is set for every credential read here. fromSavedCredentials is
                // left to callers: the credential branch sets it and the hint branch does not.
                userCredential.fromSmartLock = true;
                return userCredential;
            }
        }
        return null;
    }

    final void signOut(Context context) {
        // The session is signed out only on a connected client, but the token is cleared
        // regardless. accessToken is reset even if clearToken throws.
        if (this.apiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(this.apiClient);
        }
        if (this.accessToken != null) {
            try {
                GoogleAuthUtil.clearToken(context, accessToken);
            } catch (GoogleAuthException | IOException e) {
                e.printStackTrace();
            }
            this.accessToken = null;
        }
    }

    final boolean requestHint(Activity activity, int requestCode) {
        if (this.apiClient == null) {
            return false;
        }
        // The picker offers email identifiers of Google accounts and shows a cancel button. The
        // chosen hint returns under requestCode.
        HintRequest hintRequest = new HintRequest.Builder()
                .setHintPickerConfig(new CredentialPickerConfig.Builder().setPrompt(1).setShowCancelButton(true).build())
                .setEmailAddressIdentifierSupported(true)
                .setAccountTypes("https://accounts.google.com")
                .build();
        try {
            activity.startIntentSenderForResult(Auth.CredentialsApi.getHintPickerIntent(this.apiClient, hintRequest).getIntentSender(), requestCode, null, 0, 0, 0);
            return true;
        } catch (IntentSender.SendIntentException e) {
            return false;
        }
    }

    /**
     * Receives the outcome of credential lookup. onCredentialRetrieved gets a saved credential;
     * onCredentialPicked gets a hint, or null when nothing was chosen; onSignInRequested is called
     * when the saved-credential prompt is cancelled.
     */
    public interface CredentialResultListener {
        void onCredentialPicked(AccountHelper.UserCredential userCredential);

        void onCredentialRetrieved(AccountHelper.UserCredential userCredential);

        void onSignInRequested(AccountHelper.SignInMethod signInMethod);
    }

    public interface CredentialSaveResultListener {
        void onComplete();
    }

    /**
     * Intermediate step between the credential request and the listener: either a credential was
     * found or none was.
     */
    interface CredentialResultCallback {
        void onCredentialReady(AccountHelper.UserCredential userCredential);

        void onNoCredentials();
    }
}
