// Stand-in for the support library's ViewCompat (android.support.v4.view.ViewCompat): the view helpers
// the app calls, on the framework's own views.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static ViewPropertyAnimatorCompat animate(View view) {
        return new ViewPropertyAnimatorCompat(view.animate());
    }
}
