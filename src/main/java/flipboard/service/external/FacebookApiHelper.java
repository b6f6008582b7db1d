/*
 * Holds the Facebook login state for one helper instance. It keeps the read permissions split from
 * a comma-separated config setting, the callback manager that onActivityResult forwards results
 * to, and the listener that receives the outcome.
 */
package flipboard.service.external;

import com.facebook.CallbackManager;

import flipboard.service.ConfigManager;
import java.util.Arrays;
import java.util.List;

public class FacebookApiHelper {
    final List<String> readPermissions = Arrays.asList(ConfigManager.getConfigSetting().FacebookSingleSignOnReadPermissions.split(","));
    CallbackManager callbackManager = CallbackManager.Factory.create();
    final ExternalServiceLoginResultListener resultListener;


    public FacebookApiHelper(ExternalServiceLoginResultListener externalServiceLoginResultListener) {
        this.resultListener = externalServiceLoginResultListener;
    }
}
