/*
 * Backs a Quick Settings tile. It draws the tile from an on/off flag and optional state text, and
 * passes clicks and listening events to a QsTileController that is created on first use. A
 * ServiceHandler on the application's background looper binds to MiShareService when the tile
 * service is created and unbinds when it is destroyed, keeping the remote interface it receives.
 * On a click the current tile state picks the target and the controller is toggled. A message then
 * hands the controller that target along with whatever interface is held at that moment, which is
 * null before the connection arrives.
 */
package com.miui.mishare.connectivity.tile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.service.quicksettings.TileService;

import com.google.gson.JsonObject;
import com.miui.mishare.IMiShareService;
import com.miui.mishare.MiShareApplication;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.connectivity.R;

import app.util2.MiShareLogger;
import qstile.TileController;

public class MiShareTileService extends TileService {
    private ServiceHandler serviceHandler;
    private TileController tileController;

    /**
     * Wraps the text as a JSON object under "ext" behind a fixed prefix; for "On" the result is
     * hyperStateDesc:{"ext":"On"}.
     */
    private String buildHyperStateDesc(String stateDesc) {
        Object[] args = new Object[1];
        JsonObject jsonObj = new JsonObject();
        args[0] = jsonObj;
        jsonObj.addProperty("ext", stateDesc);
        String result = String.format("hyperStateDesc:%s", args);
        MiShareLogger.debug("MiShareTileService", "HyperState: " + result);
        return result;
    }

    /**
     * Created on first use and then kept, so onClick, the listening callbacks and the handler all
     * reach the same controller.
     */
    private TileController getTileController() {
        if (this.tileController == null) {
            this.tileController = new QsTileController(this);
        }
        return this.tileController;
    }

    public void updateTile(boolean isOpen, String stateDesc) {
        MiShareLogger.debug("MiShareTileService", "updateTile " + isOpen);
        // 2 and 1 are the Tile active and inactive states.
        int tileState = isOpen ? 2 : 1;
        // Outside the system's binding no tile is attached, so the update is skipped then.
        if (getQsTile() != null) {
            Icon icon = Icon.createWithResource(this, R.drawable.ic_mishare);
            getQsTile().setState(tileState);
            getQsTile().setLabel(getResources().getString(R.string.mi_drop));
            getQsTile().setIcon(icon);
            // setStateDescription exists only from API 30, and a null text leaves any earlier
            // description on the tile unchanged.
            if (stateDesc != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getQsTile().setStateDescription(buildHyperStateDesc(stateDesc));
            }
            getQsTile().updateTile();
        }
    }

    /**
     * If the framework bind throws, the service logs the error, stops itself and returns no binder
     * instead of failing.
     */
    public IBinder onBind(Intent intent) {
        try {
            return super.onBind(intent);
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable("MiShareTileService", "onBind error", e);
            stopSelf();
            return null;
        }
    }

    public void onClick() {
        boolean isWaitRequest;
        if (getQsTile() == null) {
            MiShareLogger.error("MiShareTileService", "getQsTitle == null");
        } else {
            // Any state other than active, including unavailable (0), counts as off, so the click
            // asks to turn on.
            if (getQsTile().getState() != 2) {
                isWaitRequest = true;
            } else {
                isWaitRequest = false;
            }
            getTileController().toggle(isWaitRequest);
            if (isWaitRequest) {
                // The handler exists from onCreate on; messages 2 and 3 run on the background
                // looper after toggle has already returned.
                this.serviceHandler.sendEmptyMessage(2);
            } else {
                this.serviceHandler.sendEmptyMessage(3);
            }
        }
    }

    /**
     * Serializes binding work on the background looper: what codes 0 and 1 bind and unbind, while
     * 2 and 3 pass on or off with the current service to the controller.
     */
    private class ServiceHandler extends Handler {
        private final ServiceConnection connection;
        private boolean bound;
        private final Context context;
        private IMiShareService service;

        public ServiceHandler(Looper looper) {
            super(looper);
            this.connection = new ServiceConnection() {
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    MiShareLogger.debug("MiShareTileService", "onServiceConnected");
                    // Callbacks arrive asynchronously after the bind, so until then, and after a
                    // disconnect, the field is null and messages 2 and 3 pass it on as it is.
                    ServiceHandler.this.service = IMiShareService.Stub.asInterface(iBinder);
                }

                public void onServiceDisconnected(ComponentName componentName) {
                    MiShareLogger.debug("MiShareTileService", "onServiceDisconnected");
                    ServiceHandler.this.service = null;
                }
            };
            // Bind and unbind both go through this one context and connection object.
            this.context = MiShareApplication.getInstance();
        }

        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // Flag 1 is BIND_AUTO_CREATE, which starts MiShareService if needed; the
                    // returned success decides whether case 1 unbinds.
                    this.bound = this.context.bindService(new Intent(this.context, MiShareService.class), this.connection, 1);
                    return;
                case 1:
                    // Skipping when not bound avoids releasing a connection that was never made or
                    // is already released.
                    if (this.bound) {
                        this.context.unbindService(this.connection);
                        this.bound = false;
                        return;
                    }
                    return;
                case 2:
                    MiShareTileService.this.getTileController().onServiceChanged(true, this.service);
                    return;
                case 3:
                    MiShareTileService.this.getTileController().onServiceChanged(false, this.service);
                    return;
                default:
                    return;
            }
        }
    }

    public void onCreate() {
        super.onCreate();
        MiShareLogger.debug("MiShareTileService", "onCreate");
        // Binding runs off the main thread on the shared background looper, and message 0 is
        // queued before any 1 from onDestroy, so unbind always follows bind.
        this.serviceHandler = new ServiceHandler(MiShareApplication.getInstance().getBackgroundLooper());
        this.serviceHandler.sendEmptyMessage(0);
    }

    public void onDestroy() {
        super.onDestroy();
        MiShareLogger.debug("MiShareTileService", "onDestroy");
        this.serviceHandler.sendEmptyMessage(1);
    }

    public void onStartListening() {
        // Both listening callbacks are delegated to the controller, which refreshes the tile and
        // watches the switch setting.
        getTileController().onStartListening();
    }

    public void onStopListening() {
        getTileController().onStopListening();
    }
}
