/*
 * Picks the one-hop connection type for both the client and server sides from one global flag.
 * When OneHopInteraction reports a send mode set, both methods return the basic variant; otherwise
 * they return the double variant. The flag is read again on every call, so objects built at
 * different times differ if the mode changes in between.
 */
package app.connection;

import app.onehop2.MessageManager;
import app.task.ShareTaskState;
import app.util2.MiShareLogger;

import com.miui.mishare.connectivity.OneHopInteraction;

import nfc.task.ShareTask;

public abstract class ConnectionFactory {
    public static BaseConnection.ClientConnection createConnection(ShareTaskState shareTaskState, ShareTask shareTask, MessageManager messageManager) {
        if (OneHopInteraction.getInstance().isSendModeSet()) {
            MiShareLogger.debug("OneHopServerConnectionFactory", "use basic connection");
            return new OneHopBasicConnection(shareTaskState, shareTask, messageManager);
        }
        MiShareLogger.debug("OneHopServerConnectionFactory", "use double connection");
        return new OneHopDoubleConnection2(shareTaskState, shareTask, messageManager);
    }

    /**
     * Takes the same decision as createConnection, additionally passing the service name to
     * whichever server variant it builds.
     */
    public static BaseConnection.ServerConnection createSession(ShareTaskState shareTaskState, ShareTask shareTask, String serviceName, MessageManager messageManager) {
        if (OneHopInteraction.getInstance().isSendModeSet()) {
            MiShareLogger.debug("OneHopServerConnectionFactory", "use basic connection");
            return new OneHopServerBasicConnection(shareTaskState, shareTask, serviceName, messageManager);
        }
        MiShareLogger.debug("OneHopServerConnectionFactory", "use double connection");
        return new OneHopServerDoubleConnection(shareTaskState, shareTask, serviceName, messageManager);
    }
}
