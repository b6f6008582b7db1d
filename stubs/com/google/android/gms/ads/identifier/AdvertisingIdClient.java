// Stand-in for Google Play services' AdvertisingIdClient (com.google.android.gms.ads.identifier):
// there is no advertising id here, so the info it returns has none.
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {
    /**
     * Unlike Play services, this works even on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(null, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
