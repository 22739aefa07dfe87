// Stand-in for androidx.preference.PreferenceFragmentCompat (library not served here): only the members the app calls.
package androidx.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A fragment showing a preference hierarchy as a vertical list. In onCreate it calls
 * onCreatePreferences; the app fills the screen there with setPreferencesFromResource and finds
 * rows with findPreference.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    private PreferenceScreen mPreferenceScreen;
    private RecyclerView mList;
    private boolean mBound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }

    /** Where the fragment builds its preferences; the default adds none. */
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    /** Inflates the xml resource and shows it, or only the screen under key when key is given. */
    public void setPreferencesFromResource(int preferencesResId, String key) {
        PreferenceScreen xmlRoot = new PreferenceInflater(requireContext()).inflate(preferencesResId);
        PreferenceScreen root = xmlRoot;
        if (key != null) {
            Preference found = xmlRoot.findPreference(key);
            if (!(found instanceof PreferenceScreen)) {
                throw new IllegalArgumentException("Preference object with key " + key + " is not a PreferenceScreen");
            }
            root = (PreferenceScreen) found;
        }
        setPreferenceScreen(root);
    }

    private void setPreferenceScreen(PreferenceScreen screen) {
        if (screen == mPreferenceScreen) {
            return;
        }
        if (mBound) {
            unbindPreferences();
        }
        mPreferenceScreen = screen;
        if (mList != null) {
            bindPreferences();
        }
    }

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceScreen;
    }

    /** The preference with this key anywhere on the screen, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Preference> T findPreference(CharSequence key) {
        return mPreferenceScreen == null ? null : (T) mPreferenceScreen.findPreference(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout listContainer = new FrameLayout(inflater.getContext());
        listContainer.setId(android.R.id.list_container);
        listContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setId(android.R.id.list);
        list.setVerticalScrollBarEnabled(true);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        listContainer.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mList = list;
        return listContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mPreferenceScreen != null && !mBound) {
            bindPreferences();
        }
    }

    private void bindPreferences() {
        mList.setAdapter(new PreferenceGroupAdapter(mPreferenceScreen));
        mPreferenceScreen.onAttached();
        mBound = true;
    }

    private void unbindPreferences() {
        if (mPreferenceScreen != null) {
            mPreferenceScreen.onDetached();
        }
        if (mList != null) {
            mList.setAdapter(null);
        }
        mBound = false;
    }

    @Override
    public void onDestroyView() {
        if (mBound) {
            unbindPreferences();
        }
        mList = null;
        super.onDestroyView();
    }
}
