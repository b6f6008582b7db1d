// Stand-in for Telescope's TelescopeLayout (com.mattprecious.telescope), the bug-report layout that
// takes screenshots: cleanUp deletes the screenshots that earlier reports left in the app's cache.
package com.mattprecious.telescope;

import android.content.Context;

import java.io.File;

public class TelescopeLayout {
    public static void cleanUp(Context context) {
        File dir = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), "telescope");
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }
}
