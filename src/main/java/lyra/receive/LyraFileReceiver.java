/*
 * Receives one share session from a peer over a channel. It turns incoming protocol messages into
 * a file list with thumbnails for the UI, sends the user's accept or reject, then receives each
 * file packet and answers the peer once the session is complete. dispatchMessage routes each
 * message to its handler. A FileSendRequest fills fileInfos and fileDoneMap. Each packet's tag
 * picks a file, and startTransfer runs a FileReceiveTransfer whose listener marks the file done
 * and calls tryFinish. Text and tap-share requests skip file transfer: they save the text to a
 * file or join a WiFi network instead. attachChannel must run before any send, because sendPacket
 * drops packets while channel is null.
 */
package lyra.receive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import channel.Connection2;
import channel.FileTransferInfo;
import channel.ResponseCallback;
import transport.Transfer;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.miui.mishare.MiShareApplication;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.file.FileDirs;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.file.ThumbInfo;
import com.miui.mishare.message.proto.FileSendCancelOuterClass.FileSendCancel;
import com.miui.mishare.message.proto.FileSendCancelResponseOuterClass.FileSendCancelResponse;
import com.miui.mishare.message.proto.FileSendCompleteOuterClass.FileSendComplete;
import com.miui.mishare.message.proto.FileSendCompleteResponseOuterClass.FileSendCompleteResponse;
import com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest;
import com.miui.mishare.message.proto.FileSendRequestRespone.FileSendRequestResponse;
import com.miui.mishare.tap.TapRecvData;
import com.xiaomi.continuity.channel.Packet;

import errorcodes.MiShareErrors;

import app.mishare.util.ShareFileUtils;

import app.res.ResourceDrawables;

import app.tap.AppMetaDataUtils;
import app.tap.StatusUtils;
import app.tap.TapDataUtil;
import app.tap.ThumbnailUtil;
import app.tap.WifiConnectManager;

import app.share.transfer.FileReceiveTransfer;

import mishare.transfer2.ProtocolCodec;
import mishare.transfer2.SpeedRecorder;
import mishare.transfer2.TransferSessionBase;

import app.util2.DeviceUtil;
import app.util2.FileUtils;
import app.util2.MiShareLogger;
import app.util2.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import miui.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session state is shared between channel message handlers, a worker thread and per-file transfer
 * callbacks. For that reason the file map and list are concurrent collections and tryFinish is
 * synchronized.
 */
public class LyraFileReceiver {

  private static final String TAG = "LyraReceiverLogic";
  private final boolean isApple;
  /**
   * Maps each announced file id to a done flag. handleSendRequest puts false for each file,
   * onComplete sets true, and tryFinish waits until every value is true. Duplicate ids collapse
   * into one entry here, while fileInfos keeps both.
   */
  private final ConcurrentHashMap fileDoneMap;
  /**
   * Starts as the constructor's session id. It is replaced by the id of each FileSendRequest and
   * FileSendComplete, and every outgoing response echoes the current value.
   */
  private int requestId;
  /**
   * Announced files in request order; a file's position here is the index reported in progress
   * callbacks.
   */
  private final List fileInfos;
  /**
   * Set by startTransfer and cleared on complete, cancel or error. handleSendComplete only acts
   * while it is non-null.
   */
  private TransferSessionBase currentTransfer;
  private final ReceiverCallback callback;
  private Connection2 channel;
  /**
   * Sum of the announced file sizes, passed as the session total in every progress report.
   */
  private long totalSize;
  private int fileCount;
  private final SpeedRecorder speedTracker;
  private TapRecvData tapData;
  private RemoteDevice remoteDevice;
  /**
   * Set when the peer sends FileSendComplete, when an accepted text share finishes, or when the
   * WiFi path ends. tryFinish does nothing until it is true.
   */
  private final AtomicBoolean completed;
  private File textFile;
  /**
   * Makes onUserConfirm run once. If it is already set when the channel attaches, attachChannel
   * also flags the remote device as confirmed.
   */
  private boolean confirmed;
  private WifiConnectManager wifiConnector;
  protected boolean cancelled;
  /**
   * Packet of the file being received; hasPendingPacket reports it. handleCancelResponse discards
   * it from the channel when the peer acknowledges our cancel.
   */
  private Packet pendingPacket;
  /**
   * Running sum of sizes of completed files, added to the current file's bytes to get overall
   * progress. Example: files of 100 and 50 bytes; after the first completes this is 100, so 20
   * bytes into the second reports 120.
   */
  private long transferredBytes;

