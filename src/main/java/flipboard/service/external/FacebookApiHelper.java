package flipboard.service.external;

import com.facebook.CallbackManager;

import flipboard.service.ConfigManager;
import flipboard.toolbox.JavaUtil;

import java.util.List;

public class FacebookApiHelper {
    /**
     * The permissions come from a comma-separated config setting; "a,b" gives ["a", "b"].
     */
    final List<String> readPermissions = JavaUtil.asList(ConfigManager.getConfigSetting().FacebookSingleSignOnReadPermissions.split(","));
    /**
     * This manager must receive onActivityResult calls, or the Facebook callback never fires.
     */
    CallbackManager callbackManager = CallbackManager.Factory.a();
    final ExternalServiceLoginResultListener resultListener;


    public FacebookApiHelper(ExternalServiceLoginResultListener externalServiceLoginResultListener) {
        this.resultListener = externalServiceLoginResultListener;
    }
}
