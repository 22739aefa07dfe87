/*
 * Receives the current P2P usage for a device, records it in ConnectParams.clientP2pUsedBy, and
 * then opens the P2P channel whose events go to P2pChannelListener.
 */
package app.connection;

import app.channel.dispatch.ChannelDispatcher;
import app.util2.MiShareLogger;

import com.miui.mishare.connectivity.Diagnostics;
import com.miui.mishare.connectivity.P2pUsage;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;

class P2pInUseCallback implements P2pUsage.UsageCallback {
    final LyraConnection2 connection;
    final LyraConnection2.ConnectParams params;

    P2pInUseCallback(LyraConnection2 connection, LyraConnection2.ConnectParams params) {
        this.connection = connection;
        this.params = params;
    }
    @Override
    public void onInUse(boolean exclusive, String usedBy) {
        // A positive screening check gives 12, then the mirror-exclusivity check gives 13.
        // Otherwise exclusive use leaves 10, and non-exclusive use gives 11, refined to 12, 13 or
        // 14 by the three recognised usedBy strings. Under a client conflict, mapP2pConflictCode
        // turns 12, 13, 14 and 11 into -3010, -1021, -3012 and -3014.
        params.clientP2pUsedBy = 10;
        if (!Diagnostics.checkScreening()) {
            if (!Diagnostics.checkP2pExclusivelyUsedByMirror(params.deviceId)) {
                if (!exclusive) {
                    params.clientP2pUsedBy = 11;
                    if (usedBy != null) {
                        if (usedBy.equals("drariro")) {
                            params.clientP2pUsedBy = 12;
                        } else if (usedBy.equals("mirror")) {
                            params.clientP2pUsedBy = 13;
                        } else if (usedBy.equals("easytether")) {
                            params.clientP2pUsedBy = 14;
                        }
                    }
                }
            } else {
                params.clientP2pUsedBy = 13;
            }
        } else {
            params.clientP2pUsedBy = 12;
        }

        MiShareLogger.info("LyraConnection", "p2pConnect()/onP2pInUse(), deviceId=" + params.deviceId + ", pkgName="
                + params.pkgName + ", transMode=" + params.transMode + ", exclusive=" + exclusive
                + ", usedBy=" + usedBy + ", clientP2pUsedBy=" + params.clientP2pUsedBy);

        // The requested trans mode is passed here, so only this request can carry the trans mode
        // bundle.
        ClientChannelOptionsV2 options = LyraConnection2.buildChannelOptions(32,
                params.transMode, params.deviceType);
        ChannelDispatcher dispatcher = connection.getChannelManager();

        dispatcher.createChannelByDevice(params.pkgName, params.deviceId, options, new P2pChannelListener(this));
    }
}
