/*
 * Receives files from a peer over a WebSocket for control messages and plain HTTP for the data: it
 * connects to the peer's server, answers its protocol actions, and downloads each offered task as
 * one archive stream. Text frames go to a WebSocketHandler, which calls onAction to negotiate the
 * version, record offers in taskStates and apply remote cancels through finishTask. Once the local
 * user accepts, receiveFiles downloads the archive and writes each entry to a pending temp file,
 * reporting progress to the callback. A separate monitor thread waits on a shared AtomicBoolean
 * and then either deletes the temp files on cancel or renames them and reports completion.
 * taskStates maps each task id to null (offered), ACTIVE_MARKER (downloading) or CANCELLED_MARKER
 * (ended), and the download and cancel paths check it before acting. connect must run first
 * because it sets the host, port and socket the other methods use, while shutdown cancels all
 * traffic and clears state.
 */
package filetransfer.server;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.miui.mishare.IFileTransferCallback;
import com.miui.mishare.IThumbnailCallback2;
import com.miui.mishare.Mission;
import com.miui.mishare.connectivity.ConnectivityService;
import com.miui.mishare.connectivity.FileLogger;
import com.miui.mishare.connectivity.TimeoutMonitor;
import com.miui.mishare.connectivity.LocalBroadcastManager;
import com.miui.mishare.file.FileDirs;
import com.miui.mishare.file.FileInfo;

import dalvik.system.ZipPathValidator;

import io.netty.handler.codec.http.HttpHeaderNames;

import app.util2.FileUtils;
import app.util2.MediaScanUtil;
import app.util2.MiShareLogger;
import app.util2.MissionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.SocketFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

class FileTransferSocket extends WebSocketListener {
    /**
     * Set by connect and used to send acks and status actions, and as the key for the connection
     * timer; the action handlers assume it is non-null.
     */
    private WebSocket socket;
    private final OkHttpClient httpClient;
    /**
     * Peer address and port from connect, reused to build the download and thumbnail URLs.
     */
    private String host;
    private int port;
    /**
     * Local address the socket factory binds new sockets to, or null to let the system choose; it
     * must be set before the WebSocket or any HTTP call opens a connection.
     */
    private String bindAddress;
    private ConnectivityService service;
    /**
     * Peer identifier sent with the connection and cancel broadcasts.
     */
    private String peerId;
    /**
     * Task id to state: null after an offer arrives, ACTIVE_MARKER once the archive download
     * starts, CANCELLED_MARKER once the task has ended. States are compared by identity, and most
     * accesses lock on the map itself.
     */
    private final HashMap taskStates;
    /**
     * Thumbnail bytes per task id, read and written by the worker tasks and cleared by reset.
     */
    private final HashMap thumbnailCache;
    /**
     * Guards acceptFlags and reasonCodes, which finishTask fills and the cancel reporting in
     * receiveFiles drains.
     */
    private final Object resultLock;
    /**
     * Per task, the fromRemote flag that finishTask was called with; removed when onCancelled is
     * reported.
     */
    private final HashMap acceptFlags;
    /**
     * Per task, the numeric reason finishTask derived (1 refuse, 2 interrupt, 3 no space, 0
     * otherwise), passed on to onCancelled.
     */
    private final HashMap reasonCodes;
    /**
     * Single thread, so thumbnail requests run one at a time, in the order they were made.
     */
    private final Executor worker;
    private final WebSocketHandler protocolHandler;
    /**
     * Supplies the OkHttp client's sockets so that they get the tuned buffers and the bind
     * address.
     */
    private final SocketFactory bindingSocketFactory;
    /**
     * True between onOpen and onClosed or onFailure.
     */
    private boolean connected;
    /**
     * Version agreed in versionNegotiation, never above 1.
     */
    private int protocolVersion;

