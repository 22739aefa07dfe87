// Stand-in for androidx.preference.g_2 (library not served here): the obfuscated name of PreferenceDialogFragmentCompat; only the members the app calls.
package androidx.preference;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

/**
 * The fragment that edits a DialogPreference in a dialog; it is the dialog's button listener and
 * remembers which button closed it.
 */
public abstract class g_2 extends Fragment implements DialogInterface.OnClickListener {
    private DialogPreference mPreference;
    int mWhichButtonClicked = DialogInterface.BUTTON_NEGATIVE;

    void setPreference(DialogPreference preference) {
        mPreference = preference;
    }

    /** getPreference: the preference this dialog edits. */
    public DialogPreference n2() {
        return mPreference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mWhichButtonClicked = which;
    }
}
