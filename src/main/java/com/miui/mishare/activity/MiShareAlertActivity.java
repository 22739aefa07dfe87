/*
 * Shows one alert dialog built from the launching intent's extras: title "t", message "m", and
 * optional positive "p" and negative "n" buttons. The activity finishes as soon as that dialog
 * goes away, whether by a button, by the dismiss in onPause, or otherwise. A button click may
 * first launch an intent carried in "pi" or "ni", but only after its URI grant flags are stripped
 * and only if it resolves to an exported activity.
 */
package com.miui.mishare.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import miui.app.Activity;
import miui.app.AlertDialog;

public class MiShareAlertActivity extends Activity {
    private AlertDialog dialog;

    private void onDialogDismissed(DialogInterface dialog) {
        finish();
    }

    private void startButtonIntent(Intent target) {
        if (target == null) {
            return;
        }
        // Clearing these four flags means the relaunched intent cannot hand this app's URI read,
        // write, persistable or prefix grants to its target.
        target.setFlags(target.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        ActivityInfo info = target.resolveActivityInfo(getPackageManager(), 0);
        // An intent that resolves to no activity, or to one that is not exported, is dropped
        // without starting anything.
        if (info == null || !info.exported) {
            return;
        }
        startActivity(target);
    }

    private void onNegativeClicked(Intent i, DialogInterface dialog, int which) {
        if (i.hasExtra("ni")) {
            startButtonIntent((Intent) i.getParcelableExtra("ni"));
        }
        dialog.dismiss();
    }

    private void onPositiveClicked(Intent i, DialogInterface dialog, int which) {
        if (i.hasExtra("pi")) {
            startButtonIntent((Intent) i.getParcelableExtra("pi"));
        }
        dialog.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog is built only once per instance; its dismissal finishes the activity, so a
        // later resume never needs a fresh one.
        if (dialog == null) {
            Intent i = getIntent();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (i.hasExtra("t")) {
                builder.setTitle(i.getStringExtra("t"));
            }
            if (i.hasExtra("m")) {
                builder.setMessage(i.getStringExtra("m"));
            }
            if (i.hasExtra("p")) {
                builder.setPositiveButton(i.getStringExtra("p"), (dialog, which) -> MiShareAlertActivity.this.onPositiveClicked(i, dialog, which));
            }
            if (i.hasExtra("n")) {
                builder.setNegativeButton(i.getStringExtra("n"), (dialog, which) -> MiShareAlertActivity.this.onNegativeClicked(i, dialog, which));
            }
            builder.setOnDismissListener(dialog -> MiShareAlertActivity.this.onDialogDismissed(dialog));
            dialog = builder.show();
        }
    }
}
