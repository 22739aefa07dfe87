// Stand-in for androidx.fragment.app.FragmentTransaction (library not served here): only the members the app calls.
package androidx.fragment.app;

import java.util.ArrayList;

/** A batch of fragment adds, run by its FragmentManager once committed. */
public class FragmentTransaction {
    static final class Op {
        final int containerId;
        final Fragment fragment;
        final String tag;

        Op(int containerId, Fragment fragment, String tag) {
            this.containerId = containerId;
            this.fragment = fragment;
            this.tag = tag;
        }
    }

    private final FragmentManager mManager;
    final ArrayList<Op> mOps = new ArrayList<>();
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        if (fragment == null) {
            throw new NullPointerException("fragment");
        }
        mOps.add(new Op(containerViewId, fragment, tag));
        return this;
    }

    /** Schedules the transaction on the main thread. */
    public int commit() {
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
        mManager.enqueue(this);
        return -1;
    }
}
