/*
 * Caches one ChannelDispatcher per service name and creates it on first request, with the express
 * flag from ServiceRegistry and fixed server flags.
 */
package app.channel.dispatch;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import app.connection.ServiceRegistry;

public abstract class ChannelDispatcherRegistry {
    public static ConcurrentHashMap dispatcherCache = new ConcurrentHashMap();

    /**
     * computeIfAbsent makes concurrent first calls for one name share a single dispatcher, so its
     * manager registration happens once.
     */
    public static ChannelDispatcher getDispatcher(String serviceName) {
        return (ChannelDispatcher) dispatcherCache.computeIfAbsent(serviceName,
                (Function<String, ChannelDispatcher>) key -> {
            return createDispatcher(serviceName, key);
        });
    }

    private static ChannelDispatcher createDispatcher(String serviceName, String key) {
        final ServiceRegistry.ServiceInfo service = (ServiceRegistry.ServiceInfo) ServiceRegistry.services.get(serviceName);
        return new ChannelDispatcher(serviceName, service.isAdvance(), 48);
    }
}
