// Stand-in for androidx.fragment.app.FragmentManager (library not served here): only the members the app calls.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Keeps the fragments of one activity and moves each to the activity's lifecycle state. Committed
 * transactions run on the main thread, or at once through executePendingTransactions.
 */
public class FragmentManager {
    private final Activity mHost;
    private final ArrayList<Fragment> mAdded = new ArrayList<>();
    private final ArrayList<FragmentTransaction> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mExecCommit = this::executePendingTransactions;
    private int mCurState = Fragment.INITIALIZING;
    private boolean mExecuting;

    FragmentManager(Activity host) {
        mHost = host;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /** The added fragment with this tag, or null (a committed add counts once it has run). */
    public Fragment findFragmentByTag(String tag) {
        if (tag == null) {
            return null;
        }
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            Fragment f = mAdded.get(i);
            if (tag.equals(f.mTag)) {
                return f;
            }
        }
        return null;
    }

    /** Runs every committed transaction now; true if any ran. */
    public boolean executePendingTransactions() {
        if (mExecuting) {
            throw new IllegalStateException("FragmentManager is already executing transactions");
        }
        ArrayList<FragmentTransaction> run;
        synchronized (mPending) {
            if (mPending.isEmpty()) {
                return false;
            }
            run = new ArrayList<>(mPending);
            mPending.clear();
            mHandler.removeCallbacks(mExecCommit);
        }
        mExecuting = true;
        try {
            for (FragmentTransaction t : run) {
                for (FragmentTransaction.Op op : t.mOps) {
                    addFragment(op.fragment, op.containerId, op.tag);
                }
            }
        } finally {
            mExecuting = false;
        }
        return true;
    }

    /**
     * There is no check for a commit made after the state was saved, unlike the library, whose
     * commit throws IllegalStateException in that case.
     */
    void enqueue(FragmentTransaction transaction) {
        synchronized (mPending) {
            mPending.add(transaction);
            if (mPending.size() == 1) {
                mHandler.post(mExecCommit);
            }
        }
    }

    private void addFragment(Fragment f, int containerId, String tag) {
        if (mAdded.contains(f)) {
            throw new IllegalStateException("Fragment already added: " + f);
        }
        if (f.mFragmentManager != null && f.mFragmentManager != this) {
            throw new IllegalStateException("Fragment " + f + " is already attached to another FragmentManager");
        }
        f.mFragmentManager = this;
        // Tag and container id are overwritten without a check, unlike the library, which throws
        // when an add tries to change either one on an existing fragment.
        f.mContainerId = containerId;
        f.mTag = tag;
        mAdded.add(f);
        moveToState(f, mCurState);
    }

    /** Called by the host activity at each lifecycle step. */
    void dispatchState(int state) {
        mCurState = state;
        for (Fragment f : new ArrayList<>(mAdded)) {
            moveToState(f, state);
        }
        if (state == Fragment.INITIALIZING) {
            mAdded.clear();
        }
    }

    private void moveToState(Fragment f, int newState) {
        while (f.mState < newState) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    // The host is set without an onAttach call, and onCreate gets null instead of
                    // the saved state. The library calls onAttach first and passes the saved
                    // bundle.
                    f.mHost = mHost;
                    f.mCalled = false;
                    f.onCreate(null);
                    checkCalled(f, "onCreate");
                    f.mState = Fragment.CREATED;
                    break;
                case Fragment.CREATED:
                    createView(f);
                    f.mState = Fragment.VIEW_CREATED;
                    break;
                case Fragment.VIEW_CREATED:
                    f.mCalled = false;
                    f.onStart();
                    checkCalled(f, "onStart");
                    f.mState = Fragment.STARTED;
                    break;
                default:
                    f.mCalled = false;
                    f.onResume();
                    checkCalled(f, "onResume");
                    f.mState = Fragment.RESUMED;
                    break;
            }
        }
        while (f.mState > newState) {
            switch (f.mState) {
                case Fragment.RESUMED:
                    // No onPause call here, unlike the library, which calls the fragment's onPause
                    // on this step.
                    f.mState = Fragment.STARTED;
                    break;
                case Fragment.STARTED:
                    f.mCalled = false;
                    f.onStop();
                    checkCalled(f, "onStop");
                    f.mState = Fragment.VIEW_CREATED;
                    break;
                case Fragment.VIEW_CREATED:
                    f.mCalled = false;
                    f.onDestroyView();
                    checkCalled(f, "onDestroyView");
                    if (f.mView != null && f.mContainer != null) {
                        f.mContainer.removeView(f.mView);
                    }
                    f.mView = null;
                    f.mContainer = null;
                    f.mState = Fragment.CREATED;
                    break;
                default:
                    f.mCalled = false;
                    f.onDestroy();
                    checkCalled(f, "onDestroy");
                    // No onDetach call here, unlike the library, which calls it after onDestroy.
                    f.mHost = null;
                    f.mFragmentManager = null;
                    f.mState = Fragment.INITIALIZING;
                    break;
            }
        }
    }

    private void createView(Fragment f) {
        ViewGroup container = null;
        if (f.mContainerId != 0) {
            View v = mHost.findViewById(f.mContainerId);
            if (!(v instanceof ViewGroup)) {
                throw new IllegalArgumentException("No view found for id 0x"
                        + Integer.toHexString(f.mContainerId) + " for fragment " + f);
            }
            container = (ViewGroup) v;
        }
        View view = f.onCreateView(LayoutInflater.from(mHost), container, null);
        if (view != null) {
            f.mView = view;
            f.mContainer = container;
            if (container != null) {
                container.addView(view);
            }
            f.onViewCreated(view, null);
        }
    }

    private static void checkCalled(Fragment f, String method) {
        if (!f.mCalled) {
            throw new IllegalStateException("Fragment " + f + " did not call through to super." + method + "()");
        }
    }
}
