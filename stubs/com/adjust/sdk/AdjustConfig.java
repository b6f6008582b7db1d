// Stand-in for the Adjust attribution SDK's AdjustConfig (com.adjust.sdk): keeps the settings it is given.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    final Context context;
    final String appToken;
    final String environment;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }
}
