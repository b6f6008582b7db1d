// Stand-in for the support library's Fragment (android.support.v4.app.Fragment): a part of an
// activity's screen whose lifecycle the activity's FragmentManager runs.
package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * The lifecycle callbacks have empty bodies and nothing checks that overrides call super, while
 * the library throws SuperNotCalledException when one does not.
 */
public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int VIEW_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int state = INITIALIZING;
    FragmentManager manager;
    int containerId;
    String tag;
    View view;
    Bundle arguments;
    boolean hasOptionsMenu;

    public final FragmentActivity getActivity() {
        return manager == null ? null : manager.activity;
    }

    public final String getTag() {
        return tag;
    }

    public View getView() {
        return view;
    }

    /**
     * No check is made here, whereas the library's setArguments can throw IllegalStateException
     * for a fragment already active in a manager.
     */
    public void setArguments(Bundle args) {
        arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    /** A fragment with a menu adds its items to the activity's options menu. */
    public void setHasOptionsMenu(boolean hasMenu) {
        if (hasOptionsMenu != hasMenu) {
            hasOptionsMenu = hasMenu;
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }
}
