/*
 * Builds the miuix AlertDialog for a PreferenceDialogFragmentCompat. Title, icon, button texts and
 * message come from the fragment's preference. The content view comes from a DialogHost, and both
 * buttons report their clicks to the fragment. The host is called in a fixed order: createView,
 * then bindView on a non-null view, then setup with the raw miuix builder, and hasCustomView after
 * the dialog exists.
 */
package app.preference.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import miuix.appcompat.app.AlertDialog;

class PreferenceDialogDelegate {
    private DialogHost host;
    private PreferenceDialogFragmentCompat callback;

    public PreferenceDialogDelegate(DialogHost dialogHost, PreferenceDialogFragmentCompat callback) {
        this.host = dialogHost;
        this.callback = callback;
    }

    /**
     * Needs the created dialog's window, and asks for the soft keyboard to be shown whenever that
     * window gains focus.
     */
    private void adjustSoftInput(Dialog dialog) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public Dialog onCreateDialog(Bundle bundle) {
        Context context = callback.requireContext();
        DialogPreference preference = callback.getPreference();
        // Setters go through MiuixDialogBuilder, but create is called on this builder, so both
        // paths fill the same object.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (preference == null) {
            // Without a preference, an empty dialog is still returned rather than null.
            Log.w("PreferenceDialogFragmentCompatDelegate", "Associated preference is null. Cannot create a valid dialog.");
        } else {
            MiuixDialogBuilder miuixDialogBuilder = new MiuixDialogBuilder(context, builder);
            miuixDialogBuilder.setTitle(preference.getDialogTitle());
            miuixDialogBuilder.setIcon(preference.getDialogIcon());
            miuixDialogBuilder.setPositiveButton(preference.getPositiveButtonText(), callback);
            miuixDialogBuilder.setNegativeButton(preference.getNegativeButtonText(), callback);
            // The host view and the dialog message are exclusive: setMessage runs only when
            // createView returns null.
            View createView = host.createView(context);
            if (createView != null) {
                host.bindView(createView);
                miuixDialogBuilder.setView(createView);
            } else {
                miuixDialogBuilder.setMessage(preference.getDialogMessage());
            }
            // setup runs after every setting above, so the host can override any of them.
            host.setup(builder);
        }
        AlertDialog dialog = builder.create();
        // Checked in both branches, including when the preference is null.
        if (host.hasCustomView()) {
            adjustSoftInput(dialog);
        }
        return dialog;
    }
}
