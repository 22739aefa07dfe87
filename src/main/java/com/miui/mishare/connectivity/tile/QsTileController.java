/*
 * Implements TileController for MiShareTileService. It reads the shared switch state through
 * SwitchStateHelper and pushes it to the tile, and while the tile is listening it keeps the tile
 * current through a ContentObserver on the switch status URI. Clicks arrive as toggle, which
 * broadcasts the requested switch value. The optional state text depends on SystemUI meta-data and
 * on LyraManager support, and the meta-data answer is cached in a static field for the whole
 * process.
 */
package com.miui.mishare.connectivity.tile;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;

import com.miui.mishare.IMiShareService;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.SettingsUtils;

import app.tap.AppMetaDataUtils;
import app.task.SwitchStateHelper;
import app.lyra.LyraManager;
import app.util2.MiShareLogger;
import qstile.TileController;

public class QsTileController implements TileController {
    private static Boolean hyperSupported = null;
    private final Context appContext;
    /**
     * A main-looper handler, so the observer callbacks and the tile updates they make run on the
     * main thread.
     */
    private final Handler handler;
    private ContentObserver observer;
    private final MiShareTileService tileService;

    QsTileController(MiShareTileService tileService) {
        this.tileService = tileService;
        this.appContext = tileService.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns null, meaning no description, unless SystemUI supports it and LyraManager reports
     * support; otherwise it returns one of two strings, the open one formatted with 10.
     */
    private String getStateDesc() {
        if (isHyperStateUnsupported()) {
            return null;
        }
        if (!LyraManager.isSupportMiShare()) {
            return null;
        }
        if (isAllOpen()) {
            return String.format(this.tileService.getString(R.string.toast_or_desc_advert_all_open), new Object[]{10});
        }
        return this.tileService.getString(R.string.toast_or_desc_advert_all_close);
    }

    private boolean isAllOpen() {
        return SwitchStateHelper.isSwitchAllOpen();
    }

    // Whether SystemUI declares support for hyper state descriptions is read once from its meta-data.
    private boolean isHyperStateUnsupported() {
        // The field is static, so the first controller's lookup holds for all later ones; a
        // missing bundle or missing key counts as unsupported.
        if (hyperSupported == null) {
            BaseBundle metaData = AppMetaDataUtils.getAppMetaData(this.tileService, "com.android.systemui");
            hyperSupported = metaData != null && metaData.getBoolean("miui.systemui.support_qs_hyper_state_desc");
        }
        return !hyperSupported;
    }

    /**
     * The body is empty, so messages 2 and 3 from the tile service have no effect here.
     */
    @Override
    public void onServiceChanged(boolean isOpen, IMiShareService service) {
    }

    @Override
    public void onStartListening() {
        MiShareLogger.debug("MiShareTileServiceL", "onStartListening");
        // The first refresh passes no description; only changes seen by the observer add one.
        this.tileService.updateTile(isAllOpen(), (String) null);
        ContentResolver cr = this.appContext.getContentResolver();
        ContentObserver newObserver = new ContentObserver(this.handler) {
            public void onChange(boolean selfChange) {
                onChange(selfChange, (Uri) null);
            }

            public void onChange(boolean selfChange, Uri uri) {
                QsTileController.this.tileService.updateTile(QsTileController.this.isAllOpen(), QsTileController.this.getStateDesc());
            }
        };
        // Kept so onStopListening can unregister it; each start makes a fresh observer and
        // overwrites the field.
        this.observer = newObserver;
        cr.registerContentObserver(SettingsUtils.getSwitchStatusUri(), false, newObserver);
    }

    @Override
    public void onStopListening() {
        MiShareLogger.debug("MiShareTileServiceL", "onStopListening");
        if (this.observer != null) {
            this.appContext.getContentResolver().unregisterContentObserver(this.observer);
        }
    }

    @Override
    public void toggle(boolean to) {
        if (isHyperStateUnsupported()) {
            // Without hyper state support, the service's static flag is set before broadcasting.
            MiShareService.advertAllActive = true;
        }
        // On is 2 either way, while off is 1 with LyraManager support and 0 without, so with
        // support toggle(false) broadcasts 1.
        if (LyraManager.isSupportMiShare()) {
            SwitchStateHelper.broadcastSwitchState(to ? 2 : 1);
        } else {
            SwitchStateHelper.broadcastSwitchState(to ? 2 : 0);
        }
    }
}