  /**
   * The cache directory is created before any file or text is written.
   */
  public LyraFileReceiver(int sessionId, boolean apple, ReceiverCallback callback) {
    this.isApple = apple;
    this.requestId = sessionId;
    ensureCacheDir();
    this.completed = new AtomicBoolean(false);
    this.fileDoneMap = new ConcurrentHashMap();
    this.fileInfos = new CopyOnWriteArrayList();
    this.speedTracker = new SpeedRecorder();
    this.callback = callback;
  }

  /**
   * Reads WiFi credentials from the tap text as JSON. Every path calls sendWifiComplete before
   * reporting, so the peer always gets a completion response with action "wifi", whether the join
   * succeeds, is refused or fails to parse.
   */
  private void connectWifi() {
    MiShareLogger.debug(TAG, "doWifiConnect");
    try {
      JSONObject json = new JSONObject(this.tapData.getText());
      String ssid = json.optString("ssid");
      if (this.tapData != null) {
        this.tapData.setSender(ssid);
      }
      String password = json.optString("password");
      String securityType = json.optString("securityType");
      // Yields null rather than an empty string when the key is absent.
      String bssid = json.has("bssid") ?
          json.optString("bssid") : null;
      String hiddenSsid = json.optString("isHiddenSSID");
      // A false or missing enableShare skips connecting and rejects with -4002.
      if (json.optBoolean("enableShare")) {
        // Reports a single item already at full progress (index 0 of 1, every size 1) before the
        // connection attempt starts.
        this.callback.onProgress("", "", 0, 1, 1, 1, 1, 1);
        this.wifiConnector = new WifiConnectManager(MiShareApplication.getInstance());
        // Byte.parseByte throws NumberFormatException on an empty or non-numeric securityType,
        // which the catch turns into -4003. Boolean.parseBoolean treats anything other than "true"
        // as false.
        this.wifiConnector.connect(ssid, password, Byte.parseByte(securityType), bssid,
            Boolean.parseBoolean(hiddenSsid), new WifiConnectManager.ConnectListener() {
              @Override
              public void onFailure(int reason) {
                sendWifiComplete();
                callback.onReject(-4001);
                callback.onResult(-4001, false);
              }

              @Override
              public void onSuccess() {
                sendWifiComplete();
                callback.onAccepted(tapData);
                callback.onResult(0, false);
              }
            });
        return;
      }
      sendWifiComplete();
      callback.onReject(-4002);
      callback.onResult(-4002, false);
    } catch (JSONException | NumberFormatException e) {
      MiShareLogger.errorWithThrowable(TAG, "handleHandshake|recv text", e);
      sendWifiComplete();
      callback.onReject(-4003);
      callback.onResult(-4003, false);
    }
  }

  /**
   * Returns the first file whose id equals the packet tag, or null. A null makes startTransfer
   * abort with -1001.
   */
  private FileInfo findFileById(String id) {
    return (FileInfo) this.fileInfos.stream()
        .filter(item -> matchesId(id, (FileInfo) item))
        .findFirst()
        .orElse(null);
  }

  /**
   * Handles the peer's answer to our cancelReceive. Any file packet still in flight is discarded
   * before the result is reported. The second onResult argument tells whether the cancel reason
   * counts as a pending status.
   */
  private void handleCancelResponse(FileSendCancelResponse fileSendCancelResponse) {
    if (this.pendingPacket != null) {
      MiShareLogger.info(TAG, "handleFileCancelResponse| discard packet");
      this.channel.discard(this.pendingPacket);
      this.pendingPacket = null;
      this.currentTransfer = null;
    }
    // Maps the reason as locally caused (byPeer false); the mapping also fires onErrorCode.
    int errorCode = convertErrorCode(fileSendCancelResponse.getCancelReason(), false);
    MiShareLogger.info(TAG, "handleFileCancelResponse|reason=" + errorCode);
    this.callback.onResult(errorCode,
        StatusUtils.isPendingStatus(fileSendCancelResponse.getCancelReason()));
  }

  /**
   * Ignored when no transfer is active. Otherwise it adopts the peer's request id so the response
   * sent by tryFinish echoes it.
   */
  private void handleSendComplete(FileSendComplete fileSendComplete) {
    MiShareLogger.debug(TAG, "receive FileSendComplete");
    if (this.currentTransfer != null) {
      this.pendingPacket = null;
      this.currentTransfer = null;
      this.completed.set(true);
      this.requestId = fileSendComplete.getRequestId();
      tryFinish();
    }
  }

