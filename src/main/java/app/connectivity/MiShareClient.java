/*
 * Wraps a bound connection to an external share service. bindService starts an asynchronous bind,
 * the service connection stores the remote interface once it arrives, and most other methods
 * forward calls through that interface, logging instead of throwing when it is absent or the
 * remote call fails. Sending a task and reporting a cancel click go through startService intents
 * aimed at the same service component rather than through the binder. When the connection drops,
 * the client unbinds, clears the interface and hands off to a RebindTask that keeps calling
 * bindService with the saved callback; release stops that cycle and unbinds.
 */
package app.connectivity;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.miui.mishare.IMiShareDiscoverCallback;
import com.miui.mishare.IMiShareService;
import com.miui.mishare.IMiShareStateListener;
import com.miui.mishare.IMiShareTaskStateListener;
import com.miui.mishare.IOneHopSendCallback;
import com.miui.mishare.MiShareTask;

import app.mishare.util.ShareFileUtils;
import app.device.DiscoveredDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MiShareClient {
    private static final String TAG = "MiShareConnectivity";
    /**
     * Saved by bindService and reused by the rebind task; release sets it to null, which also
     * stops startRebindTask from scheduling new binds.
     */
    private ConnectionCallback callback;
    private Context context;
    /**
     * True once the system accepted the bind request, even before onServiceConnected; service
     * being non-null is the separate sign that the remote interface has actually arrived.
     */
    private boolean bound;
    /**
     * Set only in onServiceConnected and cleared on disconnect or release; every forwarding method
     * checks it, so calls made between an accepted bind and the connection callback are skipped
     * with a log line.
     */
    private IMiShareService service;
    /**
     * Created lazily by startRebindTask and kept afterwards, so its start limit carries across
     * repeated disconnects.
     */
    private RebindTask rebindTask;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            // The IBinder parameter shadows the field, so the field is written through
            // MiShareClient.this.
            MiShareClient.this.service = IMiShareService.Stub.asInterface(service);
            if (MiShareClient.this.callback != null) {
                MiShareClient.this.callback.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            if (MiShareClient.this.callback != null) {
                MiShareClient.this.callback.onDisconnected();
            }
            // Unbinding here drops the connection, so no later onServiceConnected arrives for it;
            // reconnection then depends on startRebindTask below calling bindService again.
            if (bound) {
                // This method has no IBinder parameter, so service here is the field, still
                // holding the last interface until it is cleared below.
                if (service != null) {
                    MiShareClient.this.context.unbindService(serviceConnection);
                }
                bound = false;
            }
            service = null;
            startRebindTask();
        }
    };

    public MiShareClient(Context context) {
        this.context = context;
    }

    /**
     * Used by sendTask as a guard even though sending goes through startService; the thrown
     * exception is caught there and turned into a logged early return.
     */
    private void checkServiceBound() {
        if (service == null) {
            throw new NullPointerException("service not bound");
        }
    }

    /**
     * Returns null for a null or empty list. The first element becomes the base item without a
     * null check, while later null entries are skipped; for example [a, null, b] gives a clip with
     * the two items a and b.
     */
    private ClipData buildClipData(List<Uri> uriList) {
        if (uriList == null || uriList.size() <= 0) {
            return null;
        }
        Uri uri = uriList.get(0);
        ClipData.Item item = new ClipData.Item(uri);
        ClipDescription desc = new ClipDescription("mishare data", new String[]{""});
        ClipData clipData = new ClipData(desc, item);
        int uriCount = uriList.size();
        for (int i = 1; i < uriCount; i++) {
            Uri ni = uriList.get(i);
            if (ni != null) {
                clipData.addItem(new ClipData.Item(ni));
            }
        }
        return clipData;
    }

    /**
     * Copies only String, Boolean and Integer values; null and every other type, such as a long or
     * a Parcelable, are dropped without notice, so extras of those types never reach the returned
     * intent built in sendTask.
     */
    private void putExtraValue(Intent intent, String key, Object value) {
        if (value == null) return;

        if (value instanceof String) {
            intent.putExtra(key, (String) value);
        } else if (value instanceof Boolean) {
            intent.putExtra(key, (Boolean) value);
        } else if (value instanceof Integer) {
            intent.putExtra(key, (Integer) value);
        }
    }

    /**
     * Returns the system's answer to the bind request, not whether the connection exists; the
     * remote interface arrives later through onServiceConnected and the callback's onConnected.
     */
    public boolean bindService(ConnectionCallback callback) {
        this.callback = callback;
        Intent intent = new Intent();
        intent.setClassName("com.miui.mishare.connectivity", "com.miui.mishare.connectivity.MiShareService");
        this.bound = this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "bind result:" + bound);
        return bound;
    }

    /**
     * Builds a task from the device's fields and posts it with the cancel action via startService,
     * so it does not depend on the binder connection being up.
     */
    public void sendCancelNotification(DiscoveredDevice device) {
        MiShareTask task = new MiShareTask();
        task.device = device.device;
        task.taskId = device.taskId;
        List<Uri> uriList = device.uris;
        task.clipData = ShareFileUtils.buildClipData(uriList);
        Intent intent = new Intent("com.miui.mishare.action.NOTIFICATION_CANCEL_CLICK");
        Bundle bundle = new Bundle();
        bundle.putParcelable("task", task);
        bundle.putString("device_name", device.deviceName);
        intent.putExtras(bundle);
        intent.setClassName("com.miui.mishare.connectivity", "com.miui.mishare.connectivity.MiShareService");
        this.context.startService(intent);
    }

    public boolean isServiceBound() {
        return service != null;
    }

    /**
     * Returns 0 both when not connected and when the remote call throws, so callers cannot tell
     * those cases apart from a service that really reports 0.
     */
    public int getServiceState() {
        if (service == null) {
            return 0;
        } else {
            try {
                return service.getState();
            } catch (RemoteException e) {
                Log.e(TAG, "getServiceState: ", e);
            }
        }
        return 0;
    }

    /**
     * Does nothing unless a callback is saved, so no rebind happens after release. Repeated calls
     * share one RebindTask, whose start count caps how many rebind cycles can begin.
     */
    public void startRebindTask() {
        if (this.callback != null) {
            if (this.rebindTask == null) {
                this.rebindTask = new RebindTask() {
                    // Re-reads the callback on each attempt because release may have cleared it
                    // while retries were still pending.
                    @Override
                    protected void attemptBind() {
                        if (MiShareClient.this.callback != null) {
                            bindService(MiShareClient.this.callback);
                        }
                    }

                    // Counts as bound only once onServiceConnected has stored the interface, not
                    // merely when bindService returned true.
                    @Override
                    protected boolean isBound() {
                        return MiShareClient.this.service != null;
                    }
                };
            }
            this.rebindTask.start();
        }
    }

    /**
     * Catches Throwable, unlike the listener methods which catch only RemoteException, so runtime
     * failures from the remote call are also logged and swallowed here.
     */
    public void registerOneHopSendCallback(IOneHopSendCallback callback) {
        try {
            if (service != null) {
                Log.i(TAG, "call registerOneHopSendCallback!");
                service.registerOneHopSendCallback(callback);
            } else {
                Log.d(TAG, "registerOneHopSendCallback service not bound");
            }
        } catch (Throwable e) {
            Log.e(TAG, "registerOneHopSendCallback: ", e);
        }
    }

    public void registerStateListener(IMiShareStateListener listener) {
        // The null check comes before the service check, so a null listener throws even when the
        // service is not connected.
        if (listener == null) {
            throw new NullPointerException("null listener");
        }
        try {
            if (service != null) {
                Log.i(TAG, "call registerStateListener!");
                service.registerStateListener(listener);
            } else {
                Log.d(TAG, "registerStateListener service not bound");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "registerStateListener: ", e);
        }
    }

    public void registerTaskStateListener(IMiShareTaskStateListener listener) {
        try {
            if (service != null) {
                Log.i(TAG, "call registerTaskStateListener!");
                service.registerTaskStateListener(listener);
            } else {
                Log.d(TAG, "registerTaskStateListener service not bound");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "registerTaskStateListener: ", e);
        }
    }

    /**
     * A null task throws, but a missing connection only logs and returns. The task's clip data is
     * read directly below, so it has to be set before calling.
     */
    public void sendTask(MiShareTask task, boolean useOneHop) {
        if (task == null) {
            throw new NullPointerException("null task");
        }
        try {
            checkServiceBound();
        } catch (Exception e) {
            Log.e(TAG, "sendData: ", e);
            return;
        }
        ArrayList<Uri> uriList = new ArrayList<>();
        for (int i = 0; i < task.clipData.getItemCount(); i++) {
            if (task.clipData.getItemAt(i) != null) {
                Uri uri = task.clipData.getItemAt(i).getUri();
                if (uri != null && !TextUtils.isEmpty(uri.getScheme()) && uri.getScheme().startsWith("content")) {
                    uriList.add(uri);
                }
            }
        }

        Intent serviceIntent = new Intent("com.miui.mishare.action.SEND_TASK");
        serviceIntent.setClassName("com.miui.mishare.connectivity", "com.miui.mishare.connectivity.MiShareService");
        serviceIntent.putExtra("sdk_version", "3.0.2");
        serviceIntent.putExtra("using_one_hop", useOneHop);
        serviceIntent.putExtra("task", task);
        ClipData clipData = task.clipData;
        // Only the last clip item's intent is inspected for extras; extras carried by earlier
        // items are ignored.
        if (clipData.getItemCount() > 0) {
            ClipData.Item lastItem = clipData.getItemAt(clipData.getItemCount() - 1);
            Intent intent = lastItem.getIntent();
            Bundle extras = null;
            if (intent != null) {
                extras = intent.getExtras();
            }
            if (extras != null) {
                // The source package name is lifted onto the service intent itself and left out of
                // the extras copied below.
                String sourcePackageName = extras.getString("sourcePackageName");
                if (!TextUtils.isEmpty(sourcePackageName)) {
                    serviceIntent.putExtra("sourcePackageName", sourcePackageName);
                }
                // Extras are copied one by one through putExtraValue, so only String, Boolean and
                // Integer values survive in this returned intent.
                Intent returnedIntent = new Intent();
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    if (!"sourcePackageName".equals(key)) {
                        Object value = extras.get(key);
                        this.putExtraValue(returnedIntent, key, value);
                    }
                }
                // Content URIs are attached as clip data with a read grant so the receiving side
                // can open them; when none qualify, the returned intent carries extras only.
                if (uriList.size() > 0) {
                    returnedIntent.setClipData(buildClipData(uriList));
                    returnedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // This nested intent is added only when the last item has an intent with extras;
                // otherwise the service intent carries just the version string, the one-hop flag
                // and the task.
                serviceIntent.putExtra("android.intent.extra.INTENT", returnedIntent);
            }
        }

        this.context.startService(serviceIntent);
    }

    /**
     * Returns true only when a connection exists and the remote call did not throw.
     */
    public boolean startDiscover(IMiShareDiscoverCallback callback, Intent params) {
        boolean discovered = false;
        try {
            if (service != null) {
                Log.i(TAG, "call discoverWithIntent!");
                service.discoverWithIntent(callback, params);
                discovered = true;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "startDiscover: ", e);
        }
        return discovered;
    }

    public void stopDiscover(IMiShareDiscoverCallback callback) {
        try {
            if (service != null) {
                Log.i(TAG, "call stopDiscover!");
                service.stopDiscover(callback);
            } else {
                Log.d(TAG, "stopDiscover service not bound");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "startDiscover: ", e);
        }
    }

    /**
     * Resetting the rebind task first cancels pending retries and restores its start limit. The
     * unbind block runs only when a bind was accepted, so the callback is kept if bindService had
     * failed.
     */
    public void release() {
        if (this.rebindTask != null) {
            this.rebindTask.reset();
        }
        if (this.bound) {
            this.callback = null;
            this.context.unbindService(serviceConnection);
            this.service = null;
            bound = false;
        }
    }

    public void unregisterOneHopSendCallback(IOneHopSendCallback callback) {
        try {
            if (service != null) {
                Log.i(TAG, "call unregisterOneHopSendCallback!");
                service.unregisterOneHopSendCallback(callback);
            } else {
                Log.d(TAG, "unregisterOneHopSendCallback service not bound");
            }
        } catch (Throwable e) {
            Log.e(TAG, "unregisterOneHopSendCallback: ", e);
        }
    }

    public void unregisterStateListener(IMiShareStateListener listener) {
        if (listener == null) {
            throw new NullPointerException("null listener");
        }
        try {
            if (service != null) {
                Log.i(TAG, "call unregisterStateListener!");
                service.unregisterStateListener(listener);
            } else {
                Log.d(TAG, "unregisterStateListener service not bound");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "unregisterStateListener: ", e);
        }
    }

    public void unregisterTaskStateListener(IMiShareTaskStateListener listener) {
        try {
            if (service != null) {
                Log.i(TAG, "call unregisterTaskStateListener!");
                service.unregisterTaskStateListener(listener);
            } else {
                Log.d(TAG, "registerTaskStateListener service not bound");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "unregisterTaskStateListener: ", e);
        }
    }

    /**
     * onConnected runs after the remote interface is stored, and onDisconnected runs before it is
     * cleared and before a rebind starts.
     */
    public interface ConnectionCallback {
        public void onConnected();

        public void onDisconnected();
    }
}
