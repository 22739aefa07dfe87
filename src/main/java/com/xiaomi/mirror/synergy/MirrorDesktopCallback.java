package com.xiaomi.mirror.synergy;

import com.xiaomi.mirror.MirrorDesktopInfo;
import com.xiaomi.mirror.RemoteDeviceInfo;

import java.util.List;

/**
 * Receives the mirrored-desktop state pushed by MirrorDesktopHelper. A null device list means the
 * list was cleared (the mirror app went away).
 */
public interface MirrorDesktopCallback {
    void onDeviceListUpdate(List<RemoteDeviceInfo> devices);

    void onMirrorDesktopShow(MirrorDesktopInfo info);

    void onMirrorDesktopHide();

    void onMirrorDesktopConfigChanged(MirrorDesktopInfo info);

    void onMirrorDeskOpenOrClose(boolean open);

    void onMirrorSeatChanged(int seat);
}
