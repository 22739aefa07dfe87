/*
 * Exposes a call-based action endpoint. call accepts only the "execute_action" method and passes
 * its extras to doAction. The extras carry an action URN under "type", an optional JSON string
 * under "in" and an optional request id. doAction writes a result code under "target_code",
 * usually a JSON object holding a "status" under "target_out", and echoes the request id. Switch
 * actions compare the request with the current state; a real change is forwarded to MiShareService
 * by binding it on the main thread, broadcasting the status and unbinding after ten idle seconds.
 * Open actions start an activity in a new task unless it is already on top, and query actions
 * report the current mode or NFC readiness.
 */
package com.miui.mishare.action;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.mishare.activity.MiShareNearShareActivity;
import com.miui.mishare.activity.MiShareSettingsActivity;
import com.miui.mishare.activity.MiShareSupportDevicesActivity;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.connectivity.SettingsUtils;

import app.lyra.OneHopShareManager;
import app.nfc.ShareCapabilities;
import app.nfc.SingletonMapBuilder;
import app.nfc.SingletonMapCompat;
import app.nfc.SingletonMapCreator;
import app.nfc.SingletonMapFactory;
import app.nfc.SingletonMapHelper;
import app.task.SwitchStateHelper;
import app.util2.AppUtils;
import app.util2.MiShareLogger;

import java.util.Map;

