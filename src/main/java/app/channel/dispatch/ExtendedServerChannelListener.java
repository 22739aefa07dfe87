package app.channel.dispatch;

/**
 * A server-side channel listener.
 * It can be registered by {@link ChannelDispatcher#registerServerListener2}
 */
public interface ExtendedServerChannelListener extends ServerChannelListener {
}