  /**
   * The peer cancelled. Setting cancelled stops the listener from reporting progress or results.
   * The response echoes the peer's request id and reason, and the mapped code is only reported
   * once the send result is known.
   */
  private void handleCancelRequest(FileSendCancel fileSendCancel) {
    MiShareLogger.debug(TAG, "receive cancel request");
    this.cancelled = true;
    FileSendCancelResponse cancelResponse = FileSendCancelResponse.newBuilder()
        .setRequestId(fileSendCancel.getRequestId())
        .setCancelReason(fileSendCancel.getCancelReason())
        .build();
    this.pendingPacket = null;
    this.currentTransfer = null;
    int errorCode = convertErrorCode(fileSendCancel.getCancelReason(), true);
    sendPacket(toPacket(cancelResponse),
        sendResult -> handleCancelResult(errorCode, fileSendCancel, sendResult));
  }

  /**
   * Handles a request that carries text. For text-only shares the text is saved to a file on a
   * worker thread. Otherwise the file entries only supply a preview, and the list passed on is
   * empty with size 0.
   */
  private void handleTextRequest(FileSendRequest fileSendRequest) {
    if (TextUtils.isEmpty(fileSendRequest.getText())) {
      return;
    }
    if (isTextOnly()) {
      ThreadUtils.execute(() -> saveTextRequest(fileSendRequest));
      return;
    }
    List<FileSendRequest.FileInfo> fileInfoList = fileSendRequest.getFileInfoList();
    ArrayList thumbInfos = new ArrayList();
    for (int i = 0; i < fileInfoList.size(); i++) {
      FileSendRequest.FileInfo fileInfo = fileInfoList.get(i);
      // Stops after the first decoded thumbnail, so this loop adds at most one.
      if (!thumbInfos.isEmpty()) {
        break;
      }
      ByteString thumb = fileInfo.getThumb();
      if (thumb != null && !thumb.isEmpty()) {
        byte[] byteArray = thumb.toByteArray();
        Bitmap imageBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        thumbInfos.add(
            new ThumbInfo(imageBitmap, fileInfo.getMimeType(), fileInfo.getIsSupport() ? 1 : 0));
      }
    }
    Context appContext = MiShareApplication.getInstance();
    // If no entry had a thumbnail, a tap-share card is built from the tap icon, title, subtitle
    // and package. It is added only when creation returns non-null.
    if (thumbInfos.isEmpty()) {
      ThumbInfo tapShareThumb = ThumbnailUtil.createTapShareThumb(appContext,
          null, this.tapData.getDisplayIcon(),
          fileSendRequest.getTitle(), fileSendRequest.getSubTitle(),
          fileSendRequest.getPkgName());
      if (tapShareThumb != null) {
        thumbInfos.add(tapShareThumb);
      }
    }
    this.callback.onFileListReady(new ArrayList(), 0L, thumbInfos, this.tapData);
  }

  /**
   * False when the gallery package has no meta-data bundle or the flag is absent.
   */
  private boolean isGalleryCustomOrderSupported() {
    BaseBundle appMetaData = AppMetaDataUtils.getAppMetaData(MiShareApplication.getInstance(),
        "com.miui.gallery");
    return appMetaData != null && appMetaData.getBoolean("is_gallery_support_custom_order");
  }

  private boolean hasText() {
    return (this.tapData == null || TextUtils.isEmpty(this.tapData.getText())) ? false : true;
  }

  /**
   * True when tapData exists and either has no action, or has action "unknown" with no package.
   * Example: action "unknown" with package "" is text-only; with package "com.x" it is not.
   */
  private boolean isTextOnly() {
    return this.tapData != null && (
        TextUtils.isEmpty(this.tapData.getAction()) || (
            "unknown".equals(this.tapData.getAction())
                && TextUtils.isEmpty(this.tapData.getPackageName())
        )
    );
  }

  /**
   * Called with the send result of our cancel. A zero result reports nothing here, because the
   * outcome arrives later as the peer's FileSendCancelResponse.
   */
  private void reportCancelError(int errorCode) {
    if (errorCode != 0) {
      this.callback.onAbort(errorCode, true);
    }
  }

  /**
   * Runs after the final complete response is sent. It always reports code 0, flagging only
   * whether that send failed.
   */
  private void resetSession(int errorCode) {
    this.fileInfos.clear();
    this.wifiConnector = null;
    this.callback.onResult(0, errorCode != 0);
  }

  private static boolean matchesId(String id, FileInfo fileInfo) {
    return fileInfo.id.equals(id);
  }

