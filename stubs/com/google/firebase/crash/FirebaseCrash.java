// Stand-in for Firebase Crash Reporting (com.google.firebase.crash.FirebaseCrash): keeps the log lines
// it is given for a crash report and logs them; nothing is sent anywhere.
package com.google.firebase.crash;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseCrash {
    static final List<String> lines = new ArrayList<>();

    public static void log(String message) {
        synchronized (lines) {
            lines.add(message);
        }
        Log.i("FirebaseCrash", message);
    }
}
