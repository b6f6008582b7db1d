// Stand-in for Twitter Kit (com.twitter.sdk.android.core.internal.scribe): Twitter analytics; keeps the events it is given and logs them.
package com.twitter.sdk.android.core.internal.scribe;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DefaultScribeClient {
    public final List<EventNamespace> events = new ArrayList<>();

    /**
     * Sends nothing to Twitter, unlike Twitter Kit's client; the list grows without bound.
     */
    public void scribe(EventNamespace namespace) {
        events.add(namespace);
        Log.i("TwitterScribe", namespace.toString());
    }
}