    /**
     * Sentinel states compared by reference, so only their identity matters, not their content.
     */
    private static final Object CANCELLED_MARKER = new Object();
    private static final Object ACTIVE_MARKER = new Object();

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        MiShareLogger.debug("WebSocketClient", "onMessage text=" + text);
        this.protocolHandler.handleMessage(text);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        MiShareLogger.debug("WebSocketClient", "onMessage bytes=" + bytes);
    }

    /**
     * Builds the handler and the socket factory before the client, because the client captures the
     * factory. The client and the worker live as long as this object and are reused across connect
     * calls.
     */
    FileTransferSocket(ConnectivityService service) {
        this.taskStates = new HashMap();
        this.thumbnailCache = new HashMap();
        this.resultLock = new Object();
        this.acceptFlags = new HashMap();
        this.reasonCodes = new HashMap();
        this.worker = Executors.newSingleThreadExecutor();
        this.protocolHandler = new WebSocketHandler() {
            @Override
            public void onAck(int id, String action, JSONObject data) {
                MiShareLogger.debug("WebSocketClient", "handleAck(" + id + ", " + action + ", " + data + ")");
            }

            @Override
            public void onAction(int id, String action, JSONObject data) {
                MiShareLogger.debug("WebSocketClient", "[CONNECT]handleAction(" + id + ", " + action + ", " + data + ")");
                // The peer offers a version and anything above 1 is lowered to 1, so an offer of 3
                // gets a reply of 1, and a missing field counts as 1. The reply also advertises a
                // limit of 5 threads, and the connection is broadcast as established only after
                // this exchange.
                if ("versionNegotiation".equalsIgnoreCase(action)) {
                    int version = data.optInt("version", 1);
                    if (version > 1) {
                        version = 1;
                    }

                    FileTransferSocket.this.protocolVersion = version;
                    JSONObject reply = new JSONObject();

                    try {
                        reply.put("version", FileTransferSocket.this.protocolVersion);
                        reply.put("threadLimit", 5);
                        FileTransferSocket.this.socket.send(FileTransferSocket.this.protocolHandler.createAckWithData(id, action, reply).toString());
                    } catch (JSONException e) {
                        MiShareLogger.errorWithThrowable("WebSocketClient", "", e);
                    }

                    LocalBroadcastManager.getInstance().broadcastWsConnectResult(FileTransferSocket.this.peerId, true);
                } else if ("sendRequest".equalsIgnoreCase(action)) {
                    String taskId = data.optString("taskId", data.optString("id"));
                    String senderId = data.optString("senderId");
                    String senderName = data.optString("senderName");
                    String fileName = data.optString("fileName");
                    String mimeType = data.optString("mimeType");
                    int fileCount = data.optInt("fileCount");
                    long totalSize = data.optLong("totalSize");
                    int thumbnailWidth = data.optInt("thumbnail_width");
                    int thumbnailHeight = data.optInt("thumbnail_height");
                    String fileUrl = data.optString("fileUrl");
                    Uri[] uris;
                    if (!TextUtils.isEmpty(fileUrl)) {
                        uris = new Uri[fileUrl.split("##").length];
                        int partIndex = 0;
                        int uriIndex = 0;

                        for(String[] parts = fileUrl.split("##"); partIndex < parts.length; uriIndex++) {
                            Uri uri = Uri.parse(parts[partIndex]);
                            uris[uriIndex] = uri;
                            ++partIndex;
                        }
                    } else {
                        uris = null;
                    }

                    // The offer is acked before the space check, so a rejection reaches the peer
                    // afterwards as a separate status action from finishTask.
                    FileTransferSocket.this.socket.send(FileTransferSocket.this.protocolHandler.createAck(id, "sendRequest").toString());
                    // Equal space counts as too little: with 100 bytes free and a totalSize of
                    // 100, the task ends here. finishTask finds no state for the task, so it sends
                    // reason code 3 to the peer.
                    if (Environment.getExternalStorageDirectory().getUsableSpace() <= totalSize) {
                        FileTransferSocket.this.finishTask(taskId, false, "no enough space");
                        return;
                    }

                    Mission mission = new Mission(false, taskId, fileName, mimeType, fileCount, totalSize, thumbnailWidth, thumbnailHeight, uris);
                    LocalBroadcastManager.getInstance().broadcastFileReceived(senderId, senderName, mission);
                    // Null marks the task as offered but not yet accepted. onClosed and onFailure
                    // cancel tasks still in this state, and receiveFiles moves the task on.
                    FileTransferSocket.this.taskStates.put(taskId, (Object)null);
                    // An offer stops the timer started in onOpen, so the connection is no longer
                    // shut down after 10 seconds.
                    TimeoutMonitor.getInstance().cancel(FileTransferSocket.this.socket);
                    FileLogger.write("RECV\treceive file");
                } else if ("status".equalsIgnoreCase(action)) {
                    String taskId = data.optString("taskId");
                    int type = data.optInt("type");
                    String reason = data.optString("reason");
                    if (type == 3) {
                        FileTransferSocket.this.finishTask(taskId, true, reason);
                    }

                    FileTransferSocket.this.socket.send(FileTransferSocket.this.protocolHandler.createAck(id, action).toString());
                }

            }
        };
        // Only the no-argument overload builds a socket; OkHttp creates its sockets through that
        // overload and connects them itself.
        this.bindingSocketFactory = new SocketFactory() {
            @Override
            public Socket createSocket(String host, int port) {
                return null;
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) {
                return null;
            }

            @Override
            public Socket createSocket(InetAddress address, int port) {
                return null;
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
                return null;
            }

            @Override
            public Socket createSocket() throws IOException {
                Socket socket = new Socket();
                MiShareLogger.info("WebSocketClient", "createSocket-sendBuffer: " + NetUtils.getWriteBufferSize());
                MiShareLogger.info("WebSocketClient", "createSocket-receiveBuffer: " + NetUtils.getReadBufferSize());
                socket.setSendBufferSize(NetUtils.getWriteBufferSize());
                socket.setReceiveBufferSize(NetUtils.getReadBufferSize());
                // These arguments rank bandwidth highest, then latency, then connection time,
                // which suits bulk file data.
                socket.setPerformancePreferences(0, 1, 2);
                // Binding to port 0 takes an ephemeral port on the given local address, so traffic
                // goes through that address's interface.
                if (FileTransferSocket.this.bindAddress != null) {
                    socket.bind(new InetSocketAddress(FileTransferSocket.this.bindAddress, 0));
                }

                return socket;
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ZipPathValidator.clearCallback();
        }

        this.service = service;
        // The factory set here applies equally to the WebSocket, the archive downloads and the
        // thumbnail fetches.
        this.httpClient = NetUtils.createHttpClientBuilder(5)
                .socketFactory(this.bindingSocketFactory)
                .build();
    }

    /**
     * Drops all per-connection state so that a new connect starts clean. taskStates is cleared
     * under its lock because the download callbacks read it concurrently.
     */
    private void reset() {
        synchronized(this.taskStates) {
            this.taskStates.clear();
        }

        if (this.socket != null) {
            TimeoutMonitor.getInstance().cancel(this.socket);
        }

        this.protocolHandler.resetIds();
        this.thumbnailCache.clear();
    }

    /**
     * Reads the body into memory in 256 KiB chunks and returns it. It returns null when the
     * response fails, has no body, is empty or exceeds 10 MiB; for example, a 12 MiB image is
     * dropped once the running total passes 10485760. IO errors during the call or the read are
     * logged and also yield null.
     */
    private byte[] fetchThumbnail(Request request) throws IOException {
        byte[] thumbnail = null;

        try (Response response = this.httpClient.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                try (InputStream input = response.body().byteStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    int total = 0;
                    byte[] buffer = new byte[262144];

                    int read;
                    while((read = input.read(buffer)) != -1) {
                        total += read;
                        if (total > 10485760) {
                            MiShareLogger.error("WebSocketClient", "Thumbnail size exceeds limit: 10485760");
                            return null;
                        }

                        output.write(buffer, 0, read);
                    }

                    if (total <= 0) {
                        MiShareLogger.warn("WebSocketClient", "Empty thumbnail data");
                        return thumbnail;
                    }

                    thumbnail = output.toByteArray();
                    MiShareLogger.debug("WebSocketClient", "Successfully got thumbnail, size: " + total + " bytes");
                    return thumbnail;
                }
            }

            MiShareLogger.error("WebSocketClient", "Failed to get thumbnail: " + (response.body() == null ? "Empty body" : "HTTP " + response.code()));
            return null;
        } catch (IOException e) {
            MiShareLogger.errorWithThrowable("WebSocketClient", "Error while processing thumbnail", e);
        }

        return thumbnail;
    }

    /**
     * Called once the local user accepts an offer. If finishTask has already cancelled the task,
     * it reports onCancelled and stops. Otherwise it confirms, starts the monitor thread and
     * queues the archive download, which ends by signalling the monitor in every case.
     */
    void receiveFiles(final Mission mission, final IFileTransferCallback callback) {
        synchronized(this.taskStates) {
            // The check and onConfirmed share the taskStates lock. A cancel from finishTask
            // therefore lands either before, and is reported here, or after, and is caught by the
            // download.
            if (this.taskStates.get(mission.taskId) == CANCELLED_MARKER) {
                MiShareLogger.debug("WebSocketClient", "cancelled");
                synchronized(this.resultLock) {
                    try {
                        // Both entries are removed so that a later report for the same id cannot
                        // reuse them; when no values were stored, false and 0 are reported.
                        Boolean fromRemote = (Boolean)this.acceptFlags.remove(mission.taskId);
                        Integer reasonCode = (Integer)this.reasonCodes.remove(mission.taskId);
                        callback.onCancelled(mission.taskId,
                                fromRemote != null && fromRemote,
                                reasonCode != null ? reasonCode : 0);
                    } catch (RemoteException e) {
                        MiShareLogger.errorWithThrowable("WebSocketClient", "", e);
                    }

                    return;
                }
            }

            try {
                callback.onConfirmed(mission.taskId, mission.totalSize);
            } catch (RemoteException e) {
                MiShareLogger.errorWithThrowable("WebSocketClient", "", e);
            }
        }

        // temp file -> final file name
        final HashMap tempFiles = new HashMap(mission.fileCount);
        // The download callback and the monitor share this flag. Its value says cancel or finish,
        // and its monitor carries the wait and notify between them. failReason holds the status
        // reason for a partial result.
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final AtomicReference failReason = new AtomicReference();
        (new Thread("CancelMonitor") {
            @Override
            public void run() {
                synchronized(cancelled) {
                    try {
                        cancelled.wait();
                    } catch (InterruptedException e) {
                    }

                    if (cancelled.get()) {
                        // On cancel, each temp file created so far is deleted, including ones
                        // already fully written.
                        Iterator files = tempFiles.keySet().iterator();

                        while(files.hasNext()) {
                            FileDirs file = (FileDirs)files.next();
                            if (file.exists() && !file.delete()) {
                                MiShareLogger.debug("WebSocketClient", "delete failed file=" + file);
                            }
                        }

                        synchronized(FileTransferSocket.this.resultLock) {
                            boolean fromRemote = false;
                            int reasonCode = 0;

                            try {
                                // Values are used only if finishTask stored them; otherwise the
                                // callback gets false and 0.
                                if (FileTransferSocket.this.acceptFlags.containsKey(mission.taskId)) {
                                    fromRemote = (Boolean)FileTransferSocket.this.acceptFlags.remove(mission.taskId);
                                }

                                if (FileTransferSocket.this.reasonCodes.containsKey(mission.taskId)) {
                                    reasonCode = (Integer)FileTransferSocket.this.reasonCodes.remove(mission.taskId);
                                }

                                callback.onCancelled(mission.taskId, fromRemote, reasonCode);
                            } catch (Exception e) {
                                MiShareLogger.errorWithThrowable("WebSocketClient", "", e);
                            }
                        }
                    } else {
                        // On success, each temp file is renamed to its final name. Files that are
                        // missing or fail to rename are left out of the result.
                        ArrayList infoList = new ArrayList();
                        ArrayList paths = new ArrayList();
                        Iterator entries = tempFiles.entrySet().iterator();

                        while(entries.hasNext()) {
                            Entry entry = (Entry)entries.next();
                            FileDirs file = (FileDirs)entry.getKey();
                            String fileName = (String)entry.getValue();
                            if (!file.exists()) {
                                MiShareLogger.error("WebSocketClient", "file is not exist." + file);
                            } else {
                                // The rename may choose a different name, which is written back
                                // into the map entry.
                                FileDirs.RenameResult result = file.renameTo(fileName);
                                if (result.isSuccess()) {
                                    infoList.add(file.toFileInfo());
                                    paths.add(file.getPath());
                                    entry.setValue(result.getName());
                                } else {
                                    MiShareLogger.debug("WebSocketClient", "rename failed file=" + file + ", newFile=" + result.getName());
                                }
                            }
                        }

                        FileInfo[] infos = (FileInfo[])infoList.toArray(new FileInfo[infoList.size()]);
                        JSONObject status = new JSONObject();

                        try {
                            status.put("taskId", mission.taskId);
                            // Type 1 means that as many files were renamed as were declared.
                            // Otherwise type 2 is sent with failReason, which is set only for lack
                            // of space. For other failures it is null, and JSONObject.put then
                            // leaves the key out.
                            if (infos.length == mission.fileCount) {
                                status.put("type", 1);
                            } else {
                                status.put("type", 2);
                                status.put("reason", failReason.get());
                            }

                            FileTransferSocket.this.socket.send(FileTransferSocket.this.protocolHandler.createAction("status", status).toString());
                        } catch (JSONException e) {
                            MiShareLogger.errorWithThrowable("WebSocketClient", "", e);
                        }

                        try {
                            // A partial result is still reported through onCompleted, listing only
                            // the files that were renamed.
                            callback.onCompleted(mission.taskId, infos);
                        } catch (RemoteException e) {
                            MiShareLogger.errorWithThrowable("WebSocketClient", "", e);
                        }

                        // Media scanning is done here only on Android 10 and below.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                            MediaScanUtil.scanFiles((String[])paths.toArray(new String[paths.size()]), null);
                        }
                    }

                }
            }
        }).start();
        // The whole task arrives as one archive stream; the request's Content-Type header names
        // the tar format.
        Request request = (new Request.Builder()).url(WebSocketUrls.downloadUrl(this.host, this.port, mission.taskId))
                .header(HttpHeaderNames.CONTENT_TYPE.toString(), "application/x-tar")
                .get()
                .build();
        MiShareLogger.debug("WebSocketClient", "requesting download request=" + request);
        this.httpClient.newCall(request).enqueue(new Callback() {
            // Per task, one slot per file holding the byte count last sent through onProgress.
            private HashMap progressMap;

            {
                this.progressMap = new HashMap();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                MiShareLogger.errorWithThrowable("WebSocketClient", "onFailure call=" + call, e);
                FileTransferSocket.this.finishTask(mission.taskId, true, "user interrupt");
                synchronized(cancelled) {
                    cancelled.set(true);
                    cancelled.notifyAll();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    MiShareLogger.debug("WebSocketClient", "onResponse call=" + call + ", response=" + response);
                    // A non-success HTTP status is handled the same way as a network failure.
                    if (!response.isSuccessful()) {
                        FileTransferSocket.this.finishTask(mission.taskId, true, "user interrupt");
                        synchronized(cancelled) {
                            cancelled.set(true);
                            cancelled.notifyAll();
                        }
                        return;
                    }

                    // The archive format is chosen from the Content-Type of the response.
                    ArchiveStream.ArchiveFormat format = ArchiveStream.formatFor(response.header(HttpHeaderNames.CONTENT_TYPE.toString()));
                    ArchiveStream.ArchiveInput input = new ArchiveStream.ArchiveInput(response.body().byteStream(), format);
                    // Moving the task to ACTIVE under the lock means a later finishTask sees it as
                    // running and reports a local cancel as an interrupt.
                    synchronized(FileTransferSocket.this.taskStates) {
                        if (FileTransferSocket.this.taskStates.get(mission.taskId) == CANCELLED_MARKER) {
                            MiShareLogger.debug("WebSocketClient", "cancelled");
                            synchronized(cancelled) {
                                if (!cancelled.get()) {
                                    cancelled.set(true);
                                    cancelled.notifyAll();
                                }
                            }

                            return;
                        }

                        FileTransferSocket.this.taskStates.put(mission.taskId, ACTIVE_MARKER);
                    }

                    AtomicInteger errorCode = new AtomicInteger();
                    // Sized by the declared count; the loop below stops before index can reach it.
                    this.progressMap.put(mission.taskId, new long[mission.fileCount]);

                    int index = 0;
                    try {
                        ArchiveStream.ArchiveEntry entry = input.nextEntry();
                        // An empty archive sets error 5 and skips the loop, so the code after the
                        // loop reports an error for index 0.
                        if (entry == null) {
                            MiShareLogger.error("WebSocketClient", "entry is null");
                            errorCode.set(5);
                        }

                        while (entry != null) {
                            // Entries beyond the declared count are not written.
                            if (index >= mission.fileCount) {
                                MiShareLogger.error("WebSocketClient", "files count beyond declared " + mission.fileCount);
                                break;
                            }

                            String entryName = entry.getName();
                            // Only the last path component is kept, so dir/sub/photo.jpg is saved
                            // as photo.jpg.
                            int separatorIndex = entryName.lastIndexOf(File.separator);
                            if (separatorIndex >= 0) {
                                entryName = entryName.substring(separatorIndex + 1);
                            }

                            String fileName = MissionUtil.stampAutoTestName(mission, entryName);
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getFileExtension(fileName).toLowerCase());
                            // Temp files are named from the task id and the index, for example
                            // abc_0._tmp for the first entry, and are marked pending. The MIME
                            // type comes from the extension of the final name.
                            final FileDirs tmpFile = new FileDirs(FileTransferSocket.this.service, null, mission.taskId + "_" + index + "._tmp", mimeType);
                            MiShareLogger.debug("WebSocketClient", tmpFile.toString());
                            tmpFile.setPending(true);
                            // Registered before writing, so the monitor can delete the file on
                            // cancel or rename it on success.
                            tempFiles.put(tmpFile, fileName);
                            long entrySize = entry.getSize();
                            long received;
                            // Checking and notifying under the cancelled monitor keeps start
                            // events from racing a cancel.
                            synchronized(cancelled) {
                                if (cancelled.get()) {
                                    return;
                                }

                                this.notifyStart(mission.taskId, index, entrySize);
                                received = 0L;
                            }

                            try (OutputStream output = tmpFile.openOutputStream()) {
                                byte[] buffer = new byte[ArchiveStream.bufferSize];

                                while(true) {
                                    int read;
                                    try {
                                        // Each read first checks that the task is still ACTIVE.
                                        // Once finishTask marks it cancelled, or reset clears the
                                        // map, the download is abandoned as a cancel.
                                        if (FileTransferSocket.this.taskStates.get(mission.taskId) == ACTIVE_MARKER) {
                                            read = input.read(buffer);
                                        } else {
                                            synchronized(cancelled) {
                                                cancelled.set(true);
                                                cancelled.notifyAll();
                                            }
                                            return;
                                        }
                                    } catch (IOException e) {
                                        synchronized(FileTransferSocket.this.taskStates) {
                                            if (FileTransferSocket.this.taskStates.get(mission.taskId) == CANCELLED_MARKER) {
                                                synchronized(cancelled) {
                                                    cancelled.set(true);
                                                    cancelled.notifyAll();
                                                }
                                                return;
                                            }
                                        }

                                        MiShareLogger.errorWithThrowable("WebSocketClient", "read error " + fileName, e);
                                        if (errorCode.get() == 0) {
                                            errorCode.set(5);
                                        }
                                        read = -1;
                                    }

                                    if (read < 0) {
                                        break;
                                    }

                                    synchronized(cancelled) {
                                        if (cancelled.get()) {
                                            break;
                                        }

                                        // Progress is checked before the chunk is added, so it
                                        // counts only bytes already written.
                                        this.notifyProgress(mission.taskId, index, received, entrySize);
                                    }

                                    output.write(buffer, 0, read);
                                    received += (long)read;
                                }
                            } catch (IOException e) {
                                MiShareLogger.errorWithThrowable("WebSocketClient", "receive file error " + fileName, e);
                                if (errorCode.get() == 0) {
                                    // Write errors map to codes by their cause: no space gives 7,
                                    // file not found gives 3 and anything else gives 2. Only the
                                    // first error code is kept.
                                    if (e.getCause() instanceof ErrnoException && ((ErrnoException)e.getCause()).errno == OsConstants.ENOSPC) {
                                        errorCode.set(7);
                                    } else if (e.getCause() instanceof FileNotFoundException) {
                                        errorCode.set(3);
                                    } else {
                                        errorCode.set(2);
                                    }
                                }
                            }

                            synchronized(cancelled) {
                                if (cancelled.get()) {
                                    return;
                                }

                                long size = entry.getSize();
                                // On a size mismatch, getSize is read again after up to 500 ms,
                                // and that wait also lets a late cancel win. If the size still
                                // differs, the temp file is deleted and no further entries are
                                // read. The file stays in tempFiles, so the monitor later logs it
                                // as missing and does not count it.
                                if (received != size) {
                                    try {
                                        cancelled.wait(500L);
                                    } catch (InterruptedException e) {
                                    }

                                    if (cancelled.get()) {
                                        return;
                                    }

                                    size = entry.getSize();
                                }

                                if (received != size) {
                                    tmpFile.delete();
                                    break;
                                }

                                // Only a size match counts as a finished file and advances index.
                                this.notifyFinish(mission.taskId, index, size);
                                ++index;
                            }

                            entry = input.nextEntry();
                        }
                    } catch (IOException e) {
                        MiShareLogger.errorWithThrowable("WebSocketClient", "deal ArchiveEntry error ", e);
                        errorCode.set(5);
                    } finally {
                        try {
                            // The archive input is closed whether the loop ends normally or with
                            // an error.
                            input.close();
                        } catch (IOException e) {
                            MiShareLogger.errorWithThrowable("WebSocketClient", "", e);
                        }
                    }

                    // Fewer finished files than declared means failure at index; for example, 2 of
                    // 3 done gives onError for index 2. The 500 ms wait lets a cancel that arrives
                    // just after the failure take precedence.
                    synchronized(cancelled) {
                        if (!cancelled.get()) {
                            if (index < mission.fileCount) {
                                try {
                                    cancelled.wait(500L);
                                } catch (InterruptedException e) {
                                }

                                if (cancelled.get()) {
                                    return;
                                }

                                if (errorCode.get() == 0) {
                                    MiShareLogger.warn("WebSocketClient", "notifyError but error code = 0");
                                    // An error must carry a nonzero code, so 5 is used when no
                                    // step set one.
                                    errorCode.set(5);
                                }

                                this.notifyError(mission.taskId, index, errorCode.get());
                                // Only a no-space failure gives the peer a reason text in the
                                // final status.
                                if (errorCode.get() == 7) {
                                    failReason.set("no enough space");
                                }
                            }

                            // Wakes the monitor with cancelled still false, so it renames and
                            // publishes whatever finished.
                            cancelled.notifyAll();
                        }
                    }
                } finally {
                    // Closing the response releases the connection on every path, including the
                    // early returns.
                    response.close();
                }
            }

            // Reports the start plus a zero progress event, and resets the progress baseline for
            // this file.
            private void notifyStart(String taskId, int index, long size) {
                try {
                    callback.onStart(taskId, index, size);
                    callback.onProgress(taskId, index, 0L, size);
                } catch (RemoteException e) {
                    MiShareLogger.errorWithThrowable("WebSocketClient", "", e);
                }

                ((long[])this.progressMap.get(taskId))[index] = 0L;
            }

            private void notifyProgress(String taskId, int index, long received, long size) {
                // Limits progress to one event per 256 KiB. With 100 KiB chunks, the calls at 0,
                // 100 and 200 KiB are skipped, and the call at 300 KiB is sent and becomes the new
                // baseline.
                if (received - ((long[])this.progressMap.get(taskId))[index] >= 262144L) {
                    ((long[])this.progressMap.get(taskId))[index] = received;

                    try {
                        callback.onProgress(taskId, index, received, size);
                    } catch (RemoteException e) {
                        MiShareLogger.errorWithThrowable("WebSocketClient", "", e);
                    }
                }

            }

            private void notifyFinish(String taskId, int index, long size) {
                try {
                    callback.onFinish(taskId, index, size);
                } catch (RemoteException e) {
                    MiShareLogger.errorWithThrowable("WebSocketClient", "", e);
                }

            }

            private void notifyError(String taskId, int index, int errorCode) {
                try {
                    callback.onError(taskId, index, errorCode);
                } catch (RemoteException e) {
                    MiShareLogger.errorWithThrowable("WebSocketClient", "", e);
                }

            }
        });
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        MiShareLogger.debug("WebSocketClient", "onClosed code=" + code + ", reason=" + reason);
        Iterator entries = this.taskStates.entrySet().iterator();

        while(entries.hasNext()) {
            Entry entry = (Entry)entries.next();
            if (entry.getValue() == null) {
                LocalBroadcastManager.getInstance().broadcastFileCancelled(this.peerId, (String)entry.getKey(), 1);
                entry.setValue(CANCELLED_MARKER);
            }
        }

        LocalBroadcastManager.getInstance().broadcastWsConnectionLost(this.peerId);
        this.connected = false;
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        MiShareLogger.debug("WebSocketClient", "onClosing code=" + code + ", reason=" + reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        MiShareLogger.debugWithThrowable("WebSocketClient", "onFailure response=" + response, t);
        Iterator entries = this.taskStates.entrySet().iterator();

        while(entries.hasNext()) {
            Entry entry = (Entry)entries.next();
            if (entry.getValue() == null) {
                LocalBroadcastManager.getInstance().broadcastFileCancelled(this.peerId, (String)entry.getKey(), 1);
                entry.setValue(CANCELLED_MARKER);
            }
        }

        LocalBroadcastManager.getInstance().broadcastWsConnectionLost(this.peerId);
        this.connected = false;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        MiShareLogger.debug("WebSocketClient", "onOpen");
        TimeoutMonitor.getInstance().schedule(webSocket, 10000L, new Runnable() {
            @Override
            public void run() {
                FileTransferSocket.this.shutdown();
            }
        });
        this.connected = true;
    }

    void authorize() {
        MiShareLogger.debug("WebSocketClient", "authorize");
    }

    /**
     * Ends a task once and records why; later calls for a cancelled task return at once. Remote
     * reasons map to codes (user refuse 1, user interrupt 2, timeout and anything else 0). A local
     * end gets code 2 for a running task, 3 for lack of space and 1 otherwise, and the reason text
     * sent to the peer is rewritten from that code.
     */
    void finishTask(String taskId, boolean fromRemote, String reason) {
        int reasonCode = 0;
        if (fromRemote && !"timeout".equalsIgnoreCase(reason)) {
            if ("user interrupt".equalsIgnoreCase(reason)) {
                reasonCode = 2;
            } else if ("user refuse".equalsIgnoreCase(reason)) {
                reasonCode = 1;
            }
        }

        synchronized(this.taskStates) {
            Object state = this.taskStates.get(taskId);
            if (state == CANCELLED_MARKER) {
                MiShareLogger.debug("WebSocketClient", "already finished or cancelled");
                return;
            }

            if (state != null) {
                if (!fromRemote) {
                    reasonCode = 2;
                }
            } else if (fromRemote) {
                // Broadcast only for a remote cancel of an offered task; a running download finds
                // out through its state check instead.
                LocalBroadcastManager.getInstance().broadcastFileCancelled(this.peerId, taskId, reasonCode);
            } else if ("no enough space".equalsIgnoreCase(reason)) {
                reasonCode = 3;
            } else {
                reasonCode = 1;
            }

            // The download loop and receiveFiles both watch for this CANCELLED mark.
            this.taskStates.put(taskId, CANCELLED_MARKER);
        }

        if (!fromRemote) {
            if (reasonCode == 0) {
                reason = "timeout";
            } else if (reasonCode != 1) {
                if (reasonCode != 2) {
                    if (reasonCode == 3) {
                        reason = "no enough space";
                    }
                } else {
                    reason = "user interrupt";
                }
            } else {
                reason = "user refuse";
            }
        }

        // Stored for whichever path reports onCancelled: the early check in receiveFiles or the
        // monitor thread.
        synchronized(this.resultLock) {
            this.acceptFlags.put(taskId, fromRemote);
            this.reasonCodes.put(taskId, reasonCode);
        }

        // Only a local end is sent to the peer, as status type 3, because a remote end came from
        // the peer in the first place.
        if (!fromRemote) {
            JSONObject status = new JSONObject();

            try {
                status.put("taskId", taskId);
                status.put("type", 3);
                status.put("reason", reason);
                this.socket.send(this.protocolHandler.createAction("status", status).toString());
            } catch (JSONException e) {
                MiShareLogger.errorWithThrowable("WebSocketClient", "", e);
            }
        }

    }

    /**
     * Same as shutdown.
     */
    void stop() {
        this.shutdown();
    }

    /**
     * Clears old state first, then sets host, port and bindAddress before opening, because the
     * socket factory reads bindAddress when OkHttp creates the socket.
     */
    void connect(String host, int port, String bindAddress, String peerId) {
        this.reset();
        this.host = host;
        this.port = port;
        this.bindAddress = bindAddress;
        this.socket = this.httpClient.newWebSocket((new Request.Builder())
                .url(WebSocketUrls.websocketUrl(host, port))
                .build(), this);
        this.peerId = peerId;
    }

    /**
     * Cancels the WebSocket and every queued or running call on the shared client, including
     * downloads and thumbnail fetches, then resets state.
     */
    void shutdown() {
        if (this.socket != null) {
            this.socket.cancel();
        }

        this.httpClient.dispatcher().cancelAll();
        this.reset();
    }

    /**
     * Runs on the worker thread. It uses cached bytes if present; otherwise it fetches them,
     * caches the result and passes it, which may be null, to the callback. A cached null reads as
     * absent, so the next request fetches again.
     */
    public void requestThumbnail(final String taskId, final IThumbnailCallback2 callback) {
        MiShareLogger.debug("WebSocketClient", "requesting thumbnail " + taskId);
        this.worker.execute(new Runnable() {
            @Override
            public void run() {
                byte[] thumbnail = (byte[])FileTransferSocket.this.thumbnailCache.get(taskId);
                if (thumbnail == null) {
                    Request request = (new Request.Builder())
                            .url(WebSocketUrls.thumbnailUrl(FileTransferSocket.this.host, FileTransferSocket.this.port, taskId))
                            .get()
                            .build();

                    // Up to three attempts, stopping at the first call that returns without
                    // throwing.
                    for(int attempt = 0; attempt < 3; ++attempt) {
                        try {
                            thumbnail = FileTransferSocket.this.fetchThumbnail(request);
                            FileTransferSocket.this.thumbnailCache.put(taskId, thumbnail);
                            break;
                        } catch (IOException e) {
                            MiShareLogger.errorWithThrowable("WebSocketClient", "get thumbnail failed io " + taskId, e);
                        }
                    }
                } else {
                    MiShareLogger.debug("WebSocketClient", "use cache");
                }

                try {
                    // The callback runs in every case, with null when no thumbnail was obtained;
                    // any exception it throws is logged.
                    callback.onThumbnail(thumbnail);
                } catch (Exception e) {
                    MiShareLogger.errorWithThrowable("WebSocketClient", "get thumbnail failed " + taskId, e);
                }

            }
        });
    }

    boolean isConnected() {
        return this.connected;
    }
}
