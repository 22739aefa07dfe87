/*
 * Connects the share service to two discovery parts: a same-account share and a different-account
 * strategy, which is a LyraDiffAccountShare when Lyra scanning is supported and a
 * NoopLyraDiscovery otherwise. It also obtains the one-hop manager and hands it the service as its
 * device callback. Control calls from the service fan out to both parts. sendTask turns a
 * ShareTaskState into a send job passed to the NFC task manager for permission, and SendCallback
 * maps transfer events back onto that task state. The constructor registers a local broadcast
 * receiver and a LyraManager observer, and destroy unregisters both.
 */
package app.lyra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Pair;

import app.share.transfer.SendListener;
import app.share.transfer.SendTask;
import app.status.GlobalStatusManager;
import app.task.ShareService;
import app.task.ShareTaskState;
import app.util2.ClipDataHelper;
import app.util2.MiShareLogger;

import broadcast.LocalBroadcastHelper;

import com.miui.mishare.RemoteDevice;
import com.miui.mishare.file.FileInfo;

import errorcodes.MiShareErrors;

import java.util.List;

import nfc.task.NfcShareTaskManager;
import nfc.task.ShareTask;

public class LyraShare implements RemoteDeviceCallback {
    private final BroadcastReceiver shareStateReceiver;
    private final SameAccountShare bleAdvertising;
    private final ShareStateCallback netBus;
    private final Context context;
    private final ShareStrategy advertising;

    public LyraShare(Context context, ShareService shareService) {
        this.context = context;
        bleAdvertising = new SameAccountShare(context, shareService);
        netBus = OneHopShareManager.getInstanceIfSupported(context);
        netBus.setDeviceCallback(shareService);
        advertising = LyraManager.isSupportLyraScan() ? new LyraDiffAccountShare(context, shareService) : new NoopLyraDiscovery(context, shareService);

        this.shareStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every NFC share state broadcast turns advert mode off, passing the current
                // connection state.
                shareService.setAdvertMode(false, GlobalStatusManager.getInstance().isConnected());
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ConnectivityService.NFC_SHARE_STATE_CHANGED");
        LocalBroadcastHelper.getInstance(context).registerReceiver(shareStateReceiver, intentFilter);
        // Paired with unregisterObserver in destroy.
        LyraManager.registerObserver(context);
    }

    @Override
    public void onScreenStateChanged(boolean paused) {
        // Pausing pauses both parts. Otherwise the different-account strategy and the same-account
        // share both receive stop().
        if (paused) {
            advertising.pause();
            bleAdvertising.pause();
            return;
        }
        advertising.stop();
        bleAdvertising.stop();
    }

    @Override
    public void startDifferentAccountAdvertising() {
        MiShareLogger.debug("LyraShare", "startDifferentAccountAdvertising() called");
        advertising.setState(2);
    }

    @Override
    public void stopDiscover() {
        MiShareLogger.debug("LyraShare", "stopDiscover()");
        // Both parts are reset, the same-account share first.
        bleAdvertising.reset();
        advertising.reset();
    }

    @Override
    public void cancel(ShareTaskState shareTaskState) {
        // The title holds the job uuid written by sendTask, so only tasks sent through sendTask
        // can be found; any other task fails the lookup and is only logged.
        String uuid = shareTaskState.getTitle();
        ShareTask findJob = NfcShareTaskManager.getInstance().findJob(uuid);
        if (findJob == null) {
            MiShareLogger.error("LyraShare", "cannot find job when cancel for " + uuid);
            return;
        }
        MiShareLogger.debug("LyraShare", "cancel() called with: task = [" + shareTaskState + "], jobId = [" + uuid + "]");
        findJob.onStateChanged(true);
    }

    @Override
    public void destroy() {
        bleAdvertising.start();
        advertising.start();
        // Removes the receiver and observer registered in the constructor, after both parts have
        // had start called.
        LocalBroadcastHelper.getInstance(context).unregisterReceiver(shareStateReceiver);
        LyraManager.unregisterObserver();
    }

    private static class SendCallback implements SendListener {
        /**
         * Sum of the file sizes from every onFilesProcessed call, never reset; reported as
         * progress on handshake.
         */
        private long bytesSent = 0;
        private final ShareTaskState task;

        SendCallback(ShareTaskState shareTaskState) {
            this.task = shareTaskState;
        }

