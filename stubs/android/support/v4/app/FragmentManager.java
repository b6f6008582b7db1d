// Stand-in for the support library's FragmentManager (android.support.v4.app.FragmentManager): keeps
// an activity's fragments, puts their views into their containers and moves each fragment through
// its lifecycle along with the activity.
package android.support.v4.app;

import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {
    final FragmentActivity activity;
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private int state = Fragment.INITIALIZING;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /**
     * This runs at once from commit(), whereas the library runs a committed transaction later on
     * the main thread. Adding the same fragment twice is not refused here, as it is in the
     * library.
     */
    void add(int containerId, Fragment fragment, String tag) {
        fragment.manager = this;
        fragment.containerId = containerId;
        fragment.tag = tag;
        fragments.add(fragment);
        moveToState(fragment, state);
    }

    void remove(Fragment fragment) {
        if (fragments.remove(fragment)) {
            moveToState(fragment, Fragment.INITIALIZING);
            fragment.manager = null;
        }
    }

    /** The fragments with a menu add their items to the activity's options menu. */
    boolean dispatchCreateOptionsMenu(Menu menu) {
        boolean shown = false;
        for (Fragment f : fragments) {
            // There is no menu-visibility or hidden check here, though the library applies both.
            if (f.hasOptionsMenu && f.state >= Fragment.VIEW_CREATED) {
                f.onCreateOptionsMenu(menu, activity.getMenuInflater());
                shown = true;
            }
        }
        return shown;
    }

    /** Gives a chosen menu item to the fragments with a menu until one takes it. */
    boolean dispatchOptionsItemSelected(MenuItem item) {
        for (Fragment f : new ArrayList<>(fragments)) {
            if (f.hasOptionsMenu && f.state >= Fragment.VIEW_CREATED && f.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    /** Called by the activity as it moves through its own lifecycle. */
    void dispatch(int newState) {
        state = newState;
        for (Fragment fragment : new ArrayList<>(fragments)) {
            moveToState(fragment, newState);
        }
    }

    /**
     * There are no onAttach, onViewCreated or onDetach calls, and the saved state passed is always
     * null, unlike the library's lifecycle.
     */
    private void moveToState(Fragment f, int target) {
        while (f.state < target) {
            switch (f.state) {
                case Fragment.INITIALIZING:
                    f.onCreate(null);
                    break;
                case Fragment.CREATED:
                    ViewGroup container = f.containerId != 0 ? (ViewGroup) activity.findViewById(f.containerId) : null;
                    f.view = f.onCreateView(activity.getLayoutInflater(), container, null);
                    if (container != null && f.view != null) {
                        container.addView(f.view);
                    }
                    f.onActivityCreated(null);
                    break;
                case Fragment.VIEW_CREATED:
                    f.onStart();
                    break;
                default:
                    f.onResume();
            }
            f.state++;
        }
        while (f.state > target) {
            switch (f.state) {
                case Fragment.RESUMED:
                    f.onPause();
                    break;
                case Fragment.STARTED:
                    f.onStop();
                    break;
                case Fragment.VIEW_CREATED:
                    f.onDestroyView();
                    if (f.view != null && f.view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) f.view.getParent()).removeView(f.view);
                    }
                    f.view = null;
                    break;
                default:
                    f.onDestroy();
            }
            f.state--;
        }
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (tag != null && tag.equals(fragments.get(i).tag)) {
                return fragments.get(i);
            }
        }
        return null;
    }
}
