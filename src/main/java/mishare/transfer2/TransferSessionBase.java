package mishare.transfer2;

import channel.Connection2;
import transport.Dispatcher;
import transport.Transfer;

/**
 * Holds the state shared by Transfer implementations; the connection is protected and non-final,
 * while the dispatcher and callback are fixed in the constructor.
 */
public abstract class TransferSessionBase implements Transfer {
    protected Connection2 connection;
    protected final Dispatcher dispatcher;
    protected final TransferCallback callback;

    public TransferSessionBase(Connection2 initialConnection, Dispatcher file, TransferCallback transferCallback) {
        connection = initialConnection;
        dispatcher = file;
        callback = transferCallback;
    }
}
