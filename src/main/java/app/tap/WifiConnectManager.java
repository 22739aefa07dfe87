/*
 * Adds a Wi-Fi network from an SSID, password and security code, asks WifiManager to join it
 * through a reflectively called connect method, and reports the outcome to a ConnectListener.
 * connect builds the configuration, stores the id that addNetwork returns, registers a receiver
 * for network state broadcasts and posts a 20-second timeout to a main-looper handler. The
 * receiver forwards the connected network's id to the handler, which reports success only when
 * that id matches the stored one. The reflective listener's onFailure or the timeout reports
 * failure instead, and every outcome unregisters the receiver.
 */
package app.tap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.util2.MiShareLogger;
import app.util2.ReflectUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class WifiConnectManager {

    private static final String TAG = "WifiConnectManager";

    /**
     * Handler message codes; MSG_CONNECTED carries the connected network's id in arg1.
     */
    private static final int MSG_CONNECT_TIMEOUT = 101;
    private static final int MSG_CONNECTED = 102;
    /**
     * Static, so after the first lookup it is shared by every instance.
     */
    private static Method connectMethod;

    public static interface ConnectListener {
        void onSuccess();
        void onFailure(int reason);
    }

    /**
     * Messages run on the main thread whichever thread posts them, including the proxy listener's
     * callback thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT_TIMEOUT:
                    // The timeout removes the added network and unregisters the receiver before
                    // reporting failure with reason 5.
                    cancelConnect();
                    notifyFailure(5);
                    break;
                case MSG_CONNECTED:
                    // Connections to any other network are ignored and leave the timeout running.
                    if (msg.arg1 == networkId) {
                        handler.removeMessages(MSG_CONNECT_TIMEOUT);
                        notifySuccess();
                    }
                    break;
            }
        }
    };
    /**
     * Holds the id from addNetwork, which is -1 when adding fails; it stays 0 until connect runs.
     */
    private int networkId;
    private ConnectListener connectListener;
    private final Context context;
    private final WifiManager wifiManager;
    private WifiStateReceiver stateReceiver;

    public WifiConnectManager(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public void cancelConnect() {
        MiShareLogger.debug(TAG, "cancelConnect");
        handler.removeMessages(MSG_CONNECT_TIMEOUT);
        // -1 means addNetwork failed, so there is no network to remove.
        if (networkId != -1) {
            wifiManager.removeNetwork(networkId);
            wifiManager.disableNetwork(networkId);
            wifiManager.saveConfiguration();
        }
        if (stateReceiver != null) {
            stateReceiver.unregister();
        }
    }

    /**
     * Builds the configuration by security code: 0 sets key-management bit 0, 1 sets bit 1 with
     * its cipher bits, and 2 to 5 set bit 8 and request PMF. Any other code leaves only SSID and
     * BSSID set.
     */
    private WifiConfiguration buildConfiguration(String ssid, String pwd, byte security, String bssid, boolean isHiddenSSID) {
        WifiConfiguration configuration = new WifiConfiguration();
        // The quotes make the platform read the SSID as a plain string rather than hex; the
        // password is quoted the same way.
        configuration.SSID = "\"" + ssid + "\"";
        if (bssid != null) {
            configuration.BSSID = bssid;
        }
        try {
            if (security == 0) {
                // The open branch sets neither the password nor hiddenSSID, so pwd and
                // isHiddenSSID are ignored for code 0.
                configuration.allowedKeyManagement.set(0);
                configuration.wepTxKeyIndex = 0;
            } else if (security == 1) {
                configuration.preSharedKey = "\"" + pwd + "\"";
                configuration.hiddenSSID = isHiddenSSID;
                configuration.allowedAuthAlgorithms.set(0);
                configuration.allowedGroupCiphers.set(2);
                configuration.allowedKeyManagement.set(1);
                configuration.allowedPairwiseCiphers.set(1);
                configuration.allowedGroupCiphers.set(3);
                configuration.allowedPairwiseCiphers.set(2);
                configuration.status = 2;
            } else if (security == 3 || security == 4 || security == 2 || security == 5) {
                // SAE key management; protected management frames are enabled reflectively
                configuration.preSharedKey = "\"" + pwd + "\"";
                configuration.hiddenSSID = isHiddenSSID;
                configuration.allowedAuthAlgorithms.set(0);
                configuration.allowedKeyManagement.set(8);
                configuration.allowedGroupCiphers.set(2);
                configuration.allowedPairwiseCiphers.set(1);
                configuration.allowedGroupCiphers.set(3);
                configuration.allowedPairwiseCiphers.set(2);
                configuration.status = 2;

                try {
                    // If the field is missing or inaccessible the error is logged and the
                    // configuration is still returned without it.
                    ReflectUtils.setField(configuration, "requirePmf",
                            true);
                } catch (NoSuchFieldException e) {
                    MiShareLogger.errorWithThrowable(TAG, "setFieldValueByFieldName error NoSuchFieldException ", e);
                } catch (IllegalAccessException e) {
                    MiShareLogger.errorWithThrowable(TAG, "setFieldValueByFieldName error IllegalAccessException ", e);
                }

                try {
                    // The field is read back only for logging; failure here changes nothing.
                    Boolean requirePMF = (Boolean) ReflectUtils
                            .getField(configuration, "requirePmf");
                    MiShareLogger
                            .info(TAG, "reflect  requirePMF value  " + requirePMF.booleanValue());
                } catch (NoSuchFieldException e) {
                    MiShareLogger.errorWithThrowable(TAG, "getObjectField error NoSuchFieldException ", e);
                } catch (IllegalAccessException e) {
                    MiShareLogger.errorWithThrowable(TAG, "getObjectField error IllegalAccessException ", e);
                }
            }
        } catch (Exception e) {
            // Any other setup error is logged, and the partly filled configuration is still
            // returned.
            MiShareLogger.errorWithThrowable(TAG, "toWifiConfiguration ", e);
        }
        // Only Android 13 and later get the randomization setting 0; earlier versions keep the
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            configuration.setMacRandomizationSetting(0);
        }
        return configuration;
    }

    public void connect(String ssid, String pwd, byte security, String bssid, boolean isHiddenSSID, ConnectListener listener) {
        this.connectListener = listener;
        WifiConfiguration configuration = buildConfiguration(ssid, pwd, security, bssid, isHiddenSSID);
        // Even when this returns -1, connect goes on and tries to join with the configuration.
        networkId = wifiManager.addNetwork(configuration);
        MiShareLogger.debug(TAG, "connect Ap networkId: " + networkId);
        wifiManager.saveConfiguration();
        try {
            // WifiManager.connect(WifiConfiguration, ActionListener) is not public API, so it is called reflectively
            Class<?> actionListenerClass = Class.forName("android.net.wifi.WifiManager$ActionListener");
            // Success is decided by the connected broadcast, so the proxy's onSuccess only logs,
            // while onFailure cancels the timeout and passes the platform's reason on.
            Object actionListener = Proxy.newProxyInstance(actionListenerClass.getClassLoader(), new Class[]{actionListenerClass}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    String methodName = method.getName();
                    if ("onSuccess".equals(methodName)) {
                        MiShareLogger.debug(TAG, "Wi-Fi operation succeeded!");
                    } else if ("onFailure".equals(methodName)) {
                        int reason = (int) args[0];
                        handler.removeMessages(MSG_CONNECT_TIMEOUT);
                        notifyFailure(reason);
                        MiShareLogger.error(TAG, "Wi-Fi operation failed: " + reason);
                    }
                    return null;
                }
            });
            // Registered before the connect call so that a quick connected broadcast is not
            // missed.
            stateReceiver = new WifiStateReceiver();
            stateReceiver.register();
            if (connectMethod == null) {
                connectMethod = WifiManager.class.getMethod("connect", WifiConfiguration.class, actionListenerClass);
            }
            connectMethod.invoke(wifiManager, configuration, actionListener);
            // The 20000 ms timeout is posted only when the connect call returns without throwing.
            handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 20000L);
        } catch (Exception e) {
            // Any reflection or invocation error reports failure with reason 0; the added network
            // is not removed, and no timeout is pending.
            MiShareLogger.errorWithThrowable(TAG, "connect ", e);
            notifyFailure(0);
        }
    }

    /**
     * Both notify methods unregister the receiver after calling the listener, so later broadcasts
     * stop posting MSG_CONNECTED.
     */
    private void notifyFailure(int reason) {
        if (connectListener != null) {
            connectListener.onFailure(reason);
        }
        if (stateReceiver != null) {
            stateReceiver.unregister();
        }
    }

    private void notifySuccess() {
        if (connectListener != null) {
            connectListener.onSuccess();
        }
        if (stateReceiver != null) {
            stateReceiver.unregister();
        }
    }

    /**
     * Listens for network state changes while a connect is pending and posts the id of the network
     * now connected.
     */
    class WifiStateReceiver extends BroadcastReceiver {
        private boolean registered = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra(android.net.wifi.WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo == null) {
                // Broadcasts without network info are ignored.
                return;
            }
            if (networkInfo.isConnected()) {
                // The id comes from the current connection info rather than from the broadcast,
                // and the handler compares it with networkId.
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String ssid = wifiInfo.getSSID();
                int networkId = wifiInfo.getNetworkId();
                Message msg = Message.obtain();
                msg.what = MSG_CONNECTED;
                msg.arg1 = networkId;
                handler.sendMessage(msg);
                MiShareLogger.debug(TAG, "connect ssid: " + ssid + " networkId: " + networkId);
            } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                // A disconnect is only logged; it does not fail the attempt, which then ends by
                // success or timeout.
                MiShareLogger.debug(TAG, "WiFi disconnected");
            }
        }

        public void register() {
            // The flag makes repeated register and unregister calls harmless, since unregistering
            // a receiver that is not registered throws IllegalArgumentException.
            if (!registered) {
                registered = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
                context.registerReceiver(this, filter);
            }
        }

        public void unregister() {
            if (registered) {
                registered = false;
                context.unregisterReceiver(this);
            }
        }
    }
}
