/*
 * Sets up receiving over continuity channels and handles clicks on share notifications. A
 * connection request that is not for a one-hop service registers one shared listener with three
 * channel dispatchers. When a channel is confirmed, that listener starts this service with
 * ACTION_RECEIVE_FROM_LYRA, and onStartCommand runs a LyraReceiveTask through the delegate.
 * onStartCommand also opens received files, contacts or notes, or passes job actions to the
 * matching ShareTask. The service stays registered with ShareDisableManager from onCreate to
 * onDestroy.
 */
package com.miui.mishare.connectivity.refactor.lyra;

import lyra.receive.LyraReceiveTask;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.tap.TapDataUtil;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.connectivity.ShareDisableManager;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.tap.TapRecvData;
import com.miui.mishare.view.IntentBuilder;
import com.xiaomi.continuity.ContinuityListenerService;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.ConfirmInfoV2;
import com.xiaomi.continuity.channel.Packet;

import app.lyra.LyraForegroundServiceDelegate;

import app.util2.MiShareLogger;

import java.util.List;
import java.util.stream.Collectors;

import app.channel.dispatch.ChannelDispatcherRegistry;
import app.channel.dispatch.ExtendedServerChannelListener;

import nfc.task.NfcShareTaskManager;
import nfc.task.ShareTask;

public class LyraShareListenerService extends ContinuityListenerService implements ShareDisableManager.ShareModule {

    private static final String LOG_TAG_LYRA_LISTENER = "LyraShareListenerService";

    private static final String ACTION_RECEIVE_FROM_LYRA = "com.miui.mishare.action.RECEIVE_FROM_LYRA";

    private LyraForegroundServiceDelegate lyraManager;

    /**
     * Static, so one listener instance serves every instance of this service. Only
     * onChannelConfirmV2 does anything; the other callbacks are empty.
     */
    private static final ExtendedServerChannelListener channelListener = new ExtendedServerChannelListener() {
        @Override
        public void onChannelConfirm(String deviceId, com.xiaomi.continuity.ServiceName serviceName, int channelId, ConfirmInfo confirmInfo) {
        }

        @Override
        public void onChannelConfirmV2(String deviceId, com.xiaomi.continuity.ServiceName serviceName, int channelId, ConfirmInfoV2 confirmInfo) {
            MiShareLogger.info(LOG_TAG_LYRA_LISTENER, "onChannelConfirmV2(), channelId=" + channelId + ", deviceId=" + deviceId + ", serviceName=" + serviceName);
            // Turns the confirmation into a foreground start carrying the service name and channel
            // id. Any Throwable is logged here, so it does not reach the dispatcher that called
            // back.
            try {
                Intent intent = new Intent(ACTION_RECEIVE_FROM_LYRA);
                intent.setClass(MiShareApplication.getInstance(), LyraShareListenerService.class);
                intent.putExtra("service_name", serviceName.getName());
                intent.putExtra("key_channel_id", channelId);
                MiShareApplication.getInstance().startForegroundService(intent);
            } catch (Throwable t) {
                MiShareLogger.error(LOG_TAG_LYRA_LISTENER, Log.getStackTraceString(t));
            }
        }

        @Override
        public void onChannelCreateFailed(String deviceId, com.xiaomi.continuity.ServiceName serviceName, int channelId, int errorCode) {
        }

        @Override
        public void onChannelCreateSuccess(Channel channel) {
        }

        @Override
        public void onChannelReceive(Channel channel, Packet packet) {
        }

        @Override
        public void onChannelRelease(Channel channel, int reason) {
        }
    };

    @Override
    public boolean isBusy() {
        // Always reports busy to ShareDisableManager while the service is registered as a module.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MiShareLogger.info(LOG_TAG_LYRA_LISTENER, "onCreate");
        lyraManager = new LyraForegroundServiceDelegate(this);
        ShareDisableManager.getInstance().addModule(this);
    }

