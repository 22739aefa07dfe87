package com.xiaomi.continuity;

import android.os.Looper;

import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.ContinuityConnectionManager;
import com.xiaomi.continuity.channel.ServerChannelOptionsV2;
import com.xiaomi.continuity.netbus.AsyncResult;
import com.xiaomi.continuity.netbus.DiscoveryListener;
import com.xiaomi.continuity.netbus.LinkAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test double for the vendor continuity service as the app reaches it: through the native channel
 * client (libmiexpress-jni, absent here). Tests using it need
 * {@code @Config(instrumentedPackages = {"com.xiaomi.continuity.channel", "com.xiaomi.miexpress"},
 * shadows = {FakeContinuity.class, FakeContinuity.NoNativeLibrary.class})} (plus
 * FakeContinuity.ExpressChannels.class for the express channels). It lives outside the instrumented
 * packages so that its waits run on real time.
 * It records server registrations, channel creations, confirms and destroys; tests then play the
 * service's callbacks on the listener, through the executor the app gave.
 */
@Implements(className = "com.xiaomi.continuity.channel.NChannelManager", isInAndroidSdk = false)
public class FakeContinuity {
    public static final Map<String, ChannelListener> servers = new ConcurrentHashMap<>();
    public static final Map<String, ChannelListener> clients = new ConcurrentHashMap<>();
    public static final Map<String, Executor> executors = new ConcurrentHashMap<>();
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    private static int nextChannelId = 100;

    /** The native library's loader: nothing to load here. */
    @Implements(className = "com.xiaomi.miexpress.jni.NObject", isInAndroidSdk = false)
    public static class NoNativeLibrary {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    /** The express (advanced) channel client of the same native library: channel creation is recorded alike. */
    @Implements(className = "com.xiaomi.miexpress.channel.NExpressChannelManager", isInAndroidSdk = false)
    public static class ExpressChannels {
        @Implementation
        protected int createChannelOverload(String deviceId, ServiceName name, ClientChannelOptionsV2 o, ChannelListener l, Executor executor) {
            clients.put(deviceId + "/" + name.getName(), l);
            executors.put(deviceId + "/" + name.getName(), executor);
            calls.add("create " + deviceId + " " + name.getName());
            return 200;
        }
    }

    /**
     * The netbus service as the app reaches it through NetBusManager (bound on ServiceExecutor's
     * thread): service registration succeeds and the discovery listener is kept for the test to
     * play the service's events on. Needs "com.xiaomi.continuity.netbus" among the instrumented
     * packages and FakeContinuity.NetBus.class among the shadows.
     */
    @Implements(className = "com.xiaomi.continuity.netbus.NetBusManager", isInAndroidSdk = false)
    public static class NetBus {
        public static volatile DiscoveryListener discovery;

        @Implementation
        protected AsyncResult<Object> registerService(String serviceId) {
            AsyncResult<Object> result = new AsyncResult<>();
            result.success(null);
            return result;
        }

        @Implementation
        protected AsyncResult<Void> registerDiscoveryListener(String serviceId, DiscoveryListener listener) {
            discovery = listener;
            AsyncResult<Void> result = new AsyncResult<>();
            result.success(null);
            return result;
        }

        @Resetter
        public static void reset() {
            discovery = null;
        }
    }

    @Resetter
    public static void reset() {
        servers.clear();
        clients.clear();
        executors.clear();
        calls.clear();
    }

    @Implementation
    protected void __constructor__(android.content.Context context, ContinuityConnectionManager cm) {
    }

    @Implementation
    protected int registerChannelListener(ServiceName name, ServerChannelOptionsV2 options, ChannelListener l, Executor executor) {
        servers.put(name.getName(), l);
        executors.put(name.getName(), executor);
        calls.add("register " + name.getName());
        return 0;
    }

    @Implementation
    protected int unregisterChannelListener(ServiceName name) {
        servers.remove(name.getName());
        return 0;
    }

    @Implementation
    protected synchronized int createChannel(String deviceId, ServiceName name, ClientChannelOptionsV2 o, ChannelListener l, Executor executor) {
        clients.put(deviceId + "/" + name.getName(), l);
        executors.put(deviceId + "/" + name.getName(), executor);
        calls.add("create " + deviceId + " " + name.getName());
        return nextChannelId++;
    }

    @Implementation
    protected int createChannel2(LinkAddress link, ServiceName name, ClientChannelOptionsV2 o, ChannelListener l, Executor executor) {
        return createChannel(String.valueOf(link), name, o, l, executor);
    }

    @Implementation
    protected int destroyChannel(int channelId) {
        calls.add("destroy " + channelId);
        return 0;
    }

    @Implementation
    protected int confirmChannel(int channelId, int code, String token) {
        calls.add("confirm " + channelId + " " + code);
        return 0;
    }

    /**
     * The device has the continuity service: its package with the version meta-data the app
     * reads, and Bluetooth extended advertising. The app caches this check per process, so the
     * cache is cleared as for a process started with the service present; the recorded calls
     * are cleared too.
     */
    public static void installService(android.app.Application application) {
        android.content.pm.PackageInfo service = new android.content.pm.PackageInfo();
        service.packageName = "com.xiaomi.mi_connect_service";
        service.applicationInfo = new android.content.pm.ApplicationInfo();
        service.applicationInfo.packageName = service.packageName;
        service.applicationInfo.metaData = new android.os.Bundle();
        service.applicationInfo.metaData.putString("com.xiaomi.continuity.VERSION_NAME", "5.0");
        shadowOf(application.getPackageManager()).installPackage(service);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setIsLeExtendedAdvertisingSupported(true);
        org.robolectric.util.ReflectionHelpers.setStaticField(app.lyra.LyraManager.class, "supportsMiShare", null);
        // Test classes share one sandbox, so process singletons outlive a test: start from an
        // empty job queue and fresh channel dispatchers, as a new process would.
        nfc.task.NfcShareTaskManager jobs = nfc.task.NfcShareTaskManager.getInstance();
        ((java.util.List<?>) org.robolectric.util.ReflectionHelpers.getField(jobs, "runningJobs")).clear();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                org.robolectric.util.ReflectionHelpers.getField(jobs, "jobStates"), "clear");
        app.channel.dispatch.ChannelDispatcherRegistry.dispatcherCache.clear();
        reset();
    }

    /** Plays the service: delivers a callback to the server listener of a service name on its executor. */
    public static void toServer(String serviceName, java.util.function.Consumer<ChannelListener> event) {
        ChannelListener l = servers.get(serviceName);
        executors.get(serviceName).execute(() -> event.accept(l));
    }

    /** Idles the main looper until the condition holds, at most 10 s. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 1000) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }
}
