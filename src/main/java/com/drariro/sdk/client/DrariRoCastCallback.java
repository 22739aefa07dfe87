package com.drariro.sdk.client;

import com.drariro.sdk.cast.DrariRoDevice;

/**
 * Events of a cast client after init: the service is ready, a cast connected or ended, or a step
 * failed (a Constants.CONNECT_ or ERROR_ code and a detail code).
 */
public abstract class DrariRoCastCallback {
    public abstract void onInit();

    public abstract void onConnected(DrariRoDevice device, int source);

    public abstract void onDisconnected(DrariRoDevice device, int reason);

    public abstract void onFailure(int reason, int code);
}
