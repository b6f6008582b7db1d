package flipboard.service.external;

import java.util.Map;

import flipboard.util.AccountHelper;

/**
 * Receives the outcome of a sign-in with another service: its token, a failure (a message to show
 * and the error type that is logged), or the user's cancel.
 */
public interface ExternalServiceLoginResultListener {
    /**
     * accountInfo may be null; the Facebook and Google callers here pass null.
     */
    void onLoginSucceeded(String service, String token, Map<String, String> accountInfo);

    void onLoginFailed(String service, String message, String errorType);

    /**
     * A cancel carries the sign-in method, not a service name.
     */
    void onLoginCancelled(AccountHelper.SignInMethod signInMethod);
}
