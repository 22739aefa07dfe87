/*
 * Reports whether an asynchronous device fetch succeeded or failed, without any result data.
 */
package com.miui.mishare.connectivity;

public interface FetchCallback {

    void onSuccess();
    void onFailure();

}
