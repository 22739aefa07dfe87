package app.channel.dispatch;

import com.xiaomi.continuity.channel.ChannelListener;

/**
 * A server-side channel listener for inbound channels.
 */
public interface ServerChannelListener extends ChannelListener {
}
