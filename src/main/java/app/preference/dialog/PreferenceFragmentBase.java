package app.preference.dialog;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceFragmentCompat;

import app.util2.MiShareLogger;

/**
 * Base of the app's preference pages (settings, near share, privacy, help, support devices). The
 * pages fill themselves in onCreatePreferences and find rows with findPreference(key); this base
 * adds the page-level options the hosting activity passes in before the fragment is attached.
 */
public abstract class PreferenceFragmentBase extends PreferenceFragmentCompat {
    private static final String TAG = "PreferenceFragmentBase";

    /** Set by the host when the page starts with a main on/off switch row. */
    private boolean hasFeatureSwitch;
    private View contentView;

    /**
     * Marks the page as led by a feature switch: its list then starts flush under the action bar,
     * since the switch row draws its own card and spacing.
     */
    public void setHasFeatureSwitch(boolean hasFeatureSwitch) {
        this.hasFeatureSwitch = hasFeatureSwitch;
        applyFeatureSwitchPadding();
    }

    public boolean hasFeatureSwitch() {
        return hasFeatureSwitch;
    }

    /** The page's root view while it exists (between onViewCreated and onDestroyView), else null. */
    public View getContentView() {
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentView = view;
        applyFeatureSwitchPadding();
    }

    private void applyFeatureSwitchPadding() {
        if (!(contentView instanceof ViewGroup)) {
            return;
        }
        ViewGroup container = (ViewGroup) contentView;
        View list = container.findViewById(android.R.id.list);
        if (list == null) {
            return;
        }
        if (hasFeatureSwitch) {
            list.setPadding(list.getPaddingLeft(), 0, list.getPaddingRight(), list.getPaddingBottom());
        }
        MiShareLogger.debug(TAG, getClass().getSimpleName() + " hasFeatureSwitch=" + hasFeatureSwitch);
    }

    @Override
    public void onDestroyView() {
        contentView = null;
        super.onDestroyView();
    }
}
