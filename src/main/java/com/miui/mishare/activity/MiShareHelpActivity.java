/*
 * Shows a help screen built from the transfer-help preference XML, hosted as one fragment in the
 * activity's content view. onCreate adds the fragment only when none with its tag exists, so a
 * fragment the manager restores is reused rather than duplicated. It then commits the transaction
 * and runs it at once.
 */
package com.miui.mishare.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miui.mishare.connectivity.R;

import app.preference.dialog.PreferenceFragmentBase;
import app.share.ui.BaseShareActivity;

public class MiShareHelpActivity extends BaseShareActivity {
    public static class HelpFragment extends PreferenceFragmentBase {
        private static final String FRAGMENT_TAG;

        static {
            // The tag used to look up an existing instance before adding a new one.
            FRAGMENT_TAG = "MiShareHelpActivity$a";
        }

        public static HelpFragment newInstance() {
            return new HelpFragment();
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            setPreferencesFromResource(R.xml.preference_transfer_help, rootKey);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (((HelpFragment) fragmentManager.findFragmentByTag(HelpFragment.FRAGMENT_TAG)) == null) {
            transaction.add(android.R.id.content, HelpFragment.newInstance(), HelpFragment.FRAGMENT_TAG);
        }
        transaction.commit();
        // Runs the commit right away, so the fragment is attached before onCreate returns.
        fragmentManager.executePendingTransactions();
    }
}
