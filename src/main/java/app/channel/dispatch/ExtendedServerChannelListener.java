package app.channel.dispatch;

/**
 * A server-side channel listener.
 * It can be registered by {@link ChannelDispatcher#registerServerListener}
 */
public interface ExtendedServerChannelListener extends ServerChannelListener {
}
