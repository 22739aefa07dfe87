package app.share.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.preference.dialog.PreferenceFragmentBase;
import app.util2.MiShareLogger;

/**
 * Base of the settings screens. Each screen's body is one preference fragment, created through
 * createFragment() and kept in the activity's content under getFragmentTag(), so a fragment that
 * survives a recreation is found again instead of being added twice. Pages below the top level
 * show an up arrow that closes them.
 */
public abstract class BaseSettingsActivity extends BaseShareActivity {

    /** The page's preference fragment; called only when none is attached under the tag yet. */
    public abstract PreferenceFragmentBase createFragment();

    /** The tag the page's fragment is kept under. */
    public abstract String getFragmentTag();

    protected abstract String getLogTag();

    /** Whether the page starts with a main on/off switch row. */
    protected boolean hasFeatureSwitch() {
        return false;
    }

    /** Whether this is an entry page (opened from outside), as opposed to a sub page of settings. */
    protected boolean isTopLevel() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MiShareLogger.debug(getLogTag(), "onCreate, topLevel=" + isTopLevel()
                + ", featureSwitch=" + hasFeatureSwitch());
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(!isTopLevel());
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        String tag = getFragmentTag();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            PreferenceFragmentBase created = createFragment();
            created.setHasFeatureSwitch(hasFeatureSwitch());
            fragmentManager.beginTransaction().add(android.R.id.content, created, tag).commit();
            fragmentManager.executePendingTransactions();
        } else if (fragment instanceof PreferenceFragmentBase) {
            ((PreferenceFragmentBase) fragment).setHasFeatureSwitch(hasFeatureSwitch());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later reads of getIntent() see the extras of the newest launch.
        setIntent(intent);
        MiShareLogger.debug(getLogTag(), "onNewIntent");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && !isTopLevel()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MiShareLogger.debug(getLogTag(), "onDestroy, finishing=" + isFinishing());
    }
}
