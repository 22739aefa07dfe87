package com.miui.mishare.connectivity;

import core.PrepareManager;
import core.TaskManager;

import info.StatsTracker;

import util.Logger;

class DiscoverStateListener implements PrepareManager.StateListener {
    final ServiceBinder binder;
    final String source;
    boolean notified;

    DiscoverStateListener(ServiceBinder binder, String source) {
        this.binder = binder;
        this.source = source;
        notified = false;
    }

    @Override
    public void onStateChanged(int state) {
        PrepareManager prepareManager = binder.service.prepareManager;
        if (prepareManager == null) {
            return;
        }

        if (!notified && state != 1 && !prepareManager.isReady()) {
            StatsTracker.trackDiscoverStart(source);
            notified = true;
        }

        switch (state) {
            case 2:
            case 3:
            case 4: {
                binder.service.onStateChange(2, 1);
                Logger.error("MiShareService", "discovery: prepare failed");
                break;
            }
            case 1: {
                binder.service.melbeZo.startDiscover(2, binder.service.discoverSource);
                binder.service.lyraShare.startDiscover(2, binder.service.discoverSource);
                binder.service.onStateChange(2, 4);
                TaskManager.getInstance().onDiscoverStarted();
                if (binder.service.discoverController.getStatus() == 1) {
                    StatsTracker.trackDiscoverReady(source);
                }
                break;
            }
            case 0: {
                binder.service.onStateChange(2, 1);
            }
        }
    }
}
