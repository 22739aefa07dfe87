/*
 * Runs a TLS-wrapped Netty HTTP server on one host and port that offers file missions to a single
 * WebSocket peer and streams the files when the peer asks for them. sendFile registers a mission,
 * sends a "sendRequest" action and starts a 30-second timeout. The peer then fetches /thumbnail
 * and /download with the task id. handleDownload packs the mission's URIs into an archive on a
 * pool thread, which writes through a pipe that Netty reads into a chunked HTTP response. Peer
 * status actions, dropped download channels and timeouts all go through finishTask, which puts
 * EMPTY_STREAM in the task's stream slot so later paths treat the task as ended. Results reach the
 * app through the callback that ConnectivityService holds for each task id.
 */
package filetransfer.server;

import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.miui.mishare.IFileTransferCallback;
import com.miui.mishare.Mission;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.connectivity.TimeoutMonitor;
import com.miui.mishare.connectivity.ConnectivityService;
import com.miui.mishare.connectivity.DeviceNameUtil;
import com.miui.mishare.connectivity.FileLogger;
import com.miui.mishare.connectivity.LocalBroadcastManager;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpChunkedInput;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.stream.ChunkedStream;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.JdkLoggerFactory;

import app.util2.MiShareLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLEngine;

import org.json.JSONException;
import org.json.JSONObject;

class WebSocketFileServer {
    // Marks a task whose stream is already finished or cancelled.
    private static final InputStream EMPTY_STREAM;
    /**
     * Maps each download channel's context to its task id, so channelInactive can cancel the right
     * task when that connection drops. Entries are added in handleDownload and cleared only by
     * cleanup.
     */
    private final HashMap contextTaskIds = new HashMap<>();
    private ConnectivityService connectivityService;
    private String deviceName;
    /**
     * Each download's archive writer runs on its own pooled thread, because writes into the pipe
     * block until Netty drains the read end.
     */
    private final Executor executor = Executors.newCachedThreadPool();
    /**
     * Kept from the one accepted upgrade so that onClose can answer a close frame on the same
     * connection.
     */
    private WebSocketServerHandshaker handshaker;
    private final String host;
    /**
     * Receives the peer's acks and actions through the two overrides below, and also builds the
     * outgoing actions and acks that carry message ids.
     */
    private final WebSocketHandler messageListener = new WebSocketHandler() {

        @Override
        public void onAck(int messageId, String action, JSONObject ackData) {
            MiShareLogger.debug("WebSocketServer", "[" + "CONNECT" + "]" + "handleAck" + "(" + messageId + ", " + action + ", " + ackData + ")");
            // The ack to the versionNegotiation action sent by onOpen stores the peer's protocol
            // version and thread limit. sendFile uses these to cap how many missions may be
            // pending at once.
            if ("versionNegotiation".equalsIgnoreCase(action)) {
                WebSocketFileServer.this.protocolVersion = ackData.optInt("version");
                WebSocketFileServer.this.threadLimit = ackData.optInt("threadLimit", -1);
                // When the ack has no threadLimit, the limit comes from the current device's "mc"
                // extra: 30 through 39 give 1, and any other value gives 5. For example, mc 35
                // gives a limit of 1 and mc 40 gives 5.
                if (WebSocketFileServer.this.threadLimit == -1) {
                    int mc = WebSocketFileServer.this.connectivityService.getCurrentDevice().extras.getInt("mc");
                    WebSocketFileServer.this.threadLimit = mc >= 30 && mc <= 39 ? 1 : 5;
                }
                // The connection is announced as received only after negotiation is acknowledged,
                // not when the handshake completes.
                LocalBroadcastManager.getInstance().broadcastWsReceiveConnection(WebSocketFileServer.this.deviceName);
            } else if ("sendRequest".equalsIgnoreCase(action)) {
                // This is only logged. The 30-second timeout armed in sendFile keeps running until
                // handleDownload or finishTask cancels it.
                FileLogger.write("SEND:\tWS send ack");
            } else {
                // Any other ack, such as the reply to the status action sent by finishTask, runs
                // the TimeoutMonitor task scheduled under that message id right away. For example,
                // the notifyCancelled scheduled for 1000 ms then fires at once.
                TimeoutMonitor.getInstance().fireNow(messageId);
            }
        }

        @Override
        public void onAction(int id, String action, JSONObject data) {
            MiShareLogger.debug("WebSocketServer", "[" + "CONNECT" + "]" + "handleAction" + "(" + id + ", " + action + ", " + data + ")");
            // Only "status" actions are handled, and any other action gets no ack.
            if ("status".equalsIgnoreCase(action)) {
                String taskId = data.optString("taskId");
                int type = data.optInt("type");
                String tag = data.optString("reason");
                // Type 1 means the peer finished the task and leads to onCompleted. Types 2 and 3
                // end the task as a peer cancel through finishTask. Any other type is only
                // acknowledged.
                if (type != 1) {
                    if (type == 2 || type == 3) {
                        WebSocketFileServer.this.finishTask(taskId, true, tag);
                    }
                } else {
                    // Checking what remove returns means onCompleted fires at most once, even if
                    // the same status arrives twice.
                    boolean exists = WebSocketFileServer.this.missions.remove(taskId) != null;
                    synchronized (WebSocketFileServer.this.streams) {
                        // Marking the slot as ended makes a later finishTask only log, and makes
                        // the writer thread's error path stay silent.
                        WebSocketFileServer.this.streams.put(taskId, WebSocketFileServer.EMPTY_STREAM);
                    }
                    WebSocketFileServer.this.thumbnails.remove(taskId);
                    WebSocketFileServer.this.progress.remove(taskId);
                    if (exists) {
                        IFileTransferCallback callback = WebSocketFileServer.this.connectivityService.getFileCallback(taskId);
                        if (callback != null) {
                            try {
                                callback.onCompleted(taskId, null);
                            } catch (RemoteException err) {
                                MiShareLogger.errorWithThrowable("WebSocketServer", "", err);
                            }
                        }
                    }
                }
                // Every status action is acknowledged with its own id, whatever its type was.
                WebSocketFileServer.this.webSocketContext.writeAndFlush(new TextWebSocketFrame(createAck(id, action).toString()));
            }
        }
    };
    /**
     * Left at 0 until negotiation is acknowledged. The thread limit in sendFile applies only when
     * this is 1.
     */
    private int protocolVersion;
    private int threadLimit;
    private final int port;
    /**
     * Maps a task id to the last byte count reported for each file index. The array is sized to
     * the mission's fileCount in handleDownload and is read by notifyProgress to throttle updates.
     */
    private HashMap progress = new HashMap();
    /**
     * Maps a task id to a Mission that was offered and has not ended. Its size counts against
     * threadLimit in sendFile.
     */
    private final HashMap missions = new HashMap();
    /**
     * Maps a task id to the pipe read end of its running download, or to EMPTY_STREAM once the
     * task has ended. Every access synchronizes on this map because the writer thread checks it
     * too.
     */
    private final HashMap streams = new HashMap();
    /**
     * Maps a task id to thumbnail bytes. An entry exists only when sendFile was given a thumbnail.
     */
    private final HashMap thumbnails = new HashMap();
    private ServerBootstrap bootstrap;
    private NioEventLoopGroup bossGroup;
    /**
     * Holds the one accepted WebSocket connection. While it is non-null, handleWebSocket refuses
     * further upgrades, and the server-channel close listener resets it to null.
     */
    private ChannelHandlerContext webSocketContext;
    private NioEventLoopGroup workerGroup;
    /**
     * Kept so that cleanup can close it, which in turn shuts down both event loop groups.
     */
    private Channel serverChannel;

