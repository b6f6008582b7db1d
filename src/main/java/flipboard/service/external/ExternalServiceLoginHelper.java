/*
 * Coordinates sign-in through Account Kit, Google, Facebook, Twitter and a Samsung account for one
 * activity. Each init method creates a per-service helper only when it is allowed, and signIn
 * launches that service's login flow. onActivityResult routes each returned result to the helper
 * whose request code matches, and that helper calls the shared ExternalServiceLoginResultListener.
 * Google also backs saved-credential lookup and saving. signIn needs the matching init method to
 * have run first, and the activity must forward its results to onActivityResult.
 */
package flipboard.service.external;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.identity.AuthHandler;
import com.twitter.sdk.android.core.identity.OAuthHandler;
import com.twitter.sdk.android.core.identity.SSOAuthHandler;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.internal.scribe.DefaultScribeClient;
import com.twitter.sdk.android.core.internal.scribe.EventNamespace;
import com.twitter.sdk.android.core.internal.scribe.TwitterCoreScribeClientHolder;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.AccountHelper;
import flipboard.util.FirstLaunchHelper;

import io.fabric.sdk.android.Fabric;

/**
 * A helper that handles login using one of its external services. Attempts to log into an external service
 * will result in a call to resultListener.
 */
public class ExternalServiceLoginHelper {
    /**
     * The activity that this helper will be called from.
     */
    private final FlipboardActivity activity;
    /**
     * When set, Facebook and Account Kit logins are not available, and Samsung login may be.
     */
    private final boolean linkOnly;
    /**
     * Receives the result of each login operation.
     */
    private final ExternalServiceLoginResultListener resultListener;
    /**
     * Each helper stays null until its init method succeeds. onActivityResult skips null helpers,
     * while signIn expects the chosen one to be set.
     */
    private AccountKitApiHelper accountKitHelper;
    private GoogleApiHelper googleHelper;
    private FacebookApiHelper facebookHelper;
    private TwitterApiHelper twitterHelper;
    private SamsungHelper samsungHelper;

    public ExternalServiceLoginHelper(FlipboardActivity fragmentActivity, boolean linkOnly, ExternalServiceLoginResultListener externalServiceLoginResultListener) {
        this.activity = fragmentActivity;
        this.linkOnly = linkOnly;
        this.resultListener = externalServiceLoginResultListener;
    }

    /**
     * Account Kit is set up only when linkAccount is true and linkOnly is false. For example,
     * linkAccount=true with linkOnly=true returns false and leaves accountKitHelper null.
     * requestCode is used both to launch the Account Kit activity and to recognise its result.
     */
    public final boolean initAccountKit(boolean linkAccount, int requestCode) {
        boolean result = linkAccount && !linkOnly;
        if (result) {
            this.accountKitHelper = new AccountKitApiHelper(activity, requestCode, resultListener);
        }
        return result;
    }

    /**
     * Creates the Google helper only when Play services report success. The returned flag tells
     * the caller whether Google sign-in and credential lookup can be offered.
     */
    public final boolean initGoogle(int requestCode, GoogleApiHelper.CredentialResultListener credentialResultListener) {
        boolean result = GoogleApiHelper.isAvailable(activity);
        if (result) {
            googleHelper = new GoogleApiHelper(activity, requestCode, resultListener, credentialResultListener);
        }
        return result;
    }

    /**
     * Facebook login is set up only when linkOnly is false.
     */
    public final boolean initFacebook() {
        boolean result = !linkOnly;
        if (result) {
            facebookHelper = new FacebookApiHelper(resultListener);
        }
        return result;
    }

    /**
     * Twitter has no precondition, so its helper is always created and true is returned.
     */
    public final boolean initTwitter() {
        twitterHelper = new TwitterApiHelper(resultListener);
        return true;
    }

    /**
     * The reverse of Facebook: this needs linkOnly to be true and SamsungHelper.isAvailable to
     * return true.
     */
    public final boolean initSamsung() {
        boolean result = linkOnly && SamsungHelper.isAvailable(activity);
        if (result) {
            samsungHelper = new SamsungHelper(resultListener);
        }
        return result;
    }

