/*
 * Server channel proxy whose readiness to notify simply mirrors transfer.isReady(); its
 * constructor hands every argument to the proxy unchanged.
 */
package app.connection;

import nfc.task.ShareTask;

class BasicP2pConnection extends ServerChannelProxy {

    public BasicP2pConnection(ShareTask shareTask, TransferCallback mcb, String service_name) {
        super(shareTask, mcb, service_name);
    }

    @Override
    protected boolean isReadyToNotify() {
        return transfer.isReady();
    }
}