import mishare.transfer2.PermissionHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionProvider extends ContentProvider {
  private static final String TAG = "ActionProvider";
  private static final String METHOD_EXECUTE_ACTION = "execute_action";
  private static final String IN_NAME = "in";
  private static final String ACTION_REQUEST_ID = "action_request_id";
  private static final String ACTION_TYPE = "type";
  /**
   * Each action URN is matched exactly as a switch case in doAction; any other type falls through
   * to the default branch.
   */
  private static final String ACTION_SWITCH_OLD_STATE =
      "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.mishare.connectivity/share/switch_old]:0:1.0";
  private static final String ACTION_SWITCH_STATE =
      "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.mishare.connectivity/share/switch]:0:1.0";
  private static final String ACTION_OPEN_SETTINGS =
      "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.mishare.connectivity/share/open_settings]:0:1.0";
  private static final String ACTION_QUERY_SWITCH =
      "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.mishare.connectivity/share/query]:0:1.0";
  private static final String ACTION_OPEN_SUPPORT_DEVICES =
      "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.mishare.connectivity/share/open_support_devices]:0:1.0";
  private static final String ACTION_TAP_SHARE_SWITCH_STATE =
      "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.mishare.connectivity/tapshare/switch]:0:1.0";
  private static final String ACTION_TAP_SHARE_QUERY_SWITCH =
      "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.mishare.connectivity/tapshare/query]:0:1.0";
  private static final String ACTION_TAP_SHARE_OPEN_SETTINGS =
      "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.mishare.connectivity/tapshare/open_settings]:0:1.0";
  private static final String ACTION_EXTRA_KEY_STATUS = "status";
  private static final String TARGET_CODE = "target_code";
  private static final String TARGET_OUT = "target_out";
  private static final String TARGET_RESPONSE_ID = "target_response_id";
  /**
   * These codes appear either as target_code or as the "status" inside target_out; switchStatus
   * and switchTapShareStatus also use the literals -103 and -105.
   */
  private static final int RESULT_SUCCESS = 0;
  private static final int RESULT_EXCEPTION = -1;
  private static final int RESULT_INVALID_INPUT = -2;
  private static final int RESULT_STATE_SAME = -10;
  private static final int RESULT_NOT_SUPPORT = -11;
  /**
   * Idle time after the last broadcast before the service is unbound; each new status restarts
   * this window.
   */
  private static final long UNBIND_DELAY_MS = 10000L;
  private Context context;
  private Handler handler;
  /**
   * Becomes true only in onServiceConnected and is cleared on disconnect or unbind.
   */
  private boolean connected = false;
  // Status to deliver once the service is bound; -1 when nothing is pending.
  private int pendingStatus;

  /**
   * Maps {"enable":true} to 2 when includeTwo is set and to 1 otherwise, and {"enable":false} to
   * 0. Malformed JSON or a missing "enable" returns -1, which every caller treats as invalid
   * input.
   */
  private int parseEnableStatus(String input, boolean includeTwo) {
    try {
      JSONObject jsonObject = new JSONObject(input);
      if (jsonObject.getBoolean("enable")) {
        return includeTwo ? 2 : 1;
      }
      return 0;
    } catch (JSONException e) {
      MiShareLogger.error(TAG, "Error occurred while parsing input: " + e.getMessage());
      return -1;
    }
  }

  /**
   * Returns the integer "status" as given, without a range check. Parse failures return -1, which
   * switchStatus rejects as out of range.
   */
  private int parseStatus(String input) {
    try {
      JSONObject jsonObject = new JSONObject(input);
      return jsonObject.getInt(ACTION_EXTRA_KEY_STATUS);
    } catch (JSONException e) {
      MiShareLogger.error(TAG, "Error occurred while parsing input: " + e.getMessage());
      return -1;
    }
  }

  /**
   * Copies every map entry into a JSON object and adds "support_list" only when an array is given.
   * For example, status 0 with supportList {1,2} gives an object with status 0 and support_list
   * [1,2]. If a put fails, the error is logged and whatever was built so far is returned.
   */
  private String buildResultJson(Map<String, ?> map, int[] supportList) {
    JSONObject jsonObject = new JSONObject();
    try {
      for (Map.Entry<String, ?> entry : map.entrySet()) {
        jsonObject.put(entry.getKey(), entry.getValue());
      }
      if (supportList != null) {
        JSONArray supportListArray = new JSONArray();
        for (int value : supportList) {
          supportListArray.put(value);
        }
        jsonObject.put("support_list", supportListArray);
      }
    } catch (JSONException e) {
      MiShareLogger.error(TAG, "Error occurred while setting default values: " + e.getMessage());
    }
    return jsonObject.toString();
  }

  private void jumpToActivity(Class<?> c, Bundle outputBundle) {
    int actionResultCode;
    // The near-share screen is refused with -11 when one-hop sharing is unsupported, and nothing
    // is started.
    if (c == MiShareNearShareActivity.class && !OneHopShareManager.isOneHopSupported()) {
      actionResultCode = RESULT_NOT_SUPPORT;
      MiShareLogger.info(TAG, "not support: " + c.getName());
    } else if (AppUtils.isTopActivity(this.context, c)) {
      actionResultCode = RESULT_STATE_SAME;
      MiShareLogger.info(TAG, "current Activity is: " + c.getName());
    } else {
      Intent intent = new Intent(context, c);
      // The provider's context is not an Activity, so starting an activity from it needs
      // FLAG_ACTIVITY_NEW_TASK.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        context.startActivity(intent);
        MiShareLogger.info(TAG, "jumpToActivity: " + c.getName());
        actionResultCode = RESULT_SUCCESS;
      } catch (ActivityNotFoundException e) {
        MiShareLogger.errorWithThrowable(TAG, "jumpToActivity: " + c.getName() + " error", e);
        actionResultCode = RESULT_EXCEPTION;
      }
    }
    outputBundle.putString(
        TARGET_OUT,
        buildResultJson(SingletonMapFactory.singletonMap(ACTION_EXTRA_KEY_STATUS, actionResultCode), null));
  }

  /**
   * Opens the near-share screen with an extra that asks it to show its NFC dialog;
   * switchTapShareStatus calls it when NFC is off.
   */
  private void launchNfcDialog() {
    Intent intent = new Intent(context, MiShareNearShareActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("extra_show_nfc_dialog", true);
    context.startActivity(intent);
  }

  private void sendStatusToService(final int status) {
    // connected and pendingStatus are only touched on the main thread.
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            sendStatusOnMainThread(status);
          }
        });
  }

  private void sendStatusOnMainThread(int status) {
    // When bound, the status is broadcast at once and the unbind timer is reset to a fresh 10 s.
    // When not bound, the status is stored and a bind is requested, and onServiceConnected
    // delivers it later. A second status that arrives before the connection overwrites the first.
    if (connected) {
      handler.removeCallbacks(unbindRunnable);
      SwitchStateHelper.broadcastSwitchState(status);
      handler.postDelayed(unbindRunnable, UNBIND_DELAY_MS);
      pendingStatus = -1;
    } else {
      pendingStatus = status;
      Intent intent = new Intent(context, MiShareService.class);
      context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
  }

  private final ServiceConnection connection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          MiShareLogger.info(TAG, "onServiceConnected");
          connected = true;
          // Only 0 to 2 are valid statuses, so the -1 "nothing pending" marker skips the
          // broadcast; the unbind timer is still armed.
          if (pendingStatus >= 0 && pendingStatus <= 2) {
            SwitchStateHelper.broadcastSwitchState(pendingStatus);
          }
          handler.postDelayed(unbindRunnable, UNBIND_DELAY_MS);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          MiShareLogger.info(TAG, "onServiceDisconnected");
          // A disconnect drops the pending unbind and any stored status, so the next
          // sendStatusOnMainThread binds again.
          handler.removeCallbacks(unbindRunnable);
          connected = false;
          pendingStatus = -1;
        }
      };

  private final Runnable unbindRunnable =
      new Runnable() {
        @Override
        public void run() {
          // unbindService can throw, for example if the connection is no longer registered; the
          // error is logged and the state is still reset below.
          try {
            if (connected) {
              context.unbindService(connection);
              connected = false;
              MiShareLogger.info(TAG, "unbindService: mMiShareServiceConnected=false");
            }
          } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "unbindService error", e);
          }
          pendingStatus = -1;
        }
      };

  /**
   * An out-of-range status returns -2 straight away and writes no target_out. Every other path
   * writes a status into target_out and returns 0. For example, newStatus 2 with a current mode of
   * 1 and CTA not agreed reports status -103, yet the forwarding call further down still sends 2
   * to the service.
   */
  private int switchStatus(int newStatus, Bundle outputBundle) {
    MiShareLogger.info(TAG, "switchStatus: newStatus=" + newStatus);
    int actionResultCode;
    if (newStatus < 0 || newStatus > 2) {
      MiShareLogger.error(TAG, "invalid input");
      return -2;
    }
    int oldStatus = ShareCapabilities.getChannelMode(this.context);
    if (newStatus == oldStatus) {
      MiShareLogger.error(TAG, "newStatus is same");
      actionResultCode = -10;
    } else {
      boolean isCtaSigned = SettingsUtils.isCtaAgreed(this.context);
      // Switching to 0 is allowed without CTA agreement; only nonzero modes check it.
      if (newStatus != 0 && !isCtaSigned) {
        MiShareLogger.error(TAG, "CTA not granted");
        actionResultCode = -103;
      } else {
        actionResultCode = 0;
      }
      sendStatusToService(newStatus);
    }
    outputBundle.putString(
        TARGET_OUT,
        buildResultJson(SingletonMapBuilder.singletonMap(ACTION_EXTRA_KEY_STATUS, actionResultCode), null));
    return 0;
  }

  /**
   * A request that matches the current NFC readiness reports -10. Turning off needs no checks.
   * Turning on needs CTA agreement, and without it 1 is sent to the service and -103 is reported.
   * With CTA agreed but NFC missing or disabled, -105 is reported and the NFC dialog opens. Only
   * when all checks pass is near share enabled.
   */
  private void switchTapShareStatus(boolean newStatus, Bundle outputBundle) {
    MiShareLogger.info(TAG, "switchTapShareStatus: newStatus=" + newStatus);
    int actionResultCode;
    if (OneHopShareManager.isOneHopSupported()) {
      boolean oldStatus = ShareCapabilities.isNfcReady(this.context);
      if (newStatus == oldStatus) {
        MiShareLogger.error(TAG, "newStatus is same");
        actionResultCode = -10;
      } else if (newStatus) {
        boolean isCtaSigned = SettingsUtils.isCtaAgreed(this.context);
        if (!isCtaSigned) {
          MiShareLogger.error(TAG, "CTA not granted");
          sendStatusToService(1);
          actionResultCode = -103;
        } else {
          NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
          if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            MiShareLogger.error(TAG, "NFC not enabled");
            actionResultCode = -105;
            launchNfcDialog();
          } else {
            actionResultCode = 0;
            SettingsUtils.setNearShareEnabled(context, true);
          }
        }
      } else {
        actionResultCode = 0;
        SettingsUtils.setNearShareEnabled(this.context, false);
      }
    } else {
      MiShareLogger.error(TAG, "oneHop not support");
      actionResultCode = -11;
    }
    outputBundle.putString(
        TARGET_OUT,
        buildResultJson(SingletonMapCreator.singletonMap(ACTION_EXTRA_KEY_STATUS, actionResultCode), null));
  }

  private Bundle doAction(Bundle inputBundle) {
    MiShareLogger.debug(TAG, "doAction");
    Bundle outputBundle = new Bundle();
    int resultCode;
    // For a null bundle or a missing type, only target_code -2 is returned, with no target_out and
    // no response id.
    if (inputBundle == null) {
      MiShareLogger.error(TAG, "doAction: extras is null");
      outputBundle.putInt(TARGET_CODE, RESULT_INVALID_INPUT);
      return outputBundle;
    }
    String actionType = inputBundle.getString(ACTION_TYPE);
    if (actionType == null) {
      MiShareLogger.error(TAG, "type is null");
      outputBundle.putInt(TARGET_CODE, RESULT_INVALID_INPUT);
      return outputBundle;
    }
    switch (actionType) {
      case ACTION_SWITCH_OLD_STATE:
        MiShareLogger.info(TAG, "doAction: TYPE_SWITCH_OLD_STATUS ");
        // With includeTwo set, {"enable":true} means mode 2. A parse failure of -1 is turned into
        // target_code -2 by switchStatus.
        int inputStatus = parseEnableStatus(inputBundle.getString(IN_NAME), true);
        resultCode = switchStatus(inputStatus, outputBundle);
        break;
      case ACTION_OPEN_SETTINGS:
        MiShareLogger.info(TAG, "doAction: TYPE_OPEN_SETTINGS ");
        jumpToActivity(MiShareSettingsActivity.class, outputBundle);
        resultCode = 0;
        break;
      case ACTION_TAP_SHARE_SWITCH_STATE:
        MiShareLogger.info(TAG, "doAction: TYPE_TAP_SHARE_SWITCH_STATUS");
        inputStatus = parseEnableStatus(inputBundle.getString(IN_NAME), false);
        if (inputStatus < 0) {
          resultCode = RESULT_INVALID_INPUT;
          MiShareLogger.error(TAG, "invalid input");
        } else {
          // includeTwo is false here, so a parsed 1 means enable and 0 means disable.
          switchTapShareStatus(inputStatus == 1, outputBundle);
          resultCode = 0;
        }
        break;
      case ACTION_TAP_SHARE_QUERY_SWITCH:
        MiShareLogger.info(TAG, "doAction: TYPE_TAP_SHARE_QUERY_SWITCH");
        if (OneHopShareManager.isOneHopSupported()) {
          if (ShareCapabilities.isNfcReady(this.context))
            resultCode = 1;
          else
            resultCode = 0;
        } else {
          resultCode = RESULT_NOT_SUPPORT;
          MiShareLogger.error(TAG, "oneHop not support");
        }
        // The query answer (1 = NFC ready, 0 = not ready, -11 = unsupported) goes into the status
        // field, and target_code is set to 0 because the query itself succeeded.
        outputBundle.putString(
            TARGET_OUT, buildResultJson(SingletonMapCompat.singletonMap(ACTION_EXTRA_KEY_STATUS, resultCode), null));
        resultCode = 0;
        break;
      case ACTION_TAP_SHARE_OPEN_SETTINGS:
        MiShareLogger.info(TAG, "doAction: TYPE_TAP_SHARE_OPEN_SETTINGS ");
        jumpToActivity(MiShareNearShareActivity.class, outputBundle);
        resultCode = 0;
        break;
      case ACTION_SWITCH_STATE:
        MiShareLogger.info(TAG, "doAction: TYPE_SWITCH_STATUS ");
        // Unlike the old switch action, the status 0 to 2 is taken directly from the JSON.
        inputStatus = parseStatus(inputBundle.getString(IN_NAME));
        int result = switchStatus(inputStatus, outputBundle);
        resultCode = result;
        break;
      case ACTION_QUERY_SWITCH:
        MiShareLogger.info(TAG, "doAction: TYPE_QUERY_SWITCH");
        int shareStatus = ShareCapabilities.getChannelMode(context);
        // The answer carries the current channel mode as status, plus the list of supported
        // channels.
        int[] supportList = ShareCapabilities.getSupportedChannels();
        String targetOut =
            buildResultJson(SingletonMapHelper.singletonMap(ACTION_EXTRA_KEY_STATUS, shareStatus), supportList);
        MiShareLogger.info(TAG, "targetOut=" + targetOut);
        outputBundle.putString(TARGET_OUT, targetOut);
        resultCode = 0;
        break;
      case ACTION_OPEN_SUPPORT_DEVICES:
        {
          MiShareLogger.info(TAG, "doAction: TYPE_OPEN_SUPPORT_DEVICES ");
          jumpToActivity(MiShareSupportDevicesActivity.class, outputBundle);
          resultCode = 0;
        }
        break;
      default:
        // Unknown types still get target_code 0, but no target_out.
        MiShareLogger.info(TAG, "doAction: Unknown Action");
        resultCode = 0;
        break;
    }
    outputBundle.putInt(TARGET_CODE, resultCode);
    // Copying the caller's request id into the response lets the caller match replies to requests.
    if (inputBundle.containsKey(ACTION_REQUEST_ID)) {
      outputBundle.putString(TARGET_RESPONSE_ID, inputBundle.getString(ACTION_REQUEST_ID));
    }
    return outputBundle;
  }

  @Override
  public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
    MiShareLogger.debug(TAG, "action call enter");
    // context is set in onCreate; until then, and for any method other than execute_action, null
    // is returned.
    if (context == null) {
      MiShareLogger.error(TAG, "Context is null");
      return null;
    }
    MiShareLogger.debug(TAG, "action call method=" + method);
    if (METHOD_EXECUTE_ACTION.equals(method)) {
      return doAction(extras);
    }
    return null;
  }

  @Override
  public boolean onCreate() {
    MiShareLogger.debug(TAG, "onCreate");
    // requireContext throws if the provider has no context. The handler must also be created here,
    // because every status send posts through it.
    context = requireContext();
    handler = new Handler(Looper.getMainLooper());
    return true;
  }

  @Nullable
  @Override
  public Cursor query(
      @NonNull Uri uri,
      @Nullable String[] projection,
      @Nullable String selection,
      @Nullable String[] selectionArgs,
      @Nullable String sortOrder) {
    // Data operations are not supported: query and insert return null, and delete and update
    // report 0 rows.
    return null;
  }

  @Nullable
  @Override
  public String getType(@NonNull Uri uri) {
    return "";
  }

  @Nullable
  @Override
  public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
    return null;
  }

  @Override
  public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(
      @NonNull Uri uri,
      @Nullable ContentValues values,
      @Nullable String selection,
      @Nullable String[] selectionArgs) {
    return 0;
  }
}
