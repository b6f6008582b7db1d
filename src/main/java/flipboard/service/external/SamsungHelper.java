package flipboard.service.external;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Samsung account sign-in, through the Samsung account app: its request codes, and who hears the
 * result.
 */
public class SamsungHelper {
    /**
     * Package of the Samsung account app, looked up to tell whether sign-in through it can be
     * offered.
     */
    private static final String SAMSUNG_ACCOUNT_PACKAGE = "com.osp.app.signin";
    /**
     * Request codes for the two sign-in steps; results are told apart by these values, so they
     * must stay distinct.
     */
    final int signInRequestCode = 701;
    final int accessTokenRequestCode = 702;
    final ExternalServiceLoginResultListener resultListener;

    public SamsungHelper(ExternalServiceLoginResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /** Whether the Samsung account app is installed. */
    static boolean isAvailable(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed.
            context.getPackageManager().getPackageInfo(SAMSUNG_ACCOUNT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The account fields asked for with the access token. */
    static Map<String, String> extractAccountInfo(Intent intent) {
        Map<String, String> info = new HashMap<>();
        // A key the intent lacks is still put, with null, so the map always holds these four keys.
        for (String key : new String[]{"api_server_url", "auth_server_url", "login_id", "login_id_type"}) {
            info.put(key, intent.getStringExtra(key));
        }
        return info;
    }
}
