/*
 * Actions a user can take on an incoming transfer: view, cancel, hide, accept or refuse.
 */
package com.miui.mishare.nfcshare.view.recv;

public interface ReceiveActionListener {
    void onView();

    void onCancel();

    void onHide();

    void onAccept(boolean accept, boolean sucWhenFail);
}
