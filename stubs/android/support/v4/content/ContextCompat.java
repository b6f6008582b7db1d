// Stand-in for the support library's ContextCompat (android.support.v4.content.ContextCompat),
// calling the framework methods that it wraps.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        // Needs API 23+, unlike the library.
        return context.getColor(id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
