/*
 * Holds the local channel and the peer's suggested channel, both starting at 2, and reports ready
 * only when both equal 1.
 */
package app.tap2;

import app.util2.MiShareLogger;

public class ChannelStrategy {
    private byte localChannel = 2;
    private byte remoteSuggestChannel = 2;

    public byte getLocalChannel() {
        return this.localChannel;
    }

    public void setLocalChannel(byte channel) {
        this.localChannel = channel;
    }

    public void setRemoteSuggestChannel(byte remoteSuggestChannel) {
        // The log records only whether the suggestion is 2; the value is stored exactly as given.
        MiShareLogger.debug("ChannelStrategy", "setRemoteSuggestChannel is double " + (remoteSuggestChannel == 2));
        this.remoteSuggestChannel = remoteSuggestChannel;
    }

    public boolean isReady() {
        return this.remoteSuggestChannel == 1 && this.localChannel == 1;
    }
}
