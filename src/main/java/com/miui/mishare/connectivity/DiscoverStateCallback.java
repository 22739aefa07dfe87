/*
 * Runs when the prepare stage started by a discover request changes state, and turns that state
 * into discovery and state reports. State 1 starts discovery on both share channels and reports
 * state 4. States 0 and 2 to 4 report state 1, and 2 to 4 also log a failure. The first state
 * other than 1 seen while the prepare helper is not in the foreground is tracked as not ready,
 * once per callback instance.
 */
package com.miui.mishare.connectivity;

import stats.StatTracker;
import app.task.PrepareHelper;
import app.task.TaskManager;
import app.util2.MiShareLogger;

class DiscoverStateCallback implements PrepareHelper.StateListener {
    boolean warned = false;
    final String callerSource;
    final MiShareServiceStub stub;

    DiscoverStateCallback(MiShareServiceStub stub, String callerSource) {
        this.stub = stub;
        this.callerSource = callerSource;
    }

    @Override
    public void onStateChanged(int state) {
        PrepareHelper prepare = stub.service.prepareManager;
        if (prepare == null) {
            return;
        }
        if (!warned && state != 1 && !prepare.isStartedForeground()) {
            StatTracker.trackPrepareNotReady(callerSource);
            warned = true;
        }
        switch (state) {
            case 0:
                stub.service.updateState(2, 1);
                return;
            case 1:
                stub.service.unionController.startDiscover(2, stub.service.discoverSource);
                stub.service.lyraController.startDiscover(2, stub.service.discoverSource);
                stub.service.updateState(2, 4);
                TaskManager.getInstance().destroyAll();
                // The discover start is tracked only when this request's callback is the only one
                // registered, so callers that join a running discovery are not counted again.
                if (stub.service.discoverManager.getRegisteredCallbackCount() == 1) {
                    StatTracker.trackDiscoverStarted(callerSource);
                    return;
                }
                return;
            case 2:
            case 3:
            case 4:
                stub.service.updateState(2, 1);
                MiShareLogger.warn("MiShareService", "discovery: prepare failed");
                return;
            default:
                return;
        }
    }
}