        @Override
        public void onHandshakeSuccess() {
            MiShareLogger.debug("LyraShare", "sendCallback, onHandshake");
            task.onProgress(bytesSent);
        }

        @Override
        public void onConnectReleased(int reason) {
            MiShareLogger.error("LyraShare", "sendCallback, onFailed " + reason);
            ShareTaskState shareTaskState = task;
            // The error pair is computed for every reason but used only for codes not handled by
            // the three fixed branches.
            Pair errorPair = MiShareErrors.toErrorPair(reason);
            if (reason == -2008) {
                shareTaskState.markFailed(false, 2);
            } else if (reason == -2009) {
                shareTaskState.markFailed(true, 2);
            } else if (reason == -2006) {
                shareTaskState.markFailed(true, 1);
            } else {
                // Unlisted codes are reported through onRemoteResult, with isKnownError deciding
                // the first flag and the pair supplying the two values.
                shareTaskState.onRemoteResult(MiShareErrors.isKnownError(reason), true, (Integer) errorPair.first, (Integer) errorPair.second);
            }
        }

        @Override
        public void onFilesProcessed(List fileInfos) {
            // Sizes accumulate across calls, e.g. files of 100 and 250 bytes raise bytesSent by
            // 350.
            for (FileInfo fileInfo : (List<FileInfo>) fileInfos) {
                bytesSent += fileInfo.size;
            }
            task.setFileList(fileInfos);
            MiShareLogger.verbose("LyraShare", "sendCallback, onFileProcessSuccess " + bytesSent + ",  " + fileInfos.size());
        }

        @Override
        public void onSendComplete() {
            MiShareLogger.debug("LyraShare", "sendCallback, onFileSendComplete");
            ShareTaskState shareTaskState = task;
            // Passes null with the count already in the task status.
            shareTaskState.onFilesSelected(null, shareTaskState.getStatus().count);
        }

        @Override
        public void onSendProgressed(long progress, long total) {
            task.onProgressUpdate(progress, total);
        }

        @Override
        public void onAdvanceChannel() {
            task.notifyAdvanceChannel();
        }

        @Override
        public void onConnected(RemoteDevice remoteDevice, boolean isAdvanceChannel) {
            MiShareLogger.debug("LyraShare", "sendCallback, onConnected");
            task.setFlagged(true);
        }

        @Override
        public void onConnecting(String sessionId, RemoteDevice remoteDevice) {
            MiShareLogger.verbose("LyraShare", "sendCallback, onConnecting");
        }

        @Override
        public void onSendError(int reason) {
            MiShareLogger.error("LyraShare", "sendCallback, onStartFail " + reason);
            // A send error is reported with 0 and the raw reason.
            task.onRemoteResult(false, false, 0, reason);
        }
    }

    @Override
    public void sendTask(ShareTaskState task) {
        MiShareLogger.debug("LyraShare", "sendTask() called with: task = [" + task + "]");
        List uris = ClipDataHelper.getUris(task.getClipData());
        // fileCount is used only in the log line.
        int fileCount = uris.size();
        String deviceId = task.getDevice().getDeviceId();
        MiShareLogger.debug("LyraShare", String.format("startSendingFiles: deviceId = %s, sendfrom = %s, fileCount = %s", deviceId, task.getLabel(), fileCount));
        // An empty device id or no URIs returns before any job exists, so the task title is not
        // set and cancel cannot find it.
        if (TextUtils.isEmpty(deviceId) || uris.isEmpty()) {
            MiShareLogger.error("LyraShare", "sendTask failed");
            return;
        }
        SendTask.SendParams params = new SendTask.SendParams("miLyraShareTransfer");
        params.setFiles(uris).setListener(new SendCallback(task)).setTaskInfo(task);
        ShareTask job = SendTask.create(params);
        // Storing the job uuid as the title is what lets cancel find this job later.
        task.setTitle(job.getUuid());
        NfcShareTaskManager.getInstance().requestPermission(job);
    }

    @Override
    public void stopDifferentAccountAdvertising() {
        MiShareLogger.debug("LyraShare", "stopDifferentAccountAdvertising() called");
        advertising.release();
    }

    @Override
    public void startDiscover(int mode, String reason) {
        MiShareLogger.debug("LyraShare", "startDiscover() called with: frequency = [" + mode + "], from = [" + reason + "]");
        bleAdvertising.setMode(mode);
        advertising.setMode(mode);
    }
}