  /**
   * The result is flagged when the cancel response failed to send or the peer's reason is a
   * pending status.
   */
  private void handleCancelResult(int errorCode, FileSendCancel fileSendCancel, int sendResult) {
    MiShareLogger.debug(TAG, "cancel result " + sendResult);
    this.callback.onResult(errorCode, sendResult != 0 || StatusUtils.isPendingStatus(
        fileSendCancel.getCancelReason()));
  }

  /**
   * Runs on a worker thread, so the callback fires off the caller's thread. The text becomes one
   * text/plain file with a generated thumbnail, and an IOException aborts with -2003.
   */
  private void saveTextRequest(FileSendRequest fileSendRequest) {
    Context appContext = MiShareApplication.getInstance();
    try {
      File savedFile = FileUtils.saveTextToNewFile(fileSendRequest.getText());
      this.textFile = savedFile;
      long length = savedFile.length();
      List files = Collections.singletonList(new FileInfo(this.textFile.getName(), "text/plain"));
      this.callback.onFileListReady(files, length,
          ThumbnailUtil.getOneHopFileThumbnails(appContext,
              Collections.singletonList(Uri.fromFile(this.textFile)), 1), this.tapData);
    } catch (IOException e) {
      MiShareLogger.debugWithThrowable(TAG, "text save to file fail: ", e);
      resetWithError(-2003, false);
    }
  }

  /**
   * A failed send aborts with the send result as the code. A delivered accept needs nothing more
   * here, since file packets follow. A delivered reject reports -2007.
   */
  private void handleConfirmResult(boolean accept, int sendResult) {
    if (sendResult != 0) {
      resetWithError(sendResult, true);
    } else {
      if (accept) {
        return;
      }
      this.callback.onResult(-2007, false);
    }
  }

  private static void ignoreResult(int result) {
  }

  /**
   * A failed mkdirs is only logged; later writes into the directory are left to fail on their own.
   */
  private void ensureCacheDir() {
    File file = new File(FileDirs.getCacheDir());
    if (!file.exists()) {
      boolean created = file.mkdirs();
      MiShareLogger.info(TAG, file.getAbsolutePath() + " make result " + created);
    }
  }

  /**
   * Drops the in-flight packet and transfer before reporting the abort.
   */
  private void resetWithError(int errorCode, boolean sendFailed) {
    this.pendingPacket = null;
    this.currentTransfer = null;
    this.callback.onAbort(errorCode, sendFailed);
  }

  /**
   * Marks the session complete and tells the peer the WiFi step is over. The action "wifi" sets
   * this response apart from the normal one sent by tryFinish, and its send result is dropped.
   */
  private void sendWifiComplete() {
    MiShareLogger.debug(TAG, "sendWifiCompleteResponse");
    this.completed.set(true);
    FileSendCompleteResponse completeResponse = FileSendCompleteResponse.newBuilder()
        .setRequestId(this.requestId)
        .setAction("wifi")
        .build();
    sendPacket(toPacket(completeResponse), result -> ignoreResult(result));
  }

  /**
   * Null or empty thumbnail bytes add nothing. BitmapFactory returns null for undecodable bytes,
   * and the ThumbInfo is still added with that null bitmap.
   */
  private static void addThumb(ByteString byteString, List list, FileSendRequest.FileInfo fileInfo) {
    if (byteString == null || byteString.isEmpty()) {
      return;
    }
    MiShareLogger.debug(TAG, "ByteString:" + byteString);
    byte[] byteArray = byteString.toByteArray();
    Bitmap imageBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    list.add(
        new ThumbInfo(imageBitmap, fileInfo.getMimeType(), fileInfo.getIsSupport() ? 1 : 0));
  }

  /**
   * Translates a protocol status to an app error code and reports it through onErrorCode before
   * returning it.
   */
  private int convertErrorCode(int errorCode, boolean byPeer) {
    int mappedCode = MiShareErrors.mapStatus(errorCode, byPeer);
    this.callback.onErrorCode(mappedCode);
    return mappedCode;
  }

  /**
   * May be called several times. It answers the peer only when completed is set and every file is
   * done. Example: with two files, a FileSendComplete that arrives after the first file returns at
   * the second false flag, and the second onComplete then finishes. An empty map, as in text
   * shares, skips the speed summary.
   */
  private synchronized void tryFinish() {
    if (!this.completed.get()) {
      return;
    }
    // Wait until every announced file has been received.
    if (!this.fileDoneMap.isEmpty()) {
      Iterator it = this.fileDoneMap.values().iterator();
      while (it.hasNext()) {
        if (!((Boolean) it.next())) {
          return;
        }
      }
      this.speedTracker.markEnd();
      MiShareLogger.info(TAG, "done receive speed " + this.speedTracker.getSummary());
    }
    this.callback.onAccepted(this.tapData);
    FileSendCompleteResponse completeResponse = FileSendCompleteResponse.newBuilder()
        .setRequestId(this.requestId)
        .build();
    MiShareLogger.info(TAG, "FileSendCompleteResponse");
    sendPacket(toPacket(completeResponse), sendResult -> resetSession(sendResult));
  }

