// Stand-in for the Facebook SDK's FacebookSdk (com.facebook): logs that it was initialized; nothing else.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
        Log.i("FacebookSdk", "sdkInitialize");
    }
}
