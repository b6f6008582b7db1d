package flipboard.service.external;

import android.app.Activity;

/**
 * Account Kit (phone number) sign-in: the request code its screen answers on, and who hears the result.
 */
public class AccountKitApiHelper {
    final int requestCode;
    final ExternalServiceLoginResultListener resultListener;

    /**
     * The activity is not kept; only the request code and listener are.
     */
    public AccountKitApiHelper(Activity activity, int requestCode, ExternalServiceLoginResultListener resultListener) {
        this.requestCode = requestCode;
        this.resultListener = resultListener;
    }
}
