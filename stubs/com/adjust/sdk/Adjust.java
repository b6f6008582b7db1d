// Stand-in for the Adjust attribution SDK's entry point (com.adjust.sdk.Adjust): keeps the config it
// is given and logs it; nothing is sent anywhere.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    static AdjustConfig config;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i("Adjust", "onCreate: appToken=" + adjustConfig.appToken + " environment=" + adjustConfig.environment);
    }
}
