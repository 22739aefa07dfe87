// Stand-in for androidx.fragment.app.Fragment (library not served here): only the members the app calls, under its real and obfuscated names.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A piece of an activity's UI with its own lifecycle, driven by the {@link FragmentManager} of a
 * {@link FragmentActivity}. The obfuscated lifecycle names are the hooks: e1 onStart, c1 onResume,
 * f1 onStop, O0 onDestroyView, M0 onDestroy. Overrides must call through to super.
 */
public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int VIEW_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int mState = INITIALIZING;
    Activity mHost;
    FragmentManager mFragmentManager;
    String mTag;
    int mContainerId;
    ViewGroup mContainer;
    View mView;
    boolean mCalled;

    public Fragment() {
    }

    /** getContext: the host activity, or null while the fragment is not attached. */
    public Context B() {
        return mHost;
    }

    /** requireContext: the host activity; throws while the fragment is not attached. */
    public final Context I() {
        Context context = B();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }

    /** getString(int). */
    public final String j0(int resId) {
        return I().getResources().getString(resId);
    }

    /** startActivity(Intent), through the host activity. */
    public void Z1(Intent intent) {
        if (mHost == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        mHost.startActivity(intent);
    }

    public void onCreate(Bundle savedInstanceState) {
        mCalled = true;
    }

    /** Returns the fragment's view; null (the default) for a fragment without UI. */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    /** onStart. */
    public void e1() {
        mCalled = true;
    }

    /** onResume. */
    public void c1() {
        mCalled = true;
    }

    /** onStop. */
    public void f1() {
        mCalled = true;
    }

    /** onDestroyView. */
    public void O0() {
        mCalled = true;
    }

    /** onDestroy. */
    public void M0() {
        mCalled = true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append('{').append(Integer.toHexString(System.identityHashCode(this))).append('}');
        if (mContainerId != 0) {
            sb.append(" id=0x").append(Integer.toHexString(mContainerId));
        }
        if (mTag != null) {
            sb.append(" tag=").append(mTag);
        }
        return sb.toString();
    }
}
