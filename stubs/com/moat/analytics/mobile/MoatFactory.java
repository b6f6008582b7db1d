// Stand-in for Moat's viewability measurement (com.moat.analytics.mobile): the factory of trackers.
package com.moat.analytics.mobile;

import android.view.View;

import java.util.Map;

public class MoatFactory {
    public static MoatFactory create() {
        return new MoatFactory();
    }

    /** A tracker for the ad drawn in [view], named by [adIds]. */
    public NativeDisplayTracker createNativeDisplayTracker(View view, Map<String, String> adIds) {
        return new NativeDisplayTracker(view, adIds);
    }
}
