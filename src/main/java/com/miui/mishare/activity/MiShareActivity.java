/*
 * Shows a dialog that hosts a MiShareTransferView, fed with the content of the share intent that
 * started the activity. onCreate runs initView. initView turns the intent into ClipData through
 * getShareClipData, which tries stream URIs first, then plain text, then the intent's own clip
 * data. It then starts the view, shows the dialog and registers a receiver for a cancel-dialog
 * broadcast. Dismissing the dialog, receiving that broadcast, or being stopped while not finishing
 * all end the activity. onDestroy releases the view and unregisters the receiver, and resume and
 * pause are reported to UiProcessLifecycle.
 */
package com.miui.mishare.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.mishare.connectivity.R;
import com.miui.mishare.view.MiShareTransferView;

import app.share.ui.BaseShareActivity;
import com.miui.mishare.UiProcessLifecycle;
import app.util2.MiShareLogger;
import app.util2.SdkCompatUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import miuix.appcompat.app.AlertDialog;

public class MiShareActivity extends BaseShareActivity {
    /**
     * Assigned in initView; onDestroy checks it for null before releasing it.
     */
    private MiShareTransferView transferView;


    /**
     * A URI list in the STREAM extra is preferred, and a single URI is read only when there is no
     * list. Returns null when neither yields a URI, so the caller can fall back to text.
     */
    private ClipData buildClipDataFromStream(android.content.Intent intent) {
        List<android.net.Uri> uris = new ArrayList<>();
        ArrayList<android.net.Uri> streamUris = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
        if (streamUris != null) {
            uris.addAll(streamUris);
        } else {
            Uri streamUri = intent.getParcelableExtra("android.intent.extra.STREAM");
            if (streamUri != null) {
                uris.add(streamUri);
            }
        }
        if (uris.isEmpty()) {
            return null;
        }
        // The intent's type becomes the single MIME type for every item. A missing or empty type
        // becomes "application/octet-stream".
        String[] mimeTypes = {TextUtils.isEmpty(intent.getType()) ? "application/octet-stream" : intent.getType()};
        ClipDescription clipDescription = new ClipDescription((CharSequence) null, mimeTypes);
        // ClipData needs its first item at construction, so uri 0 goes in here and the loop
        // appends the rest. The empty check above keeps get(0) valid; for three URIs, item 0 is
        // set here and the loop adds items 1 and 2.
        ClipData clipData = new ClipData(clipDescription, new android.content.ClipData.Item(uris.get(0)));
        for (int i = 1; i < uris.size(); i++) {
            clipData.addItem(new android.content.ClipData.Item(uris.get(i)));
        }
        // STREAM is excluded because its URIs are already items. Any other extras travel as one
        // trailing Intent item, so two URIs plus a String subject extra give three items.
        Bundle otherExtras = filterExtras(intent.getExtras(), "android.intent.extra.STREAM");
        if (!otherExtras.isEmpty()) {
            android.content.Intent extrasIntent = new android.content.Intent();
            extrasIntent.putExtras(otherExtras);
            clipData.addItem(new android.content.ClipData.Item(extrasIntent));
        }
        return clipData;
    }

    /**
     * Copies every extra whose key is not in excludedKeys. Only null, String, Boolean and Integer
     * values survive, and other types are silently dropped. A null bundle gives an empty bundle.
     */
    private Bundle filterExtras(Bundle extras, String... excludedKeys) {
        Bundle filtered = new Bundle();
        if (extras == null) {
            return filtered;
        }
        Set excluded = new HashSet(Arrays.asList(excludedKeys));
        for (String key : extras.keySet()) {
            if (!excluded.contains(key)) {
                Object value = extras.get(key);
                if (value == null) {
                    filtered.putString(key, null);
                } else if (value instanceof String) {
                    filtered.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    filtered.putBoolean(key, ((Boolean) value).booleanValue());
                } else if (value instanceof Integer) {
                    filtered.putInt(key, ((Integer) value).intValue());
                }
            }
        }
        return filtered;
    }

