// Stand-in for the support library's FragmentTransaction (android.support.v4.app.FragmentTransaction):
// collects adds and removes and carries them out on commit.
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final ArrayList<Runnable> ops = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        ops.add(() -> manager.add(0, fragment, tag));
        return this;
    }

    /** Adds the fragment with its view put into the container of that id. */
    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        ops.add(() -> manager.add(containerViewId, fragment, tag));
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        ops.add(() -> manager.remove(fragment));
        return this;
    }

    public int commit() {
        // Runs now; the library defers commits to the main thread.
        for (Runnable op : ops) {
            op.run();
        }
        ops.clear();
        return 0;
    }
}
