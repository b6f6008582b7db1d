// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): keeps the events it
// is given and logs them; nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    final List<Bundle> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Kept in memory and never cleared, unlike Firebase, which uploads events.
        Bundle event = new Bundle();
        event.putString("name", name);
        if (params != null) {
            event.putAll(params);
        }
        synchronized (events) {
            events.add(event);
        }
        Log.i("FirebaseAnalytics", "logEvent " + name + " " + params);
    }

    /** The names of the standard event parameters. */
    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
        public static final String SOURCE = "source";
    }
}
