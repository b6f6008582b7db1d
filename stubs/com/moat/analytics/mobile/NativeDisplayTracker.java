// Stand-in for Moat's viewability measurement (com.moat.analytics.mobile): the tracker of one
// natively drawn ad view. It keeps the ad ids it was made with and whether it is measuring, and
// logs each start and stop; nothing is measured or sent.
package com.moat.analytics.mobile;

import android.util.Log;
import android.view.View;

import java.util.Map;

public class NativeDisplayTracker {
    private final View view;
    private final Map<String, String> adIds;
    private boolean tracking;

    NativeDisplayTracker(View view, Map<String, String> adIds) {
        this.view = view;
        this.adIds = adIds;
    }

    /** Starts measuring the view. */
    public boolean track() {
        tracking = true;
        Log.d("Moat", "track " + adIds);
        return true;
    }

    /** Stops measuring the view. */
    public void stopTracking() {
        tracking = false;
        Log.d("Moat", "stopTracking " + adIds);
    }

    public boolean isTracking() {
        return tracking;
    }

    public View getView() {
        return view;
    }

    public Map<String, String> getAdIds() {
        return adIds;
    }
}
