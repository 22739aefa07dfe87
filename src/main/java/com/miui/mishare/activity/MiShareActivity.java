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

import com.miui.mishare.app.view.MiShareView;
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
    private MiShareTransferView transferView;


    /**
     * Collects EXTRA_STREAM Uris into one ClipData. The list extra wins over the single-Uri extra,
     * and null is returned when neither yields a Uri so the caller can fall back.
     */
    private ClipData buildClipDataFromStream(android.content.Intent intent) {
        List<android.net.Uri> arrayList = new ArrayList<>();
        ArrayList<android.net.Uri> parcelableArrayListExtra = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
        if (parcelableArrayListExtra != null) {
            arrayList.addAll(parcelableArrayListExtra);
        } else {
            Uri parcelableExtra = intent.getParcelableExtra("android.intent.extra.STREAM");
            if (parcelableExtra != null) {
                arrayList.add(parcelableExtra);
            }
        }
        if (arrayList.isEmpty()) {
            return null;
        }
        // One MIME type covers all items. An empty or missing intent type becomes
        // application/octet-stream.
        String[] strArr = {TextUtils.isEmpty(intent.getType()) ? "application/octet-stream" : intent.getType()};
        ClipDescription clipDescription = new ClipDescription((CharSequence) null, strArr);
        // The first Uri seeds the ClipData because the constructor needs an item, and the rest are
        // appended in order.
        ClipData clipData = new ClipData(clipDescription, new android.content.ClipData.Item(arrayList.get(0)));
        for (int i = 1; i < arrayList.size(); i++) {
            clipData.addItem(new android.content.ClipData.Item(arrayList.get(i)));
        }
        // Remaining extras ride along as a trailing Intent item. For example, 3 Uris plus a
        // subject string give 4 items, with the last one not a Uri.
        Bundle filterExtras = filterExtras(intent.getExtras(), "android.intent.extra.STREAM");
        if (!filterExtras.isEmpty()) {
            android.content.Intent intent2 = new android.content.Intent();
            intent2.putExtras(filterExtras);
            clipData.addItem(new android.content.ClipData.Item(intent2));
        }
        return clipData;
    }

    /**
     * Copies every extra whose key is not in strArr. Only null, String, Boolean and Integer values
     * survive, and other types are silently dropped. A null bundle gives an empty bundle.
     */
    private Bundle filterExtras(Bundle bundle, String... strArr) {
        Bundle bundle2 = new Bundle();
        if (bundle == null) {
            return bundle2;
        }
        Set set = new HashSet(Arrays.asList(strArr));
        for (String str : bundle.keySet()) {
            if (!set.contains(str)) {
                Object obj = bundle.get(str);
                if (obj == null) {
                    // A null value is kept as a null String so the key is still present.
                    bundle2.putString(str, null);
                } else if (obj instanceof String) {
                    bundle2.putString(str, (String) obj);
                } else if (obj instanceof Boolean) {
                    bundle2.putBoolean(str, ((Boolean) obj).booleanValue());
                } else if (obj instanceof Integer) {
                    bundle2.putInt(str, ((Integer) obj).intValue());
                }
            }
        }
        return bundle2;
    }

    /**
     * Order of preference: stream Uris, then non-empty EXTRA_TEXT, then the intent's own ClipData,
     * which may be null.
     */
    private ClipData getShareClipData() {
        android.content.Intent intent = getIntent();
        String stringExtra = intent.getStringExtra("android.intent.extra.TEXT");
        if (intent.hasExtra("android.intent.extra.STREAM")) {
            ClipData buildClipDataFromStream = buildClipDataFromStream(intent);
            if (buildClipDataFromStream != null) {
                return buildClipDataFromStream;
            }
        }
        if (!TextUtils.isEmpty(stringExtra)) {
            android.content.ClipData.Item item = new android.content.ClipData.Item(stringExtra);
            ClipDescription clipDescription = new ClipDescription((CharSequence) null, new String[]{"text/plain"});
            android.content.ClipData clipData = new ClipData(clipDescription, item);
            // No keys are excluded here, so EXTRA_TEXT itself is also copied into the trailing
            // Intent item.
            Bundle filterExtras = filterExtras(intent.getExtras(), new String[0]);
            if (!filterExtras.isEmpty()) {
                android.content.Intent intent2 = new android.content.Intent();
                intent2.putExtras(filterExtras);
                clipData.addItem(new android.content.ClipData.Item(intent2));
            }
            return clipData;
        }
        return intent.getClipData();
    }

    private void initView() {
        MiShareLogger.info("MiShareActivity", "init");
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_mishare_transmission, (ViewGroup) null, false);
        this.transferView = (MiShareTransferView) inflate.findViewById(R.id.mishare_transfer_view);
        this.transferView.setClipData(getShareClipData());
        this.transferView.setVisibility(0);
        this.transferView.start();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MiuixDialog);
        builder.setView(inflate);
        builder.setNegativeButton(getString(R.string.btn_cancel), (DialogInterface.OnClickListener) null);
        builder.setTitle(R.string.mi_drop);
        // Dismissing the dialog by any route ends the activity, keeping the dialog and activity
        // lifetimes tied.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override // android.content.DialogInterface.OnDismissListener
            public void onDismiss(DialogInterface dialogInterface) {
                MiShareActivity.this.finish();
            }
        });
        AlertDialog dialog = builder.create();
        // The dialog is not shown if the activity is already finishing. The receiver below is
        // still registered, and onDestroy unregisters it.
        if (!isFinishing()) {
            dialog.show();
        }
        registerCancelReceiver();
    }

    private final BroadcastReceiver transferReceiver = new BroadcastReceiver() {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, android.content.Intent intent) {
            // Other actions are ignored, and only the cancel broadcast closes the share UI.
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
        SdkCompatUtils.registerReceiver(this, this.transferReceiver, intentFilter, null, null, 2);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MiShareView miShareView = transferView;
        if (miShareView != null) {
            miShareView.release();
        }
        if (transferReceiver != null) {
            // Pairs with registerCancelReceiver(), which initView() always reaches once onCreate
            // runs.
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
        // Leaving the foreground ends the share flow instead of keeping the dialog alive in the
        // background.
        if (!isFinishing()) {
            MiShareLogger.info("MiShareActivity", "finish activity");
            finish();
        }
    }
}
