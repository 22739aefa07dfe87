package app.connection;

import com.miui.mishare.RemoteDevice;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.PacketTransferState;
import com.xiaomi.continuity.constant.ConnectMediumType;

import app.channel.dispatch.ChannelDispatcherRegistry;
import app.util2.MiShareLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import channel.ResponseCallback;
import transport.PacketListener;

/**
 * The channels a ChannelProxy holds to one device for one service name, seen as one Connection2.
 * Packets go out on the newest active channel; packets and progress from any of the channels go
 * to the registered PacketListeners.
 */
public class GlobalDeviceManager implements DeviceCallback {
    private static final String TAG = "GlobalDeviceManager";

    private final String serviceName;
    /**
     * Channel id to channel, in the order the channels were created.
     */
    private final LinkedHashMap<Integer, Channel> channels = new LinkedHashMap<>();
    private final CopyOnWriteArrayList<PacketListener> packetListeners = new CopyOnWriteArrayList<>();
    private volatile RemoteDevice remoteDevice;
    private volatile boolean released;
    /**
     * Set for the channels of an advance connection (LyraConnection2), whatever its service's
     * entry says; other channels are advance when their service is.
     */
    volatile boolean advance;

    public GlobalDeviceManager(String serviceName) {
        this.serviceName = serviceName;
    }

    // ---- channel registry --------------------------------------------------------------------

    public void addChannel(Channel channel) {
        synchronized (channels) {
            channels.put(channel.getChannelId(), channel);
        }
    }

    public void removeChannel(Channel channel) {
        synchronized (channels) {
            channels.remove(channel.getChannelId());
        }
    }

    public List<Integer> getChannelIds() {
        synchronized (channels) {
            return new ArrayList<>(channels.keySet());
        }
    }

    public boolean hasChannels() {
        synchronized (channels) {
            return !channels.isEmpty();
        }
    }

    /**
     * True while this registry holds a channel: the base proxy release destroys every held
     * channel, so a client proxy need not destroy it a second time.
     */
    public boolean isChannelKept() {
        return hasChannels();
    }

    /**
     * The newest channel that is still active, or null.
     */
    private Channel currentChannel() {
        Channel found = null;
        synchronized (channels) {
            for (Channel channel : channels.values()) {
                if (channel.isActive()) {
                    found = channel;
                }
            }
        }
        return found;
    }

    /**
     * Forgets the channels and listeners; the channels themselves are destroyed by the proxy.
     */
    public void release() {
        released = true;
        synchronized (channels) {
            channels.clear();
        }
        packetListeners.clear();
    }

    public void notifyReceive(Channel channel, Packet packet) {
        for (PacketListener l : packetListeners) {
            l.onReceived(packet);
        }
    }

    /**
     * Passes channel progress on; the last update (any state but IN_PROGRESS) carries the result
     * code: 0 done, -2009 cancelled, -1001 failed.
     */
    public void notifyProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress) {
        int state = progress.getTransferState();
        boolean inProgress = state == PacketTransferState.IN_PROGRESS;
        int code;
        if (state == PacketTransferState.SUCCEEDED || inProgress) {
            code = 0;
        } else if (state == PacketTransferState.CANCELLED) {
            code = -2009;
        } else {
            code = -1001;
        }
        for (PacketListener l : packetListeners) {
            l.onProgress(packet, progress.getTransferredLength(), progress.getTotalLength(), inProgress, code);
        }
    }

    // ---- DeviceCallback ----------------------------------------------------------------------

    @Override
    public void connectTo(RemoteDevice device) {
        this.remoteDevice = device;
    }

    @Override
    public String getDeviceId() {
        RemoteDevice device = remoteDevice;
        if (device != null && device.getDeviceId() != null) {
            return device.getDeviceId();
        }
        synchronized (channels) {
            for (Channel channel : channels.values()) {
                return channel.getDeviceId();
            }
        }
        return null;
    }

    // ---- Connection2 -------------------------------------------------------------------------

    @Override
    public void sendPacket(Packet packet, ResponseCallback callback) {
        Channel channel = released ? null : currentChannel();
        if (channel == null) {
            MiShareLogger.warn(TAG, "[" + serviceName + "] sendPacket: no active channel");
            if (callback != null) {
                callback.onError(-1001);
            }
            return;
        }
        channel.send(packet, new SendResultCallbackProxy(callback), LyraHandler.getInstance());
    }

    @Override
    public void sendCancel(Packet packet) {
        if (packet != null && !packet.isDiscarded()) {
            MiShareLogger.info(TAG, "[" + serviceName + "] sendCancel");
            packet.discard();
        }
    }

    @Override
    public void discard(Packet packet) {
        if (packet != null && !packet.isDiscarded()) {
            packet.discard();
        }
    }

    @Override
    public void addPacketListener(PacketListener listener) {
        if (listener != null) {
            packetListeners.addIfAbsent(listener);
        }
    }

    @Override
    public void removePacketListener(PacketListener listener) {
        packetListeners.remove(listener);
    }

    @Override
    public void setPacketListener(PacketListener listener) {
        packetListeners.clear();
        addPacketListener(listener);
    }

    @Override
    public boolean isConnected() {
        return !released && hasChannels();
    }

    @Override
    public boolean isReady() {
        return !released && currentChannel() != null;
    }

    @Override
    public boolean isAdvance() {
        ServiceRegistry.ServiceInfo info = (ServiceRegistry.ServiceInfo) ServiceRegistry.services.get(serviceName);
        return advance || info != null && info.isAdvance();
    }

    @Override
    public boolean isWifi() {
        for (int channelId : getChannelIds()) {
            int mediumType = ChannelDispatcherRegistry.getDispatcher(serviceName).getChannelMediumType(channelId);
            if (mediumType == ConnectMediumType.P2P || mediumType == ConnectMediumType.WLAN) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "GlobalDeviceManager{" + serviceName + ", channels=" + getChannelIds() + "}";
    }
}
