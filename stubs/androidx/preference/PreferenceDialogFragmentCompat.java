// Stand-in for androidx.preference.PreferenceDialogFragmentCompat (library not served here): only the members the app calls.
package androidx.preference;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

/**
 * The fragment that edits a DialogPreference in a dialog; it is the dialog's button listener and
 * remembers which button closed it.
 */
public abstract class PreferenceDialogFragmentCompat extends Fragment implements DialogInterface.OnClickListener {
    private DialogPreference mPreference;
    int mWhichButtonClicked = DialogInterface.BUTTON_NEGATIVE;

    void setPreference(DialogPreference preference) {
        mPreference = preference;
    }

    /** The preference this dialog edits. */
    public DialogPreference getPreference() {
        return mPreference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mWhichButtonClicked = which;
    }
}
