package dalnoto;

import android.content.Context;

import app.util2.MiShareLogger;

import java.io.File;
import java.io.IOException;

/**
 * Runs the one HTTP server a PC pulls a send task from, on the address chosen by a HotspotConfig.
 */
public class DalnoToManager {
    private static final String TAG = "DalnoToManager";
    /**
     * No packet announces a port, so both sides use a fixed one: the same port the PC's own
     * server listens on when it sends to the phone (see ShareHelper's receive targets).
     */
    public static final int SERVER_PORT = 9999;

    private HttpServer server;

    /**
     * Starts a fresh server on the config's address, replacing a running one. Returns false
     * when the address cannot be bound.
     */
    public synchronized boolean start(Context context, HotspotConfig config) {
        stop();
        if (config == null || config.getHostAddress() == null) {
            MiShareLogger.warn(TAG, "start without server address");
            return false;
        }
        HttpServer httpServer = new HttpServer(config.getHostAddress(), SERVER_PORT);
        if (context != null) {
            httpServer.setTempDirectory(new File(context.getCacheDir(), "http"));
        }
        try {
            httpServer.start(HttpServer.SOCKET_READ_TIMEOUT, false);
        } catch (IOException e) {
            MiShareLogger.errorWithThrowable(TAG, "start http server failed on " + config, e);
            httpServer.release();
            return false;
        }
        server = httpServer;
        MiShareLogger.debug(TAG, "http server started on " + config.getHostAddress() + ":" + httpServer.getListeningPort());
        return true;
    }

    /**
     * Releases the running server, if any; getServer() then returns null.
     */
    public synchronized void stop() {
        if (server != null) {
            MiShareLogger.debug(TAG, "stop http server");
            server.release();
            server = null;
        }
    }

    /**
     * The running server, or null when none is started or it was stopped.
     */
    public synchronized HttpServer getServer() {
        return server;
    }
}
