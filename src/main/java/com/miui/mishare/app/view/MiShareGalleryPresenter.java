/*
 * Connects a MiShareView host to the MiShare service and starts or stops device discovery as the
 * service state changes. bindService asks the client to bind, with this object as its callback.
 * onConnected then readies the file and one-hop managers, registers the state listener and the
 * task-state broadcast receiver, and passes the queried service state to refreshView.
 * onDisconnected and unbindService tear the same pieces down. The state and discovering fields
 * hold the last service state and whether discovery is running, and refreshView compares old and
 * new state to decide what to do; discovery, the state listener and the receiver are skipped when
 * isGlobalRom is true.
 */
package com.miui.mishare.app.view;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.miui.mishare.IMiShareDiscoverCallback;
import com.miui.mishare.IMiShareStateListener;
import com.miui.mishare.IMiShareTaskStateListener;
import com.miui.mishare.MiShareTask;

import java.util.List;

import miui.os.Build;

import app.connectivity.MiShareClient;
import app.device.DiscoveredDevice;
import transfer.FileTransferManager;
import app.mishare.util.ReceiverCompat;

public class MiShareGalleryPresenter implements MiShareClient.ConnectionCallback {
    private final Context context;
    private final MiShareView host;
    private final MiShareClient client;
    private final FileTransferManager fileManager;
    private final OneHopManager cardController;

    private ViewBroadcastReceiver stateReceiver;
    private IMiShareStateListener stateListener;
    private IMiShareDiscoverCallback.Stub discoverCallback;
    private IMiShareTaskStateListener.Stub taskListener;
    /**
     * Created on first use and reused for every discovery start, with the same extra put on it
     * each time.
     */
    private Intent discoverIntent;
    /**
     * fromGallery is true only when the host's class is exactly MiShareView; discovering is set
     * once the client accepts a discovery request and is cleared by stopDiscover.
     */
    private boolean fromGallery, discovering;
    /**
     * Last service state seen by refreshView. Cleanup resets it to 1, so a state of 3 or more on
     * the next connect starts discovery again.
     */
    private int state;
    private List files;

    public MiShareGalleryPresenter(Context context, MiShareView host) {
        Log.i("MiShareGalleryPresenter", "SOURCE: " + host.getClass());
        this.context = context;
        // This is an exact class comparison, so for a subclass host fromGallery is false and
        // isGlobalRom always returns false.
        this.fromGallery = host.getClass() == MiShareView.class;
        this.host = host;
        client = new MiShareClient(context);
        cardController = new OneHopManager(context, client, host);
        fileManager = new FileTransferManager(context);
        // The listeners are built once here and reused across bind cycles, so register and
        // unregister calls pass the same objects.
        createListeners(host);
    }

    private int queryState() {
        return client.getServiceState();
    }

    private void setupOnBind() {
        fileManager.onServiceBound();
        cardController.onServiceBound();
        if (!isGlobalRom()) {
            client.registerStateListener(stateListener);
        }
        // bindService also calls this; the null check in registerStateReceiver keeps the receiver
        // from being registered twice.
        registerStateReceiver();
    }

    private void cleanupAfterUnbind() {
        Log.i("MiShareGalleryPresenter", "handleAfterUnbound!");
        fileManager.onServiceUnbound();
        cardController.onServiceUnbound();
        unregisterStateReceiver();
        // Cleanup is reached from both onDisconnected and unbindService; unregisterStateReceiver
        // does nothing once the receiver is already null.
        stopDiscover();
        host.deviceList.onServiceUnbound();
        // With the old state at 1, refreshView treats a new state of 3 as a reason to start
        // discovery if needed, and 4 or more as a full start.
        state = 1;
        // A null token removes every pending callback and message on the host's handler, so
        // nothing queued for the old connection runs afterwards.
        host.getMiShareHandler().removeCallbacksAndMessages(null);
    }

    private void createListeners(MiShareView host) {
        stateListener = new MiShareCallback.MiShareStateListener(host);
        discoverCallback = new MiShareCallback.MiShareDiscoverCallback(host);
        taskListener = new MiShareCallback.MiShareTaskStateListener(host);
    }

    private void startDiscover() {
        if (isGlobalRom()) {
            Log.e("MiShareGalleryPresenter", "global version is not supported onStartDiscover");
        } else {
            Log.i("MiShareGalleryPresenter", "onStartDiscover!");
            host.onStartDiscover();
            startDiscoverIfNeeded();
            // The task listener is registered even if the discovery request was refused or
            // discovery was already running; stopDiscover unregisters it.
            client.registerTaskStateListener(taskListener);
        }
    }

    private void stopDiscover() {
        if (isGlobalRom()) {
            Log.e("MiShareGalleryPresenter", "global version is not supported onStopDiscover");
        } else {
            Log.i("MiShareGalleryPresenter", "onStopDiscover!");
            // Only the flag is cleared here, so the next startDiscoverIfNeeded sends a new
            // discovery request.
            discovering = false;
            client.unregisterTaskStateListener(taskListener);
            host.onStopDiscover();
        }
    }