  /**
   * For an Apple hyper-connect peer below protocol version 1, it returns before tapData is
   * cleared, so the earlier value stays. Otherwise tapData is rebuilt whenever any of six request
   * fields is non-empty; link alone does not trigger it.
   */
  private void prepareTapData(FileSendRequest fileSendRequest) {
    if (this.isApple && DeviceUtil.isHyperConnectType(this.remoteDevice) && fileSendRequest.getVersion() < 1) {
      MiShareLogger.debug(TAG, "apple old version not support tapData from click send");
      return;
    }
    this.tapData = null;
    if (!TextUtils.isEmpty(fileSendRequest.getPkgName()) || !TextUtils.isEmpty(
        fileSendRequest.getAction())
        || !TextUtils.isEmpty(fileSendRequest.getAndroidAction())
        || !TextUtils.isEmpty(fileSendRequest.getExtendParam())
        || !TextUtils.isEmpty(fileSendRequest.getText())
        || !TextUtils.isEmpty(fileSendRequest.getParam())) {
      this.tapData = new TapRecvData(MiShareApplication.getInstance(),
          fileSendRequest.getPkgName(), fileSendRequest.getAction(),
          fileSendRequest.getAndroidAction(), fileSendRequest.getExtendParam(),
          fileSendRequest.getText(), fileSendRequest.getParam(), fileSendRequest.getLink(),
          this.remoteDevice);
      if (TapDataUtil.isWifi(this.tapData)) {
        this.tapData.setIcon(ResourceDrawables.getDrawable(MiShareApplication.getInstance(),
            R.drawable.ic_wifi_app));
        this.tapData.setOverrideIcon(ResourceDrawables.getDrawable(MiShareApplication.getInstance(),
            R.drawable.ic_wifi));
      } else if (TapDataUtil.isContact(this.tapData)) {
        this.tapData.setIcon(ResourceDrawables.getDrawable(MiShareApplication.getInstance(),
            R.drawable.ic_contact));
      } else if (TapDataUtil.isBrowser(this.tapData)) {
        // An empty browser package is filled with the build-dependent default browser.
        if (TextUtils.isEmpty(this.tapData.getPackageName())) {
          this.tapData.setPackageName(
              Build.IS_INTERNATIONAL_BUILD ? "com.mi.globalbrowser" :
                  "com.android.browser");
        }
      } else if (TapDataUtil.isSoundRecord(this.tapData)
          && TextUtils.isEmpty(this.tapData.getPackageName())) {
        this.tapData.setPackageName("com.android.soundrecorder");
        this.tapData.setTitle("android.intent.action.tap_share");
        TapDataUtil.rewriteRecordParam(this.tapData, fileSendRequest.getFileInfoCount());
      }
      // Any share still without an icon gets the note icon when it is a note, else the link icon.
      if (this.tapData.getIcon() == null) {
        Context applicationContext = MiShareApplication.getInstance();
        int iconRes = R.drawable.icon_link;
        if (TapDataUtil.isNote(this.tapData)) {
          MiShareLogger.debug(TAG, "set note app icon");
          iconRes = R.drawable.icon_note_png;
        }
        this.tapData.setIcon(
            ResourceDrawables.getDrawable(applicationContext, iconRes));
      }
    }
  }

  /**
   * The result of delete is not checked.
   */
  private void deleteTextFile() {
    if (this.textFile == null || !this.textFile.exists()) {
      return;
    }
    this.textFile.delete();
  }

  public interface ReceiverCallback {

    void onAbort(int errorCode, boolean sendFailed);

    /**
     * index is the file's 0-based position and count the number of files. fileSize and
     * transferredSize are per file, and totalSize and totalTransferred cover the session.
     */
    void onProgress(String path, String mimeType, int index, int count, long fileSize,
        long transferredSize, long totalSize, long totalTransferred);

    void onResult(int errorCode, boolean sendFailedMsg);

    void onAccepted(TapRecvData tapRecvData);

    /**
     * fileInfos may be empty for text and tap shares, which have nothing to transfer.
     */
    void onFileListReady(List<FileInfo> fileInfos, long totalSize, List<ThumbInfo> thumbInfos,
        TapRecvData tapRecvData);

