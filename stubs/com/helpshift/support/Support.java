// Stand-in for the Helpshift help desk SDK (com.helpshift.support.Support): opens nothing; it logs each
// request for the help screen under the tag "Helpshift".
package com.helpshift.support;

import android.app.Activity;
import android.util.Log;

public final class Support {
    public static void showFAQs(Activity activity) {
        Log.i("Helpshift", "showFAQs from " + activity.getClass().getName());
    }
}