    @Override
    public void onDestroy() {
        MiShareLogger.info(LOG_TAG_LYRA_LISTENER, "onDestroy");
        super.onDestroy();
        lyraManager.onDestroyed();
        // Removing the module before checkShouldDisable lets the manager re-check without this
        // service counted.
        ShareDisableManager.getInstance().removeModule(this);
        ShareDisableManager.getInstance().checkShouldDisable();
    }

    @Override
    public void onNotify(Intent intent) {
        com.xiaomi.continuity.ServiceName serviceName;
        super.onNotify(intent);
        MiShareLogger.info(LOG_TAG_LYRA_LISTENER, "onNotify(), intent=" + intent);
        // The service name is read only for REQUEST_CONNECTION intents that carry extras. Any
        // other intent keeps null and goes straight to listener registration.
        if (!"com.xiaomi.continuity.action.REQUEST_CONNECTION".equals(intent.getAction()) || intent.getExtras() == null) {
            serviceName = null;
        } else {
            serviceName = (com.xiaomi.continuity.ServiceName) intent.getExtras().getParcelable("com.xiaomi.continuity.EXTRA_SERVICE_NAME");
            MiShareLogger.info(LOG_TAG_LYRA_LISTENER, "onNotify() request connection, serviceName is " + serviceName);
        }
        if (serviceName != null) {
            String name = serviceName.getName();
            // Connections for these three one-hop service names return before any listener is
            // registered.
            if ("miOneHopShare".equals(name) || "miOneHopShareBasic".equals(name) || "iOSOneHopShare".equals(name)) {
                MiShareLogger.info(LOG_TAG_LYRA_LISTENER, "onNotify() ignore OneHopShare connection pull up for service: " + name);
                return;
            }
        }
        // Registration runs on every notify that is not filtered out above.
        ChannelDispatcherRegistry.getDispatcher("miNfcShare").registerServerListener(channelListener);
        ChannelDispatcherRegistry.getDispatcher("miLyraShareTransfer").registerServerListener(channelListener);
        ChannelDispatcherRegistry.getDispatcher("miShareBasic").registerServerListener(channelListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        MiShareLogger.info(LOG_TAG_LYRA_LISTENER, "onStartCommand");
        Bundle bundle;
        if (intent == null) {
            lyraManager.stopSelfIfIdleById(startId);
            return super.onStartCommand((Intent) null, flags, startId);
        }
        action = intent.getAction();
        Bundle extras = intent.getExtras();
        bundle = extras;
        MiShareLogger.debug(LOG_TAG_LYRA_LISTENER, "onStartCommand action " + action);
        // Intents the delegate handles go to the superclass. All others are handled below and
        // return START_STICKY.
        if (lyraManager.handleForegroundIntent(intent)) {
            return super.onStartCommand(intent, flags, startId);
        }
        if (TextUtils.equals(action, ACTION_RECEIVE_FROM_LYRA)) {
            String name = intent.getStringExtra("service_name");
            // If the extra is missing the channel id defaults to -1, and the task still runs as
            // long as a name is present.
            int channelId = intent.getIntExtra("key_channel_id", -1);
            if (!TextUtils.isEmpty(name)) {
                lyraManager.executeTask(new LyraReceiveTask(name, channelId));
            } else {
                MiShareLogger.error(LOG_TAG_LYRA_LISTENER, "onStartCommand|serviceName is null");
                // Stops only for this startId, so other pending starts are unaffected.
                stopSelf(startId);
            }
        } else if (bundle != null && action != null) {
            switch (action) {
                case "com.miui.mishare.action.FOCUS_NOTIFICATION_RECEIVE_CLICK":
                    int notifyId = bundle.getInt("notification_id");
                    // getInt returns 0 when the key is absent, so 0 means there is no notification
                    // to cancel.
                    if (notifyId != 0) {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(notifyId);
                    }
                    MiShareLogger.debug(LOG_TAG_LYRA_LISTENER, "cancel notificationId: " + notifyId);
                    List<FileInfo> fileInfoList = bundle.getParcelableArrayList("file_info");
                    TapRecvData tapRecvData = bundle.getParcelable("tap_recv_data");
                    if (fileInfoList != null) {
                        Intent viewIntent;
                        // Only files that still exist are opened.
                        List<FileInfo> existingFiles = fileInfoList.stream()
                            .filter(fileInfo -> fileExists(fileInfo))
                            .collect(Collectors.toList());
                        int size = existingFiles.size();
                        FileInfo[] fileInfos = new FileInfo[size];
                        existingFiles.toArray(fileInfos);
                        // With no existing files and no tap data, break leads to START_STICKY
                        // without opening anything.
                        if (size <= 0 && tapRecvData == null) {
                            MiShareLogger.error(LOG_TAG_LYRA_LISTENER, "fileInfos length is 0 Or tapRecvData is null");
                            break;
                        }
                        // Example: tap data marked as contact with a .vcf first file opens vCard
                        // import, but an image first file falls through to the share intent. The
                        // notes branch needs the notes package installed.
                        if (size > 0 && TapDataUtil.isContact(tapRecvData) && !IntentBuilder.isImageExtension(IntentBuilder.getFileExtension(fileInfos[0]))) {
                            viewIntent = IntentBuilder.buildVcardImportIntent(fileInfos[0].getContentUri(this).toString());
                        } else if (TapDataUtil.isNote(tapRecvData) && MiShareUtils.isPackageInstalled(this, "com.miui.notes")) {
                            viewIntent = buildNotesIntent();
                        } else {
                            viewIntent = IntentBuilder.buildShareIntent(this, fileInfos, tapRecvData, false, true);
                        }
                        // Needed because the activity is started from a Service context, not an
                        // Activity.
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(viewIntent);
                            // Both a successful start and a failed one return START_STICKY.
                            return START_STICKY;
                        } catch (Exception e) {
                            MiShareLogger.errorWithThrowable(LOG_TAG_LYRA_LISTENER, "jump to view", e);
                            return START_STICKY;
                        }
                    }
                    // Reached when the file_info list is missing, even if tap data is present.
                    MiShareLogger.error(LOG_TAG_LYRA_LISTENER, "fileInfos is null");
                    return START_STICKY;
                case "com.miui.mishare.action.NOTIFICATION_CANCEL_CLICK":
                case "com.miui.mishare.action.NOTIFICATION_RECEIVE_CLICK":
                case "com.miui.mishare.action.NOTIFICATION_PROGRESS_DELETE":
                case "com.miui.mishare.action.NOTIFICATION_CONFIRM_SEND_CLICK":
                case "com.miui.mishare.action.RECEIVE_TASK":
                case "com.miui.mishare.action.NOTIFICATION_SEND_CLICK":
                case "com.miui.mishare.action.NOTIFICATION_CANCEL_SEND_CLICK":
                case "com.miui.mishare.action.REFUSE_TASK":
                    String string = bundle.getString("job_id");
                    MiShareLogger.debug(LOG_TAG_LYRA_LISTENER, "onNotificationViewClick| jobId: " + string);
                    // Looks up the job by id; an unknown id is only logged.
                    ShareTask findJob = NfcShareTaskManager.getInstance().findJob(string);
                    if (findJob != null) {
                        findJob.onNotificationAction(action, bundle);
                        break;
                    } else {
                        MiShareLogger.debug(LOG_TAG_LYRA_LISTENER, "onNotificationViewClick| task not found");
                        break;
                    }
            }
        }
        return START_STICKY;
    }

    /**
     * Carries only an action, a default category and CLEAR_TOP, with no data about the received
     * note.
     */
    private Intent buildNotesIntent() {
        Intent intent = new Intent();
        intent.setAction("com.miui.notes.action.VIEW");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Used by the filter above, so files that no longer exist are never passed to a view intent.
     */
    private boolean fileExists(FileInfo fileInfo) {
        return fileInfo.isExist(this);
    }
}
