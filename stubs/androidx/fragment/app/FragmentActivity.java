// Stand-in for androidx.fragment.app.FragmentActivity (library not served here): an android.app.Activity that hosts fragments through getSupportFragmentManager().
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;

/** Drives its FragmentManager through the activity lifecycle. */
public class FragmentActivity extends Activity {
    private FragmentManager mFragments;

    public FragmentManager getSupportFragmentManager() {
        if (mFragments == null) {
            mFragments = new FragmentManager(this);
        }
        return mFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragments are not rebuilt from savedInstanceState here, unlike the library, which
        // recreates the fragments it saved once the activity is recreated.
        getSupportFragmentManager().dispatchState(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        fm.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        fm.dispatchState(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getSupportFragmentManager().dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getSupportFragmentManager().dispatchState(Fragment.VIEW_CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportFragmentManager().dispatchState(Fragment.INITIALIZING);
    }
}
