package com.drariro.sdk.client;

/**
 * Playback events of an audio or video cast.
 */
public interface DrariRoMediaCallback {
    void onPlayStateChanged(int state);

    void onError(int error);
}