    void onReject(int errorCode);

    void onErrorCode(int errorCode);
  }

  /**
   * Resets file state for a new request. Requests with text take the text path and return, leaving
   * fileInfos and fileDoneMap empty. Otherwise each entry becomes a FileInfo with a not-done flag
   * and adds to the byte total, and thumbnails are collected for the preview.
   */
  public void handleSendRequest(FileSendRequest fileSendRequest) {
    this.fileInfos.clear();
    this.fileDoneMap.clear();
    MiShareLogger.info(TAG,
        "handleHandshake|recv text:  pkgName: " + fileSendRequest.getPkgName() + " action: "
            + fileSendRequest.getAction() + " androidAction: " + fileSendRequest.getAndroidAction()
            + " extendParam: "
            + fileSendRequest.getExtendParam() + " param: " + fileSendRequest.getParam() + " link: "
            + " subTitle: " + " title: ");
    prepareTapData(fileSendRequest);
    if (hasText()) {
      handleTextRequest(fileSendRequest);
      return;
    }
    MiShareLogger.debug(TAG, "receive file sendRequest");
    List fileInfoList = fileSendRequest.getFileInfoList();
    ArrayList thumbInfos = new ArrayList();
    ArrayList announcedFiles = new ArrayList();
    int size = fileInfoList.size();
    MiShareLogger.debug(TAG, "fileCount:" + size);
    ArrayList recordPaths = TapDataUtil.getRecordPaths(this.tapData);
    long totalBytes = 0;
    for (int i = 0; i < size; i++) {
      FileSendRequest.FileInfo fileInfo = (FileSendRequest.FileInfo) fileInfoList.get(i);
      // Record paths pair with files by index. Example: 3 files with 1 path give the second and
      // third file "".
      String recordPath = recordPaths.size() > i ? (String) recordPaths.get(i) : "";
      FileInfo info = new FileInfo(fileInfo.getId(), fileInfo.getName(),
          fileInfo.getMimeType(), fileInfo.getThumb().toByteArray(), fileInfo.getIsSupport(),
          recordPath, fileInfo.getSize(), fileInfo.getCreateTime(), fileInfo.getModifyTime());
      this.fileDoneMap.put(fileInfo.getId(), false);
      this.fileInfos.add(info);
      announcedFiles.add(info);
      totalBytes += fileInfo.getSize();
      MiShareLogger.debug(TAG, "ThumbInfoList:" + fileInfo.getThumbInfoList().size());
      // A single file carrying several thumbnails contributes all of them. With two files, each
      // gives at most its own thumbnail.
      if (size == 1 && fileInfo.getThumbInfoList().size() > 1) {
        for (int thumbIndex = 0; thumbIndex < fileInfo.getThumbInfoList().size(); thumbIndex++) {
          ByteString byteString = (fileInfo.getThumbInfoList()
              .get(thumbIndex)).getThumb();
          addThumb(byteString, thumbInfos, fileInfo);
        }
      } else {
        // Sound-record shares from a hyper-connect device build their thumbnail through the record
        // helper instead of the raw bytes.
        if (TapDataUtil.isSoundRecord(this.tapData)
            && DeviceUtil.isHyperConnectType(this.remoteDevice)) {
          TapDataUtil.addRecordThumb(fileSendRequest, info, this.tapData,
              thumbInfos);
        } else {
          addThumb(fileInfo.getThumb(), thumbInfos, fileInfo);
        }
      }
    }
    // When no file gave a thumbnail, the request-level thumbnail is used with the first file's
    // MIME type.
    if (thumbInfos.isEmpty() && !announcedFiles.isEmpty()) {
      ByteString thumbnail = fileSendRequest.getThumbnail();
      MiShareLogger.debug(TAG, "not tapshare.");
      if (thumbnail != null && !thumbnail.isEmpty()) {
        byte[] thumbBytes = fileSendRequest.getThumbnail().toByteArray();
        thumbInfos.add(new ThumbInfo(BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length),
            ((FileInfo) announcedFiles.get(0)).mimeType, 1));
      }
    }
    this.fileCount = this.fileInfos.size();
    this.totalSize = totalBytes;
    // Every later response echoes this id.
    this.requestId = fileSendRequest.getRequestId();
    this.callback.onFileListReady(announcedFiles, this.totalSize, thumbInfos, this.tapData);
  }

  /**
   * Message types other than these four are ignored.
   */
  public void dispatchMessage(MessageLite message) {
    if (message instanceof FileSendRequest) {
      handleSendRequest((FileSendRequest) message);
    } else if (message instanceof FileSendComplete) {
      handleSendComplete((FileSendComplete) message);
    } else if (message instanceof FileSendCancel) {
      handleCancelRequest((FileSendCancel) message);
    } else if (message instanceof FileSendCancelResponse) {
      handleCancelResponse((FileSendCancelResponse) message);
    }
  }

  public boolean isCancelled() {
    return this.cancelled;
  }

  public boolean hasPendingPacket() {
    return this.pendingPacket != null;
  }

  /**
   * Until this runs, sendPacket drops every packet without calling its callback.
   */
  public void attachChannel(Connection2 connection, RemoteDevice remoteDevice) {
    this.channel = connection;
    this.remoteDevice = remoteDevice;
    if (this.confirmed) {
      remoteDevice.getExtras().putBoolean("is_confirmed", true);
    }
  }

  /**
   * The packet tag carries the id of the file it belongs to.
   */
  public void onPacket(Packet packet) {
    startTransfer(findFileById(packet.getTag()), packet);
  }

  /**
   * Only the first call acts. Accepted text shares never send a FileSendRequestResponse: WiFi
   * shares go to connectWifi, and others mark completion so tryFinish sends the complete response.
   * Rejected text shares cancel the WiFi attempt or delete the saved text, then fall through to
   * the reject response.
   */
  public void onUserConfirm(boolean accept) {
    if (this.confirmed) {
      MiShareLogger.debug(TAG, "onUserConfirm already confirmed");
      return;
    }
    this.confirmed = true;
    MiShareLogger.debug(TAG,
        "onUserConfirm| accept=" + accept + ", sessionId=" + this.requestId);
    if (hasText()) {
      MiShareLogger.debug(TAG, "onUserConfirm| request has text");
      if (accept) {
        if (TapDataUtil.isWifi(this.tapData)) {
          MiShareLogger.debug(TAG, "onUserConfirm| wifi");
          connectWifi();
          return;
        } else {
          // Reports the saved text file as fully received, with every size equal to its length.
          if (isTextOnly() && this.textFile != null) {
            long length = this.textFile.length();
            this.callback.onProgress(this.textFile.getAbsolutePath(), "text/plain", 0, 1,
                length, length, length, length);
          }
          MiShareLogger.debug(TAG, "onUserConfirm| not wifi");
          this.completed.set(true);
          tryFinish();
          return;
        }
      }
      if (TapDataUtil.isWifi(this.tapData)) {
        MiShareLogger.debug(TAG, "onUserConfirm| wifi");
        WifiConnectManager wifiConnectManager = this.wifiConnector;
        if (wifiConnectManager != null) {
          wifiConnectManager.cancelConnect();
        }
      } else if (isTextOnly()) {
        deleteTextFile();
      }
    }
    FileSendRequestResponse requestResponse = FileSendRequestResponse.newBuilder()
        .setRequestId(this.requestId)
        .setRejectReason(accept ? 0 : 1)
        .build();
    if (!accept) {
      this.cancelled = true;
      this.callback.onReject(-2007);
    }
    sendPacket(toPacket(requestResponse), sendResult -> handleConfirmResult(accept, sendResult));
  }

  /**
   * With no channel the packet is dropped and responseCallback is never invoked.
   */
  protected void sendPacket(Packet packet, ResponseCallback responseCallback) {
    if (this.channel != null) {
      this.channel.send(packet, responseCallback);
    }
  }

  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }

  /**
   * Encodes the message with the protocol codec into a byte packet.
   */
  protected Packet toPacket(MessageLite message) {
    return Packet.fromBytes(ProtocolCodec.encode(message));
  }

  /**
   * Asks the peer to cancel with reason 0. The peer's FileSendCancelResponse goes to
   * handleCancelResponse, and only a failed send is reported here.
   */
  public void cancelReceive() {
    MiShareLogger.info(TAG, "cancel receive ");
    sendPacket(toPacket(FileSendCancel.newBuilder()
            .setCancelReason(0)
            .setRequestId(this.requestId)
            .build()),
        sendResult -> reportCancelError(sendResult));
  }

  /**
   * Cancels locally: it deletes any saved text and reports the mapped code, but sends the peer no
   * packet.
   */
  public void abortWithReason(int reason) {
    this.cancelled = true;
    deleteTextFile();
    convertErrorCode(reason, false);
  }

  /**
   * pendingPacket is set even for an unknown file; resetWithError then clears it. Otherwise a
   * receive transfer is started on the channel with a listener that knows the file's index and the
   * session file count.
   */
  public void startTransfer(FileInfo fileInfo, Packet packet) {
    this.pendingPacket = packet;
    if (fileInfo == null) {
      resetWithError(-1001, false);
      return;
    }
    int index = this.fileInfos.indexOf(fileInfo);

    this.speedTracker.startKey("lyra_send", fileInfo.size);
    FileTransferInfo fileTransferInfo = new FileTransferInfo(packet,
        fileInfo.id,
        fileInfo.name,
        fileInfo.size,
        "",
        fileInfo.mimeType,
        fileInfo.directory);
    this.currentTransfer = new FileReceiveTransfer(this.channel,
        fileTransferInfo,
        new FileTransferListener(fileInfo, index, this.fileCount));
    this.currentTransfer.startTransfer();
  }

  /**
   * Receives callbacks for one file. onStart sets tempFile, and onProgress and onComplete
   * dereference it, so they rely on onStart coming first.
   */
  private class FileTransferListener implements Transfer.TransferCallback {

    private final FileInfo info;
    private long lastProgressTime;
    private final int index;
    private final int total;
    private File tempFile;

    FileTransferListener(FileInfo fileInfo, int index, int total) {
      this.info = fileInfo;
      this.index = index;
      this.total = total;
    }

    @Override
    public void onProgress(long transferredSize, long fileSize) {
      MiShareLogger.info(TAG,
          "on progress |transferredSize=" + transferredSize + ", fileSize=" + fileSize);
      // The final progress step is skipped here, because onComplete reports the full size.
      if (transferredSize >= fileSize) {
        return;
      }
      long now = System.currentTimeMillis();
      // Report progress at most once per second.
      if (now - this.lastProgressTime <= 1000 || isCancelled()) {
        Log.d(TAG, "skip progress\uff1a" + transferredSize);
      } else {
        callback.onProgress(this.tempFile.getAbsolutePath(), this.info.mimeType, this.index,
            this.total, fileSize, transferredSize, totalSize, transferredBytes + transferredSize);
        this.lastProgressTime = System.currentTimeMillis();
      }
      speedTracker.updateKey("lyra_send", new Pair(transferredSize, now));
    }

    @Override
    public void onComplete(int errorCode) {
      MiShareLogger.info(TAG,
          "on onComplete " + errorCode + ", file: " + info.name
          + ", size=" + info.size + ", md time=" + info.modifyTime
          + ", type=" + info.mimeType);
      // After a cancel nothing is reported; only the cleanup below still runs.
      if (!isCancelled()) {
        if (errorCode == 0) {
          long size = info.size;
          transferredBytes += size;
          callback.onProgress(tempFile.getAbsolutePath(), info.mimeType, index, total, size, size,
              totalSize, transferredBytes);
          String mimeType = info.mimeType;
          // Create and modify times arrive in seconds and are set in milliseconds. Image and video
          // files get them only when the gallery lacks custom ordering; all other files always get
          // them.
          if ((ShareFileUtils.isImageMime(mimeType) || ShareFileUtils.isVideoMime(mimeType))) {
            if (!AppMetaDataUtils.isGallerySupportCustomOrder(MiShareApplication.getInstance())) {
              MiShareLogger.info(TAG, "gallery is old");
              FileUtils.updateFileTimes(tempFile,
                  info.createTime * 1000,
                  info.modifyTime * 1000);
            }
          } else {
            FileUtils.updateFileTimes(tempFile,
                info.createTime * 1000,
                info.modifyTime * 1000);
          }
          // The done flag must be set before tryFinish checks the map.
          fileDoneMap.put(info.id, true);
          if (!isGalleryCustomOrderSupported()) {
            MiShareLogger.info(TAG, "gallery is old");
            FileUtils.updateFileTimes(tempFile,
                info.createTime * 1000,
                info.modifyTime * 1000);
          }
          tryFinish();
        } else if (!isCancelled()) {
          // -2009 is reported through onResult; every other failure aborts the session.
          if (errorCode == -2009) {
            callback.onResult(errorCode, false);
          } else {
            resetWithError(errorCode, false);
          }
        }
      }
      // Any failed file has its partial data removed, including after a cancel.
      if (errorCode != 0 && tempFile.exists() && !tempFile.delete()) {
        MiShareLogger.warn(TAG,
            "onComplete| delete file fail, path= " + tempFile.getPath());
      }
    }

    @Override
    public void onStart(String path) {
      MiShareLogger.info(TAG, "on onStart " + path);
      // Records where the transfer writes this file; progress reports and cleanup use this path.
      this.tempFile = new File(path);
    }
  }

}