    /**
     * Priority order: stream content wins over text, and the intent's existing clip data is used
     * only when neither applies.
     */
    private ClipData getShareClipData() {
        android.content.Intent intent = getIntent();
        String text = intent.getStringExtra("android.intent.extra.TEXT");
        // If STREAM is present but holds no usable URI, the code falls through to the text case
        // instead of returning.
        if (intent.hasExtra("android.intent.extra.STREAM")) {
            ClipData streamClipData = buildClipDataFromStream(intent);
            if (streamClipData != null) {
                return streamClipData;
            }
        }
        if (!TextUtils.isEmpty(text)) {
            android.content.ClipData.Item item = new android.content.ClipData.Item(text);
            ClipDescription clipDescription = new ClipDescription((CharSequence) null, new String[]{"text/plain"});
            android.content.ClipData clipData = new ClipData(clipDescription, item);
            // No key is excluded here, so the TEXT extra itself is also copied into the trailing
            // extras item.
            Bundle extras = filterExtras(intent.getExtras(), new String[0]);
            if (!extras.isEmpty()) {
                android.content.Intent extrasIntent = new android.content.Intent();
                extrasIntent.putExtras(extras);
                clipData.addItem(new android.content.ClipData.Item(extrasIntent));
            }
            return clipData;
        }
        // This can be null when the intent carries neither stream URIs nor non-empty text.
        return intent.getClipData();
    }

    private void initView() {
        MiShareLogger.info("MiShareActivity", "init");
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_mishare_transmission, (ViewGroup) null, false);
        this.transferView = dialogView.findViewById(R.id.mishare_transfer_view);
        this.transferView.setClipData(getShareClipData());
        this.transferView.setVisibility(View.VISIBLE);
        this.transferView.start();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MiuixDialog);
        builder.setView(dialogView);
        // A null listener means the cancel button only dismisses the dialog, and the dismiss
        // listener below then finishes the activity.
        builder.setNegativeButton(getString(R.string.btn_cancel), (DialogInterface.OnClickListener) null);
        builder.setTitle(R.string.mi_drop);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override // android.content.DialogInterface.OnDismissListener
            public void onDismiss(DialogInterface dialogInterface) {
                MiShareActivity.this.finish();
            }
        });
        AlertDialog dialog = builder.create();
        // The dialog is not shown if the activity is already finishing.
        if (!isFinishing()) {
            dialog.show();
        }
        // Runs whether or not the dialog was shown, which the unconditional unregister in
        // onDestroy depends on.
        registerCancelReceiver();
    }

    private final BroadcastReceiver transferReceiver = new BroadcastReceiver() {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, android.content.Intent intent) {
            // Only this action closes the activity; receiving it finishes the activity without
            // going through the dialog.
            if ("com.miui.mishare.action.CANCEL_SHARE_DIALOG".equals(intent.getAction())) {
                MiShareLogger.info("MiShareActivity", "is using tap share, close activity!");
                MiShareActivity.this.finish();
            }
        }
    };

    private void registerCancelReceiver() {
        MiShareLogger.info("MiShareActivity", "registerTapShareBroadcast!");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.miui.mishare.action.CANCEL_SHARE_DIALOG");
        // Registered as exported, so broadcasts with this action from other apps are delivered
        // too.
        SdkCompatUtils.registerReceiver(this, this.transferReceiver, intentFilter, null, null, Context.RECEIVER_EXPORTED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (transferView != null) {
            transferView.release();
        }
        // transferReceiver is a final field set at construction, so this check always passes. The
        // unregister relies on initView having registered it.
        if (transferReceiver != null) {
            unregisterReceiver(transferReceiver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        UiProcessLifecycle.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiProcessLifecycle.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground ends the share screen. The check skips a second finish when the
        // activity is already finishing.
        if (!isFinishing()) {
            MiShareLogger.info("MiShareActivity", "finish activity");
            finish();
        }
    }
}
