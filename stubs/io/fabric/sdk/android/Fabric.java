// Stand-in for Fabric (io.fabric.sdk.android): its logger, which writes to the Android log.
package io.fabric.sdk.android;

import android.util.Log;

public class Fabric {
    private static final Logger LOGGER = new Logger();

    public static Logger getLogger() {
        return LOGGER;
    }

    public static class Logger {
        /**
         * Logs every call, unlike Fabric's logger, which first checks its log level.
         */
        public void d(String tag, String message) {
            Log.d(tag, message);
        }

        public void e(String tag, String message, Throwable t) {
            Log.e(tag, message, t);
        }
    }
}
