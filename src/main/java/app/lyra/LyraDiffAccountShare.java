/*
 * Ties one NetBus service id to a service starter, three advertisers that differ only in medium
 * type and payload, a discovery listener and a proximity discoverer. All of these share one serial
 * worker and one initialized flag. The constructor builds them and registers the starter, the
 * listener and a death recipient; when the NetBus binder dies, everything is torn down and
 * registered again. The lifecycle overrides fan out to the advertiser group and the discoverer:
 * start unregisters everything and quits the worker, stop starts advertising and pauses discovery,
 * pause does the reverse, and release and reset stop advertising and discovery.
 */
package app.lyra;

import android.content.Context;

import app.util2.MiShareLogger;

import com.xiaomi.continuity.netbus.DeathRecipient;
import com.xiaomi.continuity.netbus.DiscoveryOptions;
import com.xiaomi.continuity.netbus.MediumType;
import com.xiaomi.continuity.netbus.NetBusManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class LyraDiffAccountShare extends ShareStrategy implements DeathRecipient {
    private final BaseLyraDiscover proximityDiscovery;
    private final DefaultDiscoveryListener deviceDiscovery;
    private final LyraServiceStarter accountSync;
    private final LyraChannelControl channelGroup;
    /**
     * Shared by reference with the starter, the advertisers and both discovery components, and
     * reset to false on every registration.
     */
    private final AtomicBoolean initialized;
    private final NetBusManager netBusManager;
    /**
     * One serial thread for all components, so their posted work runs in order; after quit in
     * start, new posts are not run, so this instance is not reusable.
     */
    protected final SerialWorker workerThread;
    private final String serviceId = "00270525";

    LyraDiffAccountShare(Context context, DeviceListener callback) {
        super(context, callback);
        this.initialized = new AtomicBoolean(false);
        this.netBusManager = NetBusManager.getInstance(context);
        this.workerThread = new SerialWorker("LyraDiffAccountShare");
        this.accountSync = new LyraServiceStarter(this.serviceId, this.netBusManager, this.workerThread, this.initialized);
        // Advertises the service bits built from the context on medium type 2, with no extend data
        // override.
        LyraL1Advertising plainAdvertising = new LyraL1Advertising(this.serviceId, this.netBusManager, this.initialized, this.workerThread) {
            @Override
            protected int getMediumType() {
                return 2;
            }

            @Override
            protected byte[] getAdvertisingData() {
                return buildServiceBits(LyraDiffAccountShare.this.context);
            }
        };
        // Sends the same advertising data as the first advertiser, but on medium type 4 and with
        // the default bits as extend data.
        LyraL1Advertising defaultBitsAdvertising = new LyraL1Advertising(this.serviceId, this.netBusManager, this.initialized, this.workerThread) {
            @Override
            protected int getMediumType() {
                return 4;
            }

            @Override
            protected byte[] getExtendData() {
                return LyraServiceInfoHelper.getDefaultBits();
            }

            @Override
            protected byte[] getAdvertisingData() {
                return buildServiceBits(LyraDiffAccountShare.this.context);
            }
        };
        // Advertises an empty payload on medium type 131072.
        LyraL1Advertising emptyAdvertising = new LyraL1Advertising(this.serviceId, this.netBusManager, this.initialized, this.workerThread) {
            @Override
            protected byte[] getAdvertisingData() {
                return new byte[0];
            }

            @Override
            protected int getMediumType() {
                return 131072;
            }
        };
        // Grouped so that each lifecycle call drives all three advertisers through one control.
        this.channelGroup = new CompositeController(plainAdvertising, defaultBitsAdvertising, emptyAdvertising);
        this.deviceDiscovery = new DefaultDiscoveryListener(this.serviceId, callback, this.netBusManager, this.workerThread, this.initialized);
        // Receives the listener's registered state from getRegistered, and scans BLE, mDNS and
        // BLE_APPLE merged into one medium mask with the normal data type.
        this.proximityDiscovery = new BaseLyraDiscover(this.serviceId, this.netBusManager, this.initialized, this.deviceDiscovery.getRegistered(), this.workerThread) {
            @Override
            protected DiscoveryOptions.DiscoveryDataType getDataType() {
                return DiscoveryOptions.DiscoveryDataType.NORMAL;
            }

            @Override
            protected int getMediumType() {
                return MediumType.mergeType(MediumType.BLE, MediumType.MDNS, MediumType.BLE_APPLE);
            }
        };
        registerComponents();
    }

    private void registerComponents() {
        MiShareLogger.debug("LyraDiffAccountShare", "init called");
        // Cleared before registering, so the flag starts false both on first setup and on
        // re-registration after a binder death.
        this.initialized.set(false);
        this.accountSync.register();
        this.deviceDiscovery.register();
        // Registered after the starter and listener, so binderDied can tear down and rebuild both
        // of them.
        this.netBusManager.registerDeathRecipient(this);
    }

    private void unregisterComponents() {
        this.channelGroup.destroy();
        this.deviceDiscovery.unregister();
        this.proximityDiscovery.stopIfActive();
        this.netBusManager.unregisterDeathRecipient(this);
    }

    @Override
    public void binderDied() {
        MiShareLogger.warn("LyraDiffAccountShare", "binderDied() called");
        // Only re-registers the starter, the listener and the death recipient; advertising and
        // discovery restart only through a later stop, pause or setMode call.
        unregisterComponents();
        registerComponents();
    }

    @Override
    public void start() {
        unregisterComponents();
        // quitSafely lets work already queued finish, which includes any that the teardown above
        // posted.
        this.workerThread.quit();
    }

    @Override
    public void stop() {
        this.channelGroup.startChannels();
        this.proximityDiscovery.pauseDiscover();
    }

    @Override
    public void pause() {
        this.channelGroup.pauseChannels();
        this.proximityDiscovery.resumeDiscover();
    }

    @Override
    public void setState(int state) {
        // The state value goes unchanged to the advertiser group's mode update.
        this.channelGroup.updateMode(state);
    }

    @Override
    public void setMode(int discoveryType) {
        // The discovery type given to setMode starts the proximity discoverer.
        this.proximityDiscovery.startDiscover(discoveryType);
    }

    @Override
    public void release() {
        this.channelGroup.stopChannels();
    }

    @Override
    public void reset() {
        this.proximityDiscovery.stopDiscover();
    }
}
