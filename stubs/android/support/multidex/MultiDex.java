// Stand-in for the support library's MultiDex (android.support.multidex.MultiDex): the runtimes this
// app runs on load every dex file themselves, so installing is a no-op.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