    /**
     * Attempt to log into one of the supported methods. The login helper of that method must have been
     * initiated, using init* methods.
     *
     * @param signInMode          the sign in mode being performed
     * @param isFirstLaunchMethod indicate is perform from the first launch
     */
    public final void signIn(AccountHelper.SignInMethod signInMode,
                             boolean isFirstLaunchMethod, boolean isNewAccount, String signInFrom) {
        // The tap is tracked before the network check, so it is recorded even when sign-in stops
        // for lack of a connection.
        FirstLaunchHelper.trackConnectTap(isFirstLaunchMethod, !isNewAccount, signInFrom, signInMode);
        // When this returns true, only a no_network error is logged and no login flow is launched.
        if (FirstLaunchHelper.showNoNetworkDialogIfOffline(activity)) {
            AccountHelper.logSignInError(UsageEvent.EventDataType.no_network.name(), signInMode, !isNewAccount);
        } else {
            switch (signInMode) {
                case facebookaccountkit: {
                    AccountKitApiHelper accountKitHelper = this.accountKitHelper;
                    Activity activity = this.activity;
                    // Any current Account Kit session is logged out first so the phone flow starts
                    // from a signed-out state.
                    if (AccountKit.getCurrentAccessToken() != null) {
                        AccountKit.logOut();
                    }
                    // Phone-number login with the TOKEN response type, so an access token is
                    // expected back; it is read in onActivityResult under
                    // accountKitHelper.requestCode.
                    AccountKitConfiguration.AccountKitConfigurationBuilder builder = new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE,
                            AccountKitActivity.ResponseType.TOKEN);
                    AccountKitActivity.TitleType titleType = AccountKitActivity.TitleType.APP_NAME;
                    AccountKitConfiguration configuration = builder.setTitleType(titleType).build();
                    // The configuration travels under the extra key that AccountKitActivity reads.
                    // The helper's request code lets onActivityResult match the result.
                    activity.startActivityForResult(new Intent(activity, AccountKitActivity.class)
                            .putExtra("com.facebook.accountkit.sdk.ACCOUNT_KIT_ACTIVITY_CONFIGURATION",
                            configuration), accountKitHelper.requestCode);
                    // Applies custom enter and exit animations to the Account Kit screen.
                    this.activity.overridePendingTransition(2130968616, 2130968618);
                    break;
                }
                case google: {
                    GoogleApiHelper googleHelper = this.googleHelper;
                    Activity activity = this.activity;
                    // Signs out of the previous Google session and clears any cached token before
                    // the sign-in intent is started under signInRequestCode.
                    googleHelper.signOut(activity);
                    activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleHelper.apiClient), googleHelper.signInRequestCode);
                    break;
                }
                case facebook: {
                    FacebookApiHelper facebookHelper = this.facebookHelper;
                    FlipboardActivity activity = this.activity;
                    // A new callback is registered on each attempt. The Facebook SDK delivers the
                    // outcome to it once onActivityResult passes the result to callbackManager.
                    FacebookLoginCallback callback = new FacebookLoginCallback(facebookHelper);
                    LoginManager.getInstance().registerCallback(facebookHelper.callbackManager, callback);
                    // Requests the read permissions parsed from the config setting.
                    LoginManager.getInstance().logInWithReadPermissions(activity, facebookHelper.readPermissions);
                    break;
                }
                case twitter: {
                    TwitterApiHelper twitterHelper = this.twitterHelper;
                    Activity activity = this.activity;
                    TwitterAuthClient authClient = twitterHelper.authClient;
                    TwitterLoginCallback callback = new TwitterLoginCallback(twitterHelper, activity);
                    if (activity == null) {
                        throw new IllegalArgumentException("Activity must not be null.");
                    }
                    // A finishing activity only causes an error to be logged. No login starts and
                    // the listener is not called.
                    if (activity.isFinishing()) {
                        Fabric.getLogger().e("Twitter", "Cannot authorize, activity is finishing.", null);
                        break;
                    }
                    // Records a login impression event when a scribe client exists.
                    DefaultScribeClient scribeClient = TwitterCoreScribeClientHolder.getScribeClient();
                    if (scribeClient != null) {
                        scribeClient.scribe(new EventNamespace.Builder().setClient("android").setPage("login").setSection("")
                                .setComponent("").setElement("").setAction("impression").builder());
                    }
                    // Pairs the callback with the client's session manager. The same wrapper is
                    // shared by the SSO and OAuth attempts.
                    TwitterAuthClient.CallbackWrapper wrapper = new TwitterAuthClient.CallbackWrapper(authClient.sessionManager, callback);
                    boolean authorized;
                    // Single sign-on is tried first when available. If it is unavailable or
                    // beginAuthorize does not start it, OAuth is tried next. If OAuth cannot start
                    // either, the wrapper reports a failure to TwitterLoginCallback.
                    if (SSOAuthHandler.isAvailable((Context) activity)) {
                        Fabric.getLogger().d("Twitter", "Using SSO");
                        authorized = authClient.authState.beginAuthorize(activity, new SSOAuthHandler(authClient.authConfig, wrapper, TwitterAuthConfig.getRequestCode()));
                    } else {
                        authorized = false;
                    }
                    if (!authorized) {
                        Fabric.getLogger().d("Twitter", "Using OAuth");
                        if (!authClient.authState.beginAuthorize(activity, new OAuthHandler(authClient.authConfig, wrapper, TwitterAuthConfig.getRequestCode()))) {
                            wrapper.failure(new TwitterAuthException("Authorize failed."));
                        }
                    }
                    break;
                }
                case samsung: {
                    SamsungHelper samsungHelper = this.samsungHelper;
                    Activity activity = this.activity;
                    Intent intent = new Intent();
                    // Opens the Samsung account screen by explicit package and class. Its result
                    // returns under signInRequestCode and, if the disclaimer was accepted, leads
                    // to a second request for the access token.
                    intent.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView");
                    intent.putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID");
                    intent.putExtra("client_secret", "YOUR_SAMSUNG_CLIENT_SECRET");
                    intent.putExtra("account_mode", "AGREE_TO_DISCLAIMER");
                    intent.putExtra("OSP_VER", "OSP_02");
                    activity.startActivityForResult(intent, samsungHelper.signInRequestCode);
                    break;
                }
                // Sign-in methods without a case here do nothing.
                default:
                    break;
            }
        }
    }

    /**
     * Start a chain of commands that will try to find a known credential on the device, and report it to
     * the GoogleApiHelper.CredentialResultListener.
     */
    public final boolean requestSavedCredentials(boolean isNewAccount) {
        // The return value only tells whether Google is set up. It is true even when the device is
        // offline and no lookup runs; the credential itself arrives through the
        // CredentialResultListener.
        boolean google = this.googleHelper != null;
        if (google) {
            if (FirstLaunchHelper.showNoNetworkDialogIfOffline(activity)) {
                AccountHelper.logSignInError(UsageEvent.EventDataType.no_network.name(),
                        AccountHelper.SignInMethod.flipboard, !isNewAccount);
            } else {
                GoogleApiHelper helper = googleHelper;
                final FlipboardActivity activity = this.activity;
                // Handed to CredentialRequestCallback together with the activity. onActivityResult
                // handles results that come back under this code.
                int requestCode = helper.credentialRequestCode;
                GoogleApiHelper.CredentialResultCallback credentialResultCallback =
                        new CredentialOrHintCallback(helper, activity);
                // Without an API client the lookup is skipped and the chain goes straight to the
                // hint path. requestHint then also returns false, so the listener ends up with
                // onCredentialPicked(null).
                if (helper.apiClient == null) {
                    credentialResultCallback.onNoCredentials();
                } else {
                    // Asks for saved credentials that include password logins.
                    CredentialRequest request = new CredentialRequest.Builder().setPasswordLoginSupported(true).build();
                    Auth.CredentialsApi.request(helper.apiClient, request).setResultCallback(new CredentialRequestCallback(helper, credentialResultCallback, activity, requestCode));
                }
            }
        }
        return google;
    }

    public final void saveCredential(AccountHelper.UserCredential userCredential,
                                     final GoogleApiHelper.CredentialSaveResultListener credentialSaveResultListener) {
        // A missing Google helper or a null credential still completes the listener, so callers
        // can continue without waiting on a save.
        if (this.googleHelper == null || userCredential == null) {
            credentialSaveResultListener.onComplete();
            return;
        }
        GoogleApiHelper googleApiHelper = this.googleHelper;
        FlipboardActivity flipboardActivity = this.activity;
        String id = userCredential.getUsername();
        String password = userCredential.getPassword();
        // A save is attempted only on a connected client. Otherwise the listener completes
        // immediately and nothing is stored.
        if (googleApiHelper.apiClient == null || !googleApiHelper.apiClient.isConnected()) {
            credentialSaveResultListener.onComplete();
            return;
        }
        // The username becomes the credential ID and the password is attached. The result goes to
        // CredentialSaveCallback.
        Credential credential = new Credential.Builder(id).setPassword(password).build();
        Auth.CredentialsApi.save(googleApiHelper.apiClient, credential).setResultCallback(new CredentialSaveCallback(googleApiHelper, credentialSaveResultListener, flipboardActivity));
    }

    /**
     * Offers the result to the helpers in this order: Facebook, Google, Account Kit, Twitter,
     * Samsung. It returns true as soon as one claims the result. Request codes must therefore
     * differ across helpers: if Account Kit also used 128, Google's credential branch would take
     * the result and Account Kit would never see it.
     */
    public final boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Facebook's CallbackManager reports whether the request code belonged to a login it
        // started.
        if (this.facebookHelper != null && this.facebookHelper.callbackManager.onActivityResult(requestCode, resultCode, intent)) {
            return true;
        }
        if (this.googleHelper != null) {
            GoogleApiHelper googleApiHelper = this.googleHelper;
            FlipboardActivity flipboardActivity = this.activity;
            boolean handled = true;
            if (requestCode == googleApiHelper.credentialRequestCode) {
                // RESULT_OK means success; a credential is marked as saved so the caller can
                // skip asking for a password.
                if (resultCode == Activity.RESULT_OK) {
                    AccountHelper.UserCredential credential = GoogleApiHelper.readCredential(intent);
                    // RESULT_OK without a readable credential in the intent is reported as nothing
                    // picked.
                    if (credential == null) {
                        googleApiHelper.credentialListener.onCredentialPicked(null);
                    } else {
                        credential.fromSavedCredentials = true;
                        googleApiHelper.credentialListener.onCredentialRetrieved(credential);
                    }
                } else if (resultCode == 1001) {
                    // Result code 1001 is treated like an empty pick. RESULT_CANCELED instead asks
                    // the listener to start a SignInMethod.flipboard sign-in. Any other code
                    // produces no callback but still counts as handled.
                    googleApiHelper.credentialListener.onCredentialPicked(null);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    googleApiHelper.credentialListener.onSignInRequested(AccountHelper.SignInMethod.flipboard);
                }
            } else if (requestCode == googleApiHelper.hintRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    // A picked hint is passed on with fromSmartLock set but fromSavedCredentials
                    // left unset. Any other result code, including cancel, reports null.
                    googleApiHelper.credentialListener.onCredentialPicked(GoogleApiHelper.readCredential(intent));
                } else {
                    googleApiHelper.credentialListener.onCredentialPicked(null);
                }
            } else if (requestCode == googleApiHelper.saveRequestCode) {
                // A listener is parked only when a save started a resolution. It is completed once
                // and then cleared, so a stray result under the same code does nothing.
                if (googleApiHelper.saveListener != null) {
                    googleApiHelper.saveListener.onComplete();
                    googleApiHelper.saveListener = null;
                }
            } else if (requestCode == googleApiHelper.signInRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    // Fetching the token blocks, so it runs in the background; see
                    // GoogleTokenFetcher.
                    FlipboardManager.instance.runInBackground(new GoogleTokenFetcher(googleApiHelper, intent, flipboardActivity));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Sign-in result codes other than RESULT_OK and RESULT_CANCELED produce no
                    // callback but are still reported as handled.
                    googleApiHelper.resultListener.onLoginCancelled(AccountHelper.SignInMethod.google);
                }
            } else {
                // An unknown code falls through so the remaining helpers get a chance.
                handled = false;
            }
            if (handled) {
                return true;
            }
        }
        // Any result code other than RESULT_CANCELED is treated as a possible success, and the
        // token is read from the Account Kit result extra.
        if (this.accountKitHelper != null && this.accountKitHelper.requestCode == requestCode) {
            if (resultCode == Activity.RESULT_CANCELED) {
                this.accountKitHelper.resultListener.onLoginCancelled(AccountHelper.SignInMethod.facebookaccountkit);
            } else {
                String token = null;
                if (intent != null) {
                    AccountKitLoginResult accountKitLoginResult = (AccountKitLoginResult) intent.getParcelableExtra("account_kit_log_in_result");
                    // A missing result, an error or a cancelled result leaves token null, which
                    // becomes an empty_token failure below.
                    if (!(accountKitLoginResult == null || accountKitLoginResult.getError() != null || accountKitLoginResult.wasCancelled())) {
                        AccessToken accessToken = accountKitLoginResult.getAccessToken();
                        if (accessToken != null) {
                            token = accessToken.getToken();
                        } else {
                            token = null;
                        }
                    }
                }
                if (token != null) {
                    this.accountKitHelper.resultListener.onLoginSucceeded("facebookaccountkit", token, null);
                } else {
                    this.accountKitHelper.resultListener.onLoginFailed("facebookaccountkit", null, UsageEvent.EventDataType.empty_token.name());
                }
            }
            return true;
        }
        if (this.twitterHelper != null) {
            TwitterApiHelper twitterApiHelper = this.twitterHelper;
            // Twitter's request code comes from the SDK config, not from this helper. A matching
            // result counts as handled even when no authorization is in progress.
            boolean handled = TwitterAuthConfig.getRequestCode() == requestCode;
            if (handled) {
                TwitterAuthClient twitterAuthClient = twitterApiHelper.authClient;
                Fabric.getLogger().d("Twitter", "onActivityResult called with " + requestCode + " " + resultCode);
                if (!twitterAuthClient.authState.isAuthorizeInProgress()) {
                    Fabric.getLogger().e("Twitter", "Authorize not in progress", null);
                } else {
                    AuthHandler authHandler = twitterAuthClient.authState.authHandlerRef.get();
                    // The handler stored by beginAuthorize processes the result. The authorization
                    // state is ended only when the handler accepts it.
                    if (authHandler != null && authHandler.handleOnActivityResult(requestCode, resultCode, intent)) {
                        twitterAuthClient.authState.endAuthorize();
                    }
                }
            }
            if (handled) {
                return true;
            }
        }
        if (this.samsungHelper != null) {
            SamsungHelper samsungHelper = this.samsungHelper;
            FlipboardActivity flipboardActivity2 = this.activity;
            boolean handled = true;
            if (requestCode == samsungHelper.signInRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    // RESULT_OK alone is not enough: the returned intent must also confirm that
                    // the disclaimer was accepted. Otherwise login fails with
                    // need_agree_to_disclaimer.
                    if (intent == null || !intent.getBooleanExtra("is_agree_to_disclaimer", false)) {
                        samsungHelper.resultListener.onLoginFailed("samsung", flipboardActivity2.getString(R.string.error_title), "need_agree_to_disclaimer");
                    } else {
                        // Second step: request an access token together with these account fields.
                        // The answer returns under accessTokenRequestCode.
                        String[] additionalFields = new String[]{"api_server_url", "auth_server_url", "login_id", "login_id_type"};
                        Intent tokenIntent = new Intent("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN");
                        tokenIntent.putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID");
                        tokenIntent.putExtra("client_secret", "YOUR_SAMSUNG_CLIENT_SECRET");
                        tokenIntent.putExtra("additional", additionalFields);
                        flipboardActivity2.startActivityForResult(tokenIntent, samsungHelper.accessTokenRequestCode);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    samsungHelper.resultListener.onLoginCancelled(AccountHelper.SignInMethod.samsung);
                } else {
                    // Any other result code is reported as not being logged in to a Samsung
                    // account.
                    samsungHelper.resultListener.onLoginFailed("samsung", flipboardActivity2.getString(R.string.flipboard_authentication_dialog_title), "not_logged_in_to_samsung_account");
                }
            } else if (requestCode == samsungHelper.accessTokenRequestCode) {
                String token = intent != null ? intent.getStringExtra("access_token") : null;
                // A token request with any result code other than RESULT_OK or RESULT_CANCELED
                // produces no callback.
                if (resultCode == Activity.RESULT_OK) {
                    if (token != null) {
                        // extractAccountInfo builds the third argument from the same intent; the
                        // Account Kit, Facebook and Google paths pass null there.
                        samsungHelper.resultListener.onLoginSucceeded("samsung", token, SamsungHelper.extractAccountInfo(intent));
                    } else {
                        samsungHelper.resultListener.onLoginFailed("samsung", null, UsageEvent.EventDataType.empty_token.name());
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    samsungHelper.resultListener.onLoginCancelled(AccountHelper.SignInMethod.samsung);
                }
            } else {
                handled = false;
            }
            if (handled) {
                return true;
            }
        }
        // Codes unknown to every helper return false, leaving them to the caller.
        return false;
    }
}