    private void registerStateReceiver() {
        if (isGlobalRom()) {
            Log.e("MiShareGalleryPresenter", "global version is not supported registerStateReceiver");
        } else if (stateReceiver == null) {
            stateReceiver = new ViewBroadcastReceiver(host);
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.miui.mishare.connectivity.TASK_STATE");
            Intent intent = ReceiverCompat.registerReceiverCompat(context, stateReceiver,
                    filter, "miui.permission.USE_INTERNAL_GENERAL_API", host.getMiShareHandler(),
                    2);
            // The Intent returned by registration is handed straight to onReceive, so the current
            // task state is applied at once instead of waiting for the next broadcast.
            stateReceiver.onReceive(context, intent);
        }
    }

    private boolean startDiscoverWithIntent(Intent intent) {
        return client.startDiscover(discoverCallback, intent);
    }

    private void unregisterStateReceiver() {
        if (isGlobalRom()) {
            Log.e("MiShareGalleryPresenter", "global version is not supported unregisterStateReceiver");
        } else if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    @Override
    public void onConnected() {
        Log.i("MiShareGalleryPresenter", "onServiceBound!");
        setupOnBind();
        int state = queryState();
        // refreshView must run before the field is assigned, because it compares the stored old
        // state with the new one.
        refreshView(state);
        this.state = state;
    }

    @Override
    public void onDisconnected() {
        Log.i("MiShareGalleryPresenter", "onServiceUnBound!");
        cleanupAfterUnbind();
    }

    protected void bindService() {
        Log.i("MiShareGalleryPresenter", "start bind service!");
        client.bindService(this);
        registerStateReceiver();
        cardController.initWindowState();
    }

    protected void sendToDevice(DiscoveredDevice device) {
        client.sendCancelNotification(device);
    }

    protected void notifyCancelSend() {
        Log.i("MiShareGalleryPresenter", "notify cancel send by mishare!");
        Log.e("MiShareGalleryPresenter", "listener is null!");
    }

    protected void handleDevice(DiscoveredDevice device) {
        cardController.applySavedTaskId(device);
    }

    protected List getFiles() {
        return files;
    }

    protected void requestFilesFromOneHop(String taskId) {
        Log.i("MiShareGalleryPresenter", "get files from one hop!");
        Log.e("MiShareGalleryPresenter", "files request listener is null!");
    }

    protected boolean isDiscovering() {
        return discovering;
    }

    protected boolean isGlobalRom() {
        Log.i("MiShareGalleryPresenter", "is global rom: " + Build.IS_INTERNATIONAL_BUILD + ", is from gallery: " + fromGallery);
        // Returns true only on an international build with a host of exactly MiShareView; it logs
        // on every call.
        return Build.IS_INTERNATIONAL_BUILD && fromGallery;
    }

    protected void refreshView(int state) {
        if (isGlobalRom()) {
            Log.e("MiShareGalleryPresenter", "global version is not supported mishare refreshView");
        } else {
            Log.i("MiShareGalleryPresenter", "refreshView! oldState: " + this.state + " newState: " + state);
            // Start or stop discovery depending on the old and new service state
            if (this.state <= 3 && state >= 4) {
                startDiscover();
            } else if (this.state <= 2 && state == 3) {
                startDiscoverIfNeeded();
            } else if (state == 1) {
                stopDiscover();
            }
            this.state = state;
        }
    }

    public void sendTask(MiShareTask miShareTask, boolean flag) {
        client.sendTask(miShareTask, flag);
    }

    protected void setGetFilesListener(MiShareView.FilesRequestListener iGetFilesCallback) {
        Log.i("MiShareGalleryPresenter", "set get files listener!");
    }

    protected void requestFilesFromGoogleNearby() {
        Log.i("MiShareGalleryPresenter", "get files from google nearby!");
        Log.e("MiShareGalleryPresenter", "files request listener is null!");
    }

    protected void startDiscoverIfNeeded() {
        if (isGlobalRom()) {
            Log.e("MiShareGalleryPresenter", "global version is not supported startDiscoverIfNeeded");
        } else if (!discovering) {
            if (discoverIntent == null) {
                discoverIntent = new Intent();
            }
            discoverIntent.putExtra("UI_MISHARE_SUPPORT_APPLE_STYLE", true);
            // discovering becomes true only when the client accepts the request, so a refused
            // request is retried on the next call.
            if (startDiscoverWithIntent(discoverIntent)) {
                discovering = true;
                host.deviceList.onDiscoveryStarted();
                Log.d("MiShareGalleryPresenter", "startDiscoverWithIntent mDiscovering= true");
            }
        }
    }

    protected void unbindService() {
        Log.i("MiShareGalleryPresenter", "start unbind service!");
        if (client.isServiceBound()) {
            // The state listener and discovery callback are removed only while the client is bound
            // and not on a global ROM, the same condition under which they were set up.
            if (!isGlobalRom()) {
                client.unregisterStateListener(stateListener);
                client.stopDiscover(discoverCallback);
            }
            state = 0;
        }
        // Cleanup runs whether or not the service was bound, and before client.release(), so its
        // unregister call reaches the client before the client is released.
        cleanupAfterUnbind();
        client.release();
    }

    protected void updateWithFlag(boolean flag) {
        // Passes the same visibility flag to both managers, the file manager first.
        fileManager.onVisibilityChanged(flag);
        cardController.onVisibilityChanged(flag);
    }
}
