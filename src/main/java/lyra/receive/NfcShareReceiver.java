/*
 * Receives files over one connection. The transport is chosen by service name. Once connected,
 * type-1 packets are decoded and dispatched to a LyraFileReceiver, and type-2 packets go to the
 * same LyraFileReceiver as data. It reports back through the ReceiverCallback methods here, and
 * each is turned into a NotificationUICallback event for every listener: file list, progress,
 * completion, rejection or error. User decisions and cancels come in through setAccepted and
 * stopReceive.
 */
package lyra.receive;

import android.graphics.Bitmap;

import app.tap.ThumbnailUtil;

import com.google.protobuf.MessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.file.ThumbInfo;
import com.miui.mishare.tap.TapRecvData;
import com.xiaomi.continuity.channel.Packet;

import app.util2.MiShareLogger;

import app.connection.ListenLyraConnection;
import app.connection.OneHopDoubleConnection;

import app.onehop2.MessageManager;

import java.util.List;

import channel.ConnectionBuilder;
import channel.Connection2;
import transport.PacketListener;

import mishare.transfer2.SendReceiveSession;

import nfc.task.ShareTask;

public class NfcShareReceiver extends SendReceiveSession<NotificationUICallback> implements LyraFileReceiver.ReceiverCallback {

    private final LyraFileReceiver packetChannel;
    /**
     * Set on the connection in onConnected; each packet is logged, and types other than 1 and 2
     * are dropped.
     */
    private final PacketListener packetListener = new PacketListener() {
        @Override
        public void onReceived(Object data) {
            handlePacket((Packet) data);
        }

        public void handlePacket(Packet packet) {
            MiShareLogger.debug("NfcShareReceiver", "onReceived message " + packet.toString());
            int packetType = packet.getPacketType();
            if (packetType == 1) {
                NfcShareReceiver.this.handleMessage(packet.asBytes());
            } else if (packetType == 2) {
                NfcShareReceiver.this.packetChannel.onPacket(packet);
            }
        }
    };

    /**
     * Any name but miShareBasic listens with ListenLyraConnection. miShareBasic uses
     * OneHopDoubleConnection, given miLyraShareTransfer and a new MessageManager.
     */
    private static ConnectionBuilder createTransport(ShareTask task, String serviceName) {
        if (!serviceName.equals("miShareBasic")) {
            return new ListenLyraConnection(task, serviceName);
        } else {
            return new OneHopDoubleConnection(task, serviceName, "miLyraShareTransfer", new MessageManager(true, false));
        }
    }

    public NfcShareReceiver(ShareTask task, String serviceName) {
        this(task, createTransport(task, serviceName));
    }

    public NfcShareReceiver(ShareTask task, ConnectionBuilder builder) {
        super(task, builder);
        // The LyraFileReceiver gets this session as its callback, so every result it produces
        // comes back to the methods below.
        this.packetChannel = new LyraFileReceiver(-1, true, this);
    }

    private static void notifyConnected(RemoteDevice remoteDevice, Connection2 connection2, NotificationUICallback notificationUICallback) {
        notificationUICallback.onConnected(remoteDevice, connection2.isWifi());
    }

    /**
     * An accept first reaches listeners as onPrepared, then the channel; a refusal goes only to
     * the channel.
     */
    public void setAccepted(boolean accept) {
        if (accept) {
            notifyListeners(NotificationUICallback::onPrepared);
        }
        packetChannel.onUserConfirm(accept);
    }

    @Override
    protected void onConnectReleased(int code) {
        if (!isFinished()) {
            onFailed(-3001);
        } else {
            doRelease();
        }
    }

    private static void notifyError(int errCode, NotificationUICallback notificationUICallback) {
        notificationUICallback.onError(errCode);
    }

    @Override
    protected void onConnected(Connection2 conn, final RemoteDevice remoteDevice) {
        notifyListeners((NotificationUICallback notificationUICallback) -> {
            notifyConnected(remoteDevice, conn, notificationUICallback);
        });
        conn.setPacketListener(packetListener);
        packetChannel.attachChannel(conn, remoteDevice);
        super.onConnected(conn, remoteDevice);
    }

    private static void notifyFailed(int errCode, NotificationUICallback notificationUICallback) {
        notificationUICallback.onFailed(errCode);
    }

    @Override
    public void onAbort(int errCode, boolean sendFailedMsg) {
        onFailed(errCode);
    }

    private static void notifyProgress(String path, String mimeType, int index, int count, long fileSize, long transferredSize, long totalSize, long totalTransferred, NotificationUICallback notificationUICallback) {
        notificationUICallback.onProgress(path, mimeType, index, count, fileSize, transferredSize, totalSize, totalTransferred);
    }

    @Override
    public void onProgress(String path, String mimeType, int index, int count, long fileSize, long transferredSize, long totalSize, long totalTransferred) {
        notifyListeners((NotificationUICallback notificationUICallback) -> {
            notifyProgress(path, mimeType, index, count, fileSize, transferredSize, totalSize, totalTransferred, notificationUICallback);
        });
    }

    @Override
    public void onResult(int errCode, boolean sendFailedMsg) {
        doRelease();
    }

    @Override
    public void onAccepted(TapRecvData tapRecvData) {
        notifyListeners(NotificationUICallback::onComplete);
        finish();
    }

    public void stopReceive() {
        packetChannel.cancelReceive();
    }

    private static void notifyFileList(List<FileInfo> fileList, long totalSize, Bitmap bitmap, TapRecvData tapRecvData, NotificationUICallback notificationUICallback) {
        notificationUICallback.onFileList(fileList, totalSize, bitmap, tapRecvData, false);
    }

    @Override
    public void onFileListReady(List<FileInfo> fileList, long totalSize, List<ThumbInfo> thumbInfoList, TapRecvData tapRecvData) {
        // Builds the thumbnail from the first file's name and the first thumb info when present.
        // An empty file list gives an empty name and no thumb info. Listeners always receive false
        // for sameAccount.
        Bitmap bitmap = !fileList.isEmpty() ? ThumbnailUtil.getOneHopThumbnail(getContext(), fileList.get(0).name, !thumbInfoList.isEmpty() ? thumbInfoList.get(0) : null, tapRecvData) : ThumbnailUtil.getOneHopThumbnail(getContext(), "", null, tapRecvData);
        notifyListeners((NotificationUICallback notificationUICallback) -> {
            notifyFileList(fileList, totalSize, bitmap, tapRecvData, notificationUICallback);
        });
    }

    @Override
    public void onReject(int errCode) {
        finish();
        notifyListeners((NotificationUICallback notificationUICallback) -> {
            notifyFailed(errCode, notificationUICallback);
        });
    }

    /**
     * A decode failure (InvalidProtocolBufferException) ends the session with -2004. Any other throwable is rethrown.
     */
    protected void handleMessage(byte[] data) {
        try {
            MessageLite message = decode(data);
            this.packetChannel.dispatchMessage(message);
        } catch (InvalidProtocolBufferException e) {
            MiShareLogger.warnWithThrowable("NfcShareReceiver", "onMessageReceived unexcepted ", e);
            onFailed(-2004);
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public void onErrorCode(int errCode) {
        finish();
        notifyListeners((NotificationUICallback notificationUICallback) -> {
            notifyError(errCode, notificationUICallback);
        });
    }
}
