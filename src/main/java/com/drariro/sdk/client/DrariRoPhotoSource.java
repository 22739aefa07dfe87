package com.drariro.sdk.client;

/**
 * Supplies the photos of a photo show: the one after or before the given photo, wrapping around
 * at the ends when loop is set; null when there is none.
 */
public interface DrariRoPhotoSource {
    String getNextPhoto(String current, boolean loop);

    String getPrevPhoto(String current, boolean loop);
}
