/*
 * Receives progress from the prepare step started for discovery and turns each state into service
 * actions. State 1 starts discovery on the union and lyra controllers with the service's stored
 * source and calls updateState(2, 4). States 0, 2, 3 and 4 call updateState(2, 1).
 */
package com.miui.mishare.connectivity;

import app.task.PrepareHelper;
import app.task.TaskManager;

import info.StatsTracker;

import app.util2.MiShareLogger;

class DiscoverStateListener implements PrepareHelper.StateListener {
    final ServiceBinder binder;
    final String source;
    /**
     * Guards the discovery-start statistic so that each listener records it at most once.
     */
    boolean notified;

    DiscoverStateListener(ServiceBinder binder, String source) {
        this.binder = binder;
        this.source = source;
        notified = false;
    }

    @Override
    public void onStateChanged(int state) {
        PrepareHelper prepareManager = binder.service.prepareManager;
        if (prepareManager == null) {
            return;
        }

        // The statistic is skipped on state 1 and while the prepare helper reports a foreground
        // start, so a later callback may still record it.
        if (!notified && state != 1 && !prepareManager.isStartedForeground()) {
            StatsTracker.trackDiscoverStart(source);
            notified = true;
        }

        switch (state) {
            case 2:
            case 3:
            case 4: {
                binder.service.updateState(2, 1);
                MiShareLogger.error("MiShareService", "discovery: prepare failed");
                break;
            }
            case 1: {
                binder.service.unionController.startDiscover(2, binder.service.discoverSource);
                binder.service.lyraController.startDiscover(2, binder.service.discoverSource);
                binder.service.updateState(2, 4);
                TaskManager.getInstance().destroyAll();
                // The ready statistic is recorded only when exactly one discovery callback is
                // registered with the discover manager.
                if (binder.service.discoverManager.getRegisteredCallbackCount() == 1) {
                    StatsTracker.trackDiscoverReady(source);
                }
                break;
            }
            case 0: {
                binder.service.updateState(2, 1);
            }
        }
    }
}
