package app.channel.dispatch;

/**
 * A server-side listener that takes over the channels it confirms and serves their transfer (a
 * connection's channel proxy). ChannelDispatcher keeps a confirmed channel alive only while a
 * listener of this kind is attached to it; plain ServerChannelListeners, such as the one that only
 * wakes the listener service, do not keep it.
 */
public interface SameAccountListener extends ServerChannelListener {
}
