package app.channel.dispatch;

import com.xiaomi.continuity.channel.ChannelListener;

/**
 * A client-side channel listener for outbound channels.
 */
public interface ChannelCreateListener extends ChannelListener {
    /**
     * Notifies the ID of a channel whose creation has been started.
     *
     * @param channelId the channel ID
     */
    default void onChannelCreated(int channelId) {
    }
}