    static {
        // Routes Netty's internal logging to java.util.logging once, when the class loads.
        InternalLoggerFactory.setDefaultFactory(JdkLoggerFactory.INSTANCE);
        // A zero-length stream used only as an identity marker compared with ==, so it is never
        // read or closed.
        EMPTY_STREAM = new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Builds the pipeline and binds synchronously. If the bind fails, it shuts down both groups
     * and throws IOException, so a constructed server is always listening.
     */
    WebSocketFileServer(ConnectivityService service, String hostname, int port, String deviceName) throws IOException {
        this.connectivityService = service;
        this.deviceName = deviceName;
        this.bootstrap = new ServerBootstrap();
        // A single boss thread accepts connections, and the worker group uses Netty's default
        // thread count for I/O.
        this.bossGroup = new NioEventLoopGroup(1);
        this.workerGroup = new NioEventLoopGroup();
        this.host = hostname;
        this.port = port;
        this.bootstrap.group(this.bossGroup, this.workerGroup).channel(NioServerSocketChannel.class).handler(new LoggingHandler(LogLevel.INFO)).childHandler(new ChannelInitializer<Channel>() {

            @Override
            protected void initChannel(Channel channel) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
                initSocketChannel((SocketChannel) channel);
            }

            // Runs once for each accepted connection, so every connection gets its own buffers,
            // TLS engine and handler instances.
            protected void initSocketChannel(SocketChannel socketChannel) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
                MiShareLogger.info("WebSocketServer", "initChannel-sendBuffer: " + NetUtils.getWriteBufferSize());
                MiShareLogger.info("WebSocketServer", "initChannel-receiveBuffer: " + NetUtils.getReadBufferSize());
                socketChannel.config().setSendBufferSize(NetUtils.getWriteBufferSize());
                socketChannel.config().setReceiveBufferSize(NetUtils.getReadBufferSize());
                // Weights bandwidth highest, latency next and connection time lowest, following
                // java.net.Socket's meaning of these arguments.
                socketChannel.config().setPerformancePreferences(0, 1, 2);
                ChannelPipeline pipeline = socketChannel.pipeline();
                // Each connection gets a fresh server-mode SSLEngine. The TLS handler goes first
                // so that every handler after it sees plaintext.
                SSLEngine engine = NetUtils.createSslContext().createSSLEngine();
                engine.setUseClientMode(false);
                pipeline.addLast(new SslHandler(engine));
                // Allows an initial line of up to 4096 bytes and headers of up to 8192 bytes, with
                // the largest content chunk matching ArchiveStream.chunkSize.
                pipeline.addLast(new HttpServerCodec(4096, 8192, ArchiveStream.chunkSize));
                // Joins each request into one FullHttpRequest of up to 65536 bytes, which is why
                // channelRead0 only checks for FullHttpRequest on the HTTP side.
                pipeline.addLast(new HttpObjectAggregator(65536));
                pipeline.addLast(new LoggingHandler());
                // Needed to write the HttpChunkedInput that handleDownload produces. Without it,
                // that body would not be streamed.
                pipeline.addLast(new ChunkedWriteHandler());
                pipeline.addLast(new SimpleChannelInboundHandler<Object>() {

                    @Override
                    public void channelInactive(ChannelHandlerContext ctx) {
                        // Losing the WebSocket connection only broadcasts the loss. Losing a
                        // download connection cancels its task as if the peer had cancelled, with
                        // a null tag.
                        if (ctx == WebSocketFileServer.this.webSocketContext) {
                            WebSocketFileServer.this.onException();
                            return;
                        }
                        String taskId = (String) WebSocketFileServer.this.contextTaskIds.get(ctx);
                        if (taskId != null) {
                            WebSocketFileServer.this.cancelOnException(taskId);
                        }
                    }

                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
                        if (msg instanceof FullHttpRequest) {
                            FullHttpRequest request = (FullHttpRequest) msg;
                            String uri = request.uri();
                            // An Upgrade header is checked before the path, so any upgrade request
                            // goes to handleWebSocket. Other HTTP paths get no reply at all.
                            if ("websocket".equalsIgnoreCase(request.headers().get("Upgrade"))) {
                                WebSocketFileServer.this.handleWebSocket(ctx, request);
                                return;
                            } else if (uri.startsWith("/download")) {
                                WebSocketFileServer.this.handleDownload(ctx, request);
                                return;
                            } else if (uri.startsWith("/thumbnail")) {
                                WebSocketFileServer.this.handleThumbnail(ctx, request);
                                return;
                            } else {
                                return;
                            }
                        } else if (msg instanceof TextWebSocketFrame) {
                            // WebSocket frames reach this same handler after the handshake has
                            // reworked the pipeline.
                            WebSocketFileServer.this.onMessage((TextWebSocketFrame) msg);
                        } else if (msg instanceof CloseWebSocketFrame) {
                            WebSocketFileServer.this.onClose((CloseWebSocketFrame) msg);
                        } else {
                            // Any other message type gets a 404, and the connection closes after
                            // it is written.
                            MiShareLogger.error("WebSocketServer", "refuse msg: " + msg);
                            WebSocketFileServer.this.writeResponse(ctx, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND), false);
                        }
                    }
                });
            }
        });
        ChannelFuture bindFuture = this.bootstrap.bind(hostname, port).syncUninterruptibly();
        if (bindFuture.isSuccess()) {
            this.serverChannel = bindFuture.channel();
            // Closing the server channel, as cleanup does, shuts down both groups and forgets the
            // WebSocket context.
            this.serverChannel.closeFuture().addListener(new GenericFutureListener<ChannelFuture>() {

                @Override
                public void operationComplete(ChannelFuture future) {
                    WebSocketFileServer.this.bossGroup.shutdownGracefully();
                    WebSocketFileServer.this.workerGroup.shutdownGracefully();
                    WebSocketFileServer.this.webSocketContext = null;
                }
            });
            return;
        }
        // Shuts down the groups on a failed bind so their threads do not outlive the failed
        // constructor.
        this.bossGroup.shutdownGracefully();
        this.workerGroup.shutdownGracefully();
        throw new IOException("create server failed");
    }

    /**
     * Ends a task and picks a reason code. A peer finish maps its tag: "timeout" gives 0, "user
     * refuse" 1, "user interrupt" 2, "no enough space" 3 and any other tag 127. A local finish
     * starts at 127. It becomes 2 if a download stream is open, 1 if none was ever opened, or 0 if
     * none was opened and the tag is "timeout". It stays 127 if the task had already ended. For
     * example, onTaskTimeout before any download gives reason 0.
     */
    private void finishTask(final String taskId, boolean cancelFromPeer, String tag) {
        int reason;
        // Cancels the offer timeout keyed by task id first, so it cannot fire again for a task
        // that is ending.
        TimeoutMonitor.getInstance().cancel(taskId);
        final Mission mission = (Mission) this.missions.get(taskId);
        // An unknown or already-removed task does nothing, so repeated or racing calls for one
        // task are no-ops past this point.
        if (mission == null) {
            return;
        }
        if (!cancelFromPeer) {
            reason = 127;
        } else if ("timeout".equalsIgnoreCase(tag)) {
            reason = 0;
        } else if ("user interrupt".equalsIgnoreCase(tag)) {
            reason = 2;
        } else if ("user refuse".equalsIgnoreCase(tag)) {
            reason = 1;
        } else if ("no enough space".equalsIgnoreCase(tag)) {
            reason = 3;
        } else {
            reason = 127;
        }
        this.missions.remove(taskId);
        this.thumbnails.remove(taskId);
        this.progress.remove(taskId);
        synchronized (this.streams) {
            InputStream stream = (InputStream) this.streams.get(mission.taskId);
            // Only logs when the task already ended, and the reason keeps its tag-based value.
            if (stream == EMPTY_STREAM) {
                MiShareLogger.debug("WebSocketServer", "already finished or cancelled taskId=" + taskId);
            } else {
                if (stream != null) {
                    try {
                        // Closing the pipe's read end makes the writer thread's next write fail,
                        // which ends its archive loop.
                        stream.close();
                    } catch (IOException err) {
                        MiShareLogger.errorWithThrowable("WebSocketServer", "", err);
                    }
                    reason = cancelFromPeer ? reason : 2;
                } else {
                    reason = cancelFromPeer ? reason : !TextUtils.equals(tag, "timeout") ? 1 : 0;
                }
                // Puts the marker in the slot so the writer thread and later calls see the task as
                // ended.
                this.streams.put(mission.taskId, EMPTY_STREAM);
            }
        }
        // A local finish turns reasons 0, 1 and 2 into the tag sent to the peer, while 127 keeps
        // the tag that was passed in. A peer finish keeps the peer's own tag.
        String reasonTag = tag;
        if (!cancelFromPeer) {
            if (reason == 0) {
                reasonTag = "timeout";
            } else if (reason == 1) {
                reasonTag = "user refuse";
            } else if (reason == 2) {
                reasonTag = "user interrupt";
            }
        }
        if (!cancelFromPeer) {
            // A local finish tells the peer with status type 3, then waits up to 1000 ms for the
            // ack before notifying the app. The ack runs the waiting task early through onAck.
            JSONObject data = new JSONObject();
            try {
                data.put("taskId", taskId);
                data.put("type", 3);
                data.put("reason", reasonTag);
                final WebSocketMessage message = this.messageListener.createAction("status", data);
                this.webSocketContext.writeAndFlush(new TextWebSocketFrame(message.toString()));
                final int cancelReason = reason;
                TimeoutMonitor.getInstance().schedule(message.messageId, 1000L, new Runnable() {

                    @Override
                    public void run() {
                        WebSocketFileServer.this.notifyCancelled(taskId, false, cancelReason);
                    }
                });
            } catch (JSONException err) {
                MiShareLogger.errorWithThrowable("WebSocketServer", "", err);
            }
        } else {
            // A peer finish notifies the app at once, with remoteCancelled true.
            notifyCancelled(taskId, true, reason);
        }
    }

    /**
     * Treated as a peer cancel with a null tag, so the reason is 127 and remoteCancelled is true.
     */
    private void cancelOnException(String taskId) {
        MiShareLogger.debug("WebSocketServer", "cancelWithException(" + taskId + ")");
        finishTask(taskId, true, null);
    }

    /**
     * Serves GET /download?taskId=... by streaming the mission's files as one archive. A non-GET
     * request, an empty id or an unknown mission gets a 404.
     */
    private void handleDownload(final ChannelHandlerContext ctx, FullHttpRequest msg) {
        String taskId;
        Mission mission;
        boolean errResult;
        MiShareLogger.debug("WebSocketServer", "handleDownload msg=" + msg);
        if (HttpMethod.GET.equals(msg.method())) {
            // Only the first taskId value in the query string is used.
            taskId = new QueryStringDecoder(msg.uri()).parameters().get("taskId").get(0);
            errResult = TextUtils.isEmpty(taskId);
        } else {
            errResult = true;
            taskId = null;
        }
        // The archive format comes from the request's Content-Type. The same format later chooses
        // the response's content type.
        final ArchiveStream.ArchiveFormat format = ArchiveStream.formatFor(msg.headers().get(HttpHeaderNames.CONTENT_TYPE));
        if (errResult) {
            mission = null;
        } else {
            mission = (Mission) this.missions.get(taskId);
        }
        if (mission == null) {
            writeResponse(ctx, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND), HttpUtil.isKeepAlive(msg));
            return;
        }
        // The download has started, so the 30-second offer timeout from sendFile is cancelled.
        TimeoutMonitor.getInstance().cancel(taskId);
        // Fresh per-file counters, one for each file in the mission, that notifyStart and
        // notifyProgress read and update.
        this.progress.put(taskId, new long[mission.fileCount]);
        try {
            // The writer thread fills out while Netty reads in through ChunkedStream. The pipe's
            // buffer holds ArchiveStream.bufferSize bytes.
            final PipedInputStream in = new PipedInputStream(ArchiveStream.bufferSize);
            final PipedOutputStream out = new PipedOutputStream(in);
            // Recorded before streaming starts, so a dropped connection at any point cancels this
            // task.
            this.contextTaskIds.put(ctx, taskId);
            synchronized (this.streams) {
                // Registered under the lock so finishTask can close in, which stops the writer.
                this.streams.put(taskId, in);
            }
            final Mission taskMission = mission;
            final String taskIdCopy = taskId;
            this.executor.execute(new Runnable() {

                @Override
                public void run() {
                    // Writes one archive entry per URI in order, and stops at the first reported
                    // error.
                    ArchiveStream.ArchiveOutput archiveOutput = new ArchiveStream.ArchiveOutput(out, format);
                    Uri[] uris = taskMission.uris;
                    for (int index = 0; index < uris.length; index++) {
                        Uri uri = uris[index];
                        InputStream is = null;
                        Cursor cursor = null;
                        int errResult = 0;
                        long size = -1;
                        try {
                            String fileName;
                            // For content URIs, the size and display name come from a resolver
                            // query. A missing row gives error code 10.
                            if (uri.getScheme().startsWith("content")) {
                                cursor = WebSocketFileServer.this.connectivityService.getContentResolver().query(uri, new String[]{"_size", "_display_name"}, null, null, null);
                                if (cursor == null || !cursor.moveToNext()) {
                                    throw new FileNotFoundException("by_album_uri_notfound_file");
                                }
                                size = cursor.getLong(cursor.getColumnIndex("_size"));
                                fileName = cursor.getString(cursor.getColumnIndex("_display_name"));
                                // A missing display name falls back to the file's index, so the
                                // third file is named "2".
                                if (fileName == null) {
                                    fileName = Integer.toString(index);
                                }
                                // A name without a dot gets an extension from its MIME type. For
                                // example, "IMG" with image/jpeg becomes "IMG.jpg".
                                if (!fileName.contains(".")) {
                                    String fileType = MimeTypeMap.getSingleton().getExtensionFromMimeType(WebSocketFileServer.this.connectivityService.getContentResolver().getType(uri));
                                    if (!TextUtils.isEmpty(fileType)) {
                                        fileName = fileName + "." + fileType;
                                    }
                                }
                                is = WebSocketFileServer.this.connectivityService.getContentResolver().openInputStream(uri);
                                if (is == null) {
                                    throw new FileNotFoundException();
                                }
                                int availableSize = 0;
                                try {
                                    availableSize = is.available();
                                } catch (Exception ignored) {
                                }
                                // Uses whichever is larger, the queried size or available(). For
                                // example, _size 0 with 4096 available gives an entry size of
                                // 4096.
                                if (size < availableSize) {
                                    MiShareLogger.warn("WebSocketServer", "handleDownload uri size not matched. " + size + "/" + availableSize + ";" + uri);
                                    size = availableSize;
                                }
                            } else if (uri.getScheme().startsWith("file")) {
                                // For file URIs, the size and name come from the File, and the
                                // stream is still opened through the resolver. A missing file
                                // gives error code 3.
                                File file = new File(uri.getPath());
                                if (file.exists()) {
                                    size = file.length();
                                    fileName = file.getName();
                                    is = WebSocketFileServer.this.connectivityService.getContentResolver().openInputStream(uri);
                                    if (is == null) {
                                        throw new FileNotFoundException();
                                    }
                                } else {
                                    throw new FileNotFoundException();
                                }
                            } else {
                                // Any other scheme is reported as error code 10.
                                throw new FileNotFoundException("by_album_uri_notfound_file");
                            }
                            byte[] buffer = new byte[ArchiveStream.bufferSize];
                            // Entry names are prefixed with the index, such as "0/a.jpg", so files
                            // with the same name in different slots do not collide.
                            archiveOutput.startEntry(index + "/" + fileName, size);
                            WebSocketFileServer.this.notifyStart(taskIdCopy, index, size);
                            long progress = 0;
                            while (true) {
                                int len;
                                // A failed read ends this entry and reports error 1.
                                errResult = 1;
                                try {
                                    len = is.read(buffer);
                                } catch (IOException readErr) {
                                    break;
                                }
                                errResult = 0;
                                // A negative length is the normal end of this file, with errResult
                                // already reset to 0.
                                if (len < 0) {
                                    break;
                                }
                                // This write throws IOException once finishTask has closed the
                                // pipe's read end, and that ends the entry with code 6.
                                archiveOutput.write(buffer, 0, len);
                                progress += (long) len;
                                WebSocketFileServer.this.notifyProgress(taskIdCopy, index, progress, size);
                            }
                            archiveOutput.closeEntry();
                        } catch (FileNotFoundException err) {
                            MiShareLogger.errorWithThrowable("WebSocketServer", "", err);
                            // A not-found carrying the "by_album_uri_notfound_file" message gives
                            // 10, and any other not-found gives 3.
                            errResult = TextUtils.equals(err.getMessage(), "by_album_uri_notfound_file") ? 10 : 3;
                        } catch (IOException err) {
                            MiShareLogger.errorWithThrowable("WebSocketServer", "", err);
                            errResult = 6;
                        } catch (Exception err) {
                            MiShareLogger.errorWithThrowable("WebSocketServer", "", err);
                        }
                        // The cursor and stream are released after every entry, whether or not it
                        // succeeded.
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException err) {
                                MiShareLogger.errorWithThrowable("WebSocketServer", "", err);
                            }
                        }
                        if (errResult == 0) {
                            WebSocketFileServer.this.notifyFinish(taskIdCopy, index, size);
                        } else {
                            boolean isCancelled;
                            // On an error, first checks whether the task already ended. If it did,
                            // nothing is reported and the loop moves on to the next URI.
                            synchronized (WebSocketFileServer.this.streams) {
                                isCancelled = WebSocketFileServer.this.streams.get(taskIdCopy) == WebSocketFileServer.EMPTY_STREAM;
                            }
                            if (!isCancelled) {
                                // Otherwise the peer gets a type 2 status and the app gets the
                                // error for this index, and the remaining files are skipped.
                                try {
                                    JSONObject data = new JSONObject();
                                    data.put("taskId", taskIdCopy);
                                    data.put("type", 2);
                                    WebSocketFileServer.this.webSocketContext.writeAndFlush(new TextWebSocketFrame(WebSocketFileServer.this.messageListener.createAction("status", data).toString()));
                                } catch (Exception err) {
                                    MiShareLogger.errorWithThrowable("WebSocketServer", "", err);
                                }
                                WebSocketFileServer.this.notifyError(taskIdCopy, index, errResult);
                                break;
                            }
                        }
                    }
                    try {
                        // Closing the archive and then the pipe's write end lets ChunkedStream
                        // reach end of input, so the chunked response can finish.
                        archiveOutput.close();
                    } catch (Throwable err) {
                        MiShareLogger.errorWithThrowable("WebSocketServer", "", err);
                    }
                    try {
                        out.close();
                    } catch (Throwable err) {
                        MiShareLogger.errorWithThrowable("WebSocketServer", "", err);
                    }
                }
            });
            // The app learns the transfer is confirmed, with the mission's total size, before the
            // response headers are written.
            IFileTransferCallback callback = this.connectivityService.getFileCallback(taskId);
            if (callback != null) {
                try {
                    callback.onConfirmed(taskId, mission.totalSize);
                } catch (RemoteException err) {
                    MiShareLogger.errorWithThrowable("WebSocketServer", "", err);
                }
            }
            // The length is unknown in advance, so the body is sent chunked. TAR archives are
            // labelled application/x-tar and other formats octet-stream.
            DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            response.headers().set(HttpHeaderNames.TRANSFER_ENCODING, HttpHeaderValues.CHUNKED);
            if (format == ArchiveStream.ArchiveFormat.TAR) {
                response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/x-tar");
            } else {
                response.headers().set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_OCTET_STREAM);
            }
            // Writes the headers first, then the chunked body, which ChunkedWriteHandler pulls
            // from the pipe as the channel allows.
            ctx.write(response);
            ctx.writeAndFlush(new HttpChunkedInput(new ChunkedStream(in, ArchiveStream.chunkSize)));
        } catch (IOException err) {
            // Reached when creating the pipe fails, and answers with 500.
            writeResponse(ctx, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR), HttpUtil.isKeepAlive(msg));
        }
    }

    /**
     * Serves GET /thumbnail?taskId=... with the bytes stored by sendFile. A non-GET request, an
     * empty id, an unknown mission or a mission without a thumbnail gets 400.
     */
    private void handleThumbnail(ChannelHandlerContext ctx, FullHttpRequest msg) {
        boolean errResult;
        String taskId;
        DefaultFullHttpResponse response;
        MiShareLogger.debug("WebSocketServer", "handleThumbnail msg=" + msg);
        if (HttpMethod.GET.equals(msg.method())) {
            taskId = new QueryStringDecoder(msg.uri()).parameters().get("taskId").get(0);
            errResult = TextUtils.isEmpty(taskId) || this.missions.get(taskId) == null;
        } else {
            errResult = true;
            taskId = null;
        }
        boolean isKeepAlive = HttpUtil.isKeepAlive(msg);
        if (errResult || (!TextUtils.isEmpty(taskId) && this.thumbnails.get(taskId) == null)) {
            response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST);
        } else {
            // The response body is a copy of the stored array, and Content-Length is set from that
            // array's length.
            response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.copiedBuffer((byte[]) this.thumbnails.get(taskId)));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_OCTET_STREAM).set(HttpHeaderNames.CONTENT_LENGTH, Integer.valueOf(((byte[]) this.thumbnails.get(taskId)).length));
        }
        writeResponse(ctx, response, isKeepAlive);
    }

    private void handleWebSocket(final ChannelHandlerContext ctx, FullHttpRequest msg) {
        MiShareLogger.debug("WebSocketServer", "handleWebSocket request=" + msg);
        // Only one WebSocket connection is accepted, and only on the path "/websocket" in any
        // letter case. Other requests get 403 and are closed.
        if (this.webSocketContext == null && msg.uri().equalsIgnoreCase("/websocket")) {
            // Uses no subprotocols and allows extensions. A null handshaker means the client's
            // WebSocket version is unsupported.
            this.handshaker = new WebSocketServerHandshakerFactory(msg.uri(), null, true).newHandshaker(msg);
            if (this.handshaker == null) {
                WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
            } else {
                // The context is set before the handshake finishes, so a second upgrade that
                // arrives meanwhile is refused.
                this.webSocketContext = ctx;
                this.handshaker.handshake(ctx.channel(), msg).addListener(new GenericFutureListener<ChannelFuture>() {

                    @Override
                    public void operationComplete(ChannelFuture future) {
                        // Version negotiation starts once the handshake write completes.
                        WebSocketFileServer.this.onOpen();
                    }
                });
            }
            return;
        }
        writeResponse(ctx, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN), false);
    }

    /**
     * Each notify method looks up the task's callback on every call. A missing callback is only
     * logged, and a RemoteException is logged and swallowed.
     */
    private void notifyCancelled(String taskId, boolean remoteCancelled, int reason) {
        IFileTransferCallback callback = this.connectivityService.getFileCallback(taskId);
        if (callback != null) {
            try {
                callback.onCancelled(taskId, remoteCancelled, reason);
            } catch (RemoteException err) {
                MiShareLogger.errorWithThrowable("WebSocketServer", "", err);
            }
        } else {
            MiShareLogger.warn("WebSocketServer", "notifyCancelled null callback taskId=" + taskId);
        }
    }

    private void notifyError(String taskId, int taskIndex, int errorCode) {
        IFileTransferCallback callback = this.connectivityService.getFileCallback(taskId);
        if (callback != null) {
            try {
                callback.onError(taskId, taskIndex, errorCode);
            } catch (RemoteException err) {
                MiShareLogger.errorWithThrowable("WebSocketServer", "", err);
            }
        } else {
            MiShareLogger.warn("WebSocketServer", "notifyError null callback taskId=" + taskId);
        }
    }

    private void notifyFinish(String taskId, int taskIndex, long totalSize) {
        IFileTransferCallback callback = this.connectivityService.getFileCallback(taskId);
        if (callback != null) {
            try {
                callback.onFinish(taskId, taskIndex, totalSize);
            } catch (RemoteException err) {
                MiShareLogger.errorWithThrowable("WebSocketServer", "", err);
            }
        } else {
            MiShareLogger.warn("WebSocketServer", "notifyFinish null callback taskId=" + taskId);
        }
    }

    /**
     * Throttles updates per file. If the last report was 0, reading 200000 bytes sends nothing,
     * while reaching 300000 reports it and stores 300000 as the new baseline.
     */
    private void notifyProgress(String taskId, int taskIndex, long current, long totalSize) {
        IFileTransferCallback callback = this.connectivityService.getFileCallback(taskId);
        if (callback != null) {
            long[] progresses = (long[]) this.progress.get(taskId);
            // Only report after at least 256 KiB more were sent.
            if (progresses != null && current - progresses[taskIndex] >= 262144) {
                progresses[taskIndex] = current;
                try {
                    callback.onProgress(taskId, taskIndex, current, totalSize);
                } catch (RemoteException err) {
                    MiShareLogger.errorWithThrowable("WebSocketServer", "", err);
                }
            }
        } else {
            MiShareLogger.warn("WebSocketServer", "notifyProgress null callback taskId=" + taskId);
        }
    }

    /**
     * Resets this file's counter so throttling starts from 0, then sends onStart followed by a
     * progress of 0.
     */
    private void notifyStart(String taskId, int taskIndex, long totalSize) {
        IFileTransferCallback callback = this.connectivityService.getFileCallback(taskId);
        if (callback != null) {
            long[] progresses = (long[]) this.progress.get(taskId);
            if (progresses != null) {
                progresses[taskIndex] = 0;
            }
            try {
                callback.onStart(taskId, taskIndex, totalSize);
                callback.onProgress(taskId, taskIndex, 0, totalSize);
            } catch (RemoteException err) {
                MiShareLogger.errorWithThrowable("WebSocketServer", "", err);
            }
        } else {
            MiShareLogger.warn("WebSocketServer", "notifyStart null callback taskId=" + taskId);
        }
    }

    /**
     * Answers a close frame through the stored handshaker, and broadcasts the lost connection even
     * when the frame is null.
     */
    private void onClose(CloseWebSocketFrame msg) {
        if (msg != null) {
            MiShareLogger.debug("WebSocketServer", "onClose frame=" + msg.reasonText());
            this.handshaker.close(this.webSocketContext.channel(), msg);
        }
        LocalBroadcastManager.getInstance().broadcastWsConnectionLost(this.deviceName);
    }

    private void onException() {
        MiShareLogger.debug("WebSocketServer", "onException");
        LocalBroadcastManager.getInstance().broadcastWsConnectionLost(this.deviceName);
    }

    private void onMessage(TextWebSocketFrame msg) {
        MiShareLogger.debug("WebSocketServer", "onMessage message=" + msg.text());
        // The ack and action overrides above are where this text's results arrive.
        this.messageListener.handleMessage(msg.text());
    }

    /**
     * Sends the first action on a new connection: versionNegotiation with the versions from
     * WebSocketUrls plus version 1. Its ack sets protocolVersion and threadLimit.
     */
    private void onOpen() {
        MiShareLogger.debug("WebSocketServer", "onOpen");
        JSONObject json = new JSONObject();
        try {
            WebSocketUrls.putVersions(json);
            json.put("version", 1);
            this.webSocketContext.writeAndFlush(new TextWebSocketFrame(this.messageListener.createAction("versionNegotiation", json).toString()));
        } catch (JSONException e) {
            MiShareLogger.errorWithThrowable("WebSocketServer", "", e);
        }
    }

    /**
     * Without keep-alive, the channel closes once the response has been flushed.
     */
    private void writeResponse(ChannelHandlerContext ctx, HttpResponse resp, boolean keepAlive) {
        ChannelFuture future = ctx.writeAndFlush(resp);
        if (!keepAlive) {
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * Only logs, and changes no state.
     */
    void authorize() {
        MiShareLogger.debug("WebSocketServer", "authorize");
    }

    /**
     * A local finish. isTimeout false passes a null tag, which gives reason 1 before a download
     * starts and 2 while one is running.
     */
    void onTaskTimeout(String taskId, boolean isTimeout) {
        finishTask(taskId, false, isTimeout ? "timeout" : null);
    }

    public void stop() {
        cleanup();
    }

    /**
     * Drops all task state and closes the server channel. That close triggers the listener set in
     * the constructor, which shuts down the event loop groups.
     */
    void cleanup() {
        synchronized (this.streams) {
            this.streams.clear();
        }
        this.missions.clear();
        this.contextTaskIds.clear();
        this.thumbnails.clear();
        this.serverChannel.close();
    }

    int getPort() {
        return this.port;
    }

    /**
     * Offers a mission to the peer. With protocol version 1, once the number of pending missions
     * reaches threadLimit, the new mission is cancelled locally with reason 4 instead. For
     * example, a limit of 1 with one pending mission rejects the next one.
     */
    void sendFile(final Mission mission, byte[] thumbnail) {
        MiShareLogger.debug("WebSocketServer", "sendFile(" + mission + ")");
        if (this.protocolVersion != 1 || this.missions.size() < this.threadLimit) {
            // Registered before sending, so handleDownload and handleThumbnail can find it as soon
            // as the peer reacts.
            this.missions.put(mission.taskId, mission);
            JSONObject data = new JSONObject();
            try {
                data.put("taskId", mission.taskId);
                data.put("id", mission.taskId);
                data.put("senderId", MiShareUtils.getHexShortValue());
                data.put("senderName", DeviceNameUtil.getDeviceName(this.connectivityService));
                data.put("fileName", mission.name);
                data.put("mimeType", mission.mimeType);
                data.put("fileCount", mission.fileCount);
                data.put("totalSize", mission.totalSize);
                StringBuilder urls = new StringBuilder();
                Uri[] uriArr = mission.uris;
                boolean add = false;
                for (Uri uri : uriArr) {
                    if (add) {
                        urls.append("##");
                    }
                    urls.append(uri.toString());
                    add = true;
                }
                data.put("fileUrl", urls.toString());
                // The thumbnail's path is advertised only when bytes were given, and the bytes are
                // stored for handleThumbnail to serve.
                if (thumbnail != null) {
                    data.put("thumbnail", WebSocketUrls.thumbnailPath(mission.taskId));
                    data.put("thumbnail_width", mission.tbWidth);
                    data.put("thumbnail_height", mission.tbHeight);
                    this.thumbnails.put(mission.taskId, thumbnail);
                }
                this.webSocketContext.writeAndFlush(new TextWebSocketFrame(this.messageListener.createAction("sendRequest", data).toString()));
                // Ends the task as a timeout after 30 seconds unless handleDownload or finishTask
                // cancels this entry first, keyed by task id.
                TimeoutMonitor.getInstance().schedule(mission.taskId, 30000L, new Runnable() {

                    @Override
                    public void run() {
                        WebSocketFileServer.this.onTaskTimeout(mission.taskId, true);
                    }
                });
            } catch (JSONException err) {
                MiShareLogger.errorWithThrowable("WebSocketServer", "", err);
            }
        } else {
            IFileTransferCallback callback = this.connectivityService.getFileCallback(mission.taskId);
            if (callback != null) {
                try {
                    callback.onCancelled(mission.taskId, false, 4);
                } catch (RemoteException err) {
                    MiShareLogger.errorWithThrowable("WebSocketServer", "", err);
                }
            }
        }
    }
}
