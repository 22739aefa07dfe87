/*
 * Wraps the androidx in-process LocalBroadcastManager in a lazily created singleton with one
 * method per connectivity event, each building an Intent with a fixed action string and its extras
 * and sending it. Receivers must register for these exact action strings and read the same extra
 * keys, such as "di", "ti" and "ddi". Most paired outcomes are sent as two actions chosen by a
 * success flag, not as a flag extra. Sending returns at once; the androidx class delivers to
 * registered receivers later on the main thread.
 */
package com.miui.mishare.connectivity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.Mission;
import com.miui.mishare.connectivity.pc.model.WifiApTaskInfo;

import app.util2.MiShareLogger;

public class LocalBroadcastManager {

	private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcaster;

	private LocalBroadcastManager(Context context) {
		// Uses the application context so the shared instance does not hold a shorter-lived
		// component.
		broadcaster = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context.getApplicationContext());
	}

	/**
	 * Built on first call through InstanceHolder from MiShareApplication.getInstance(), which must
	 * already return a non-null context or construction fails.
	 */
	public static LocalBroadcastManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private void sendBroadcast(Intent intent) {
		broadcaster.sendBroadcast(intent);
	}

	public void broadcastWifiP2pRemoveGroupSuccess() {
		sendBroadcast(new Intent("ConnectivityService.WIFI_P2P_REMOVE_GROUP_SUCCESS"));
	}

	public void broadcastBleWriteP2pInfoResult(String di, boolean success) {
		// Only the failure case is logged.
		if (!success)
			MiShareLogger.debug("LocalBroadcastManager", "broadcastWriteP2pInfoStatusFailure(" + di + ")");
		// success true sends BLE_WRITE_P2P_INFO_SUCCESS, false sends BLE_WRITE_P2P_INFO_FAILURE;
		// both carry "di".
		sendBroadcast(new Intent((success ? "ConnectivityService.BLE_WRITE_P2P_INFO_SUCCESS" : "ConnectivityService.BLE_WRITE_P2P_INFO_FAILURE")).putExtra("di", di));
	}

	public void broadcastBleConnectResult(String di, boolean success) {
		sendBroadcast(new Intent((success ? "ConnectivityService.BLE_CONNECT_SUCCESS" : "ConnectivityService.BLE_CONNECT_FAILURE")).putExtra("di", di));
	}

	public void broadcastBleConnecting(String di) {
		sendBroadcast(new Intent("ConnectivityService.BLE_CONNECTING").putExtra("di", di));
	}

	public void broadcastBleConnectionLost(String di) {
		sendBroadcast(new Intent("ConnectivityService.BLE_CONNECTION_LOST").putExtra("di", di));
	}

	public void broadcastBleDeviceFound(DiscoverDeviceInfo ddi) {
		sendBroadcast(new Intent("ConnectivityService.BLE_DEVICE_FOUND").putExtra("ddi", ddi));
	}

	public void broadcastBleReadDeviceRequest() {
		sendBroadcast(new Intent("ConnectivityService.BLE_READ_DEVICE_REQUEST"));
	}

	public void broadcastBleReadDeviceStatusFailure(String di) {
		MiShareLogger.error("LocalBroadcastManager", "broadcastBleReadDeviceStatusFailure(" + di + ")");
		sendBroadcast(new Intent("ConnectivityService.BLE_READ_DEVICE_STATUS_FAILURE").putExtra("di", di));
	}

	public void broadcastBleReadDeviceStatusSuccess(String di, DeviceStatus status) {
		sendBroadcast(new Intent("ConnectivityService.BLE_READ_DEVICE_STATUS_SUCCESS").putExtra("di", di).putExtra("ds", status));
	}

	public void broadcastWifiP2pCreateGroupFailure() {
		sendBroadcast(new Intent("ConnectivityService.WIFI_P2P_CREATE_GROUP_FAILURE"));
	}

	public void broadcastWifiP2pCreateGroupSuccess() {
		sendBroadcast(new Intent("ConnectivityService.WIFI_P2P_CREATE_GROUP_SUCCESS"));
	}

	public void broadcastFileCancelled(String di, String ti, int reason) {
		// reason is carried as an int under "r".
		sendBroadcast(new Intent("ConnectivityService.FILE_CANCELLED").putExtra("di", di).putExtra("ti", ti).putExtra("r", reason));
	}

	public void broadcastFileReceived(String di, String nickname, Mission m) {
		sendBroadcast(new Intent("ConnectivityService.FILE_RECEIVED").putExtra("di", di).putExtra("nickname", nickname).putExtra("m", m));
	}

	public void broadcastNfcShareStateChanged() {
		MiShareLogger.debug("LocalBroadcastManager", "broadcastNfcShareStateChanged");
		sendBroadcast(new Intent("ConnectivityService.NFC_SHARE_STATE_CHANGED"));
	}

	/**
	 * data must be non-null; Bundle.getInt yields 0 for any of "sih", "n", "c" or "r" that is
	 * missing, so receivers cannot tell absent from zero.
	 */
	public void broadcastPcBleReceiverResponse(String di, String ti, boolean agree, Bundle data) {
		Intent intent = new Intent("ConnectivityService.ACTION_PC_BLE_RECEIVER_RESPONSE");
		intent.putExtra("ti", ti);
		intent.putExtra("di", di);
		intent.putExtra("pc_agree", agree);
		intent.putExtra("sih", data.getInt("sih"));
		intent.putExtra("n", data.getInt("n"));
		intent.putExtra("c", data.getInt("c"));
		intent.putExtra("r", data.getInt("r"));
		sendBroadcast(intent);
	}

	public void broadcastPcBleSenderCancelMission(String di, String ti) {
		Intent intent = new Intent("ConnectivityService.ACTION_PC_BLE_SENDER_CANCEL_MISSION");
		intent.putExtra("ti", ti);
		intent.putExtra("di", di);
		sendBroadcast(intent);
	}

	/**
	 * Here "ds" is an int, unlike the DeviceStatus object sent under the same key by
	 * broadcastBleReadDeviceStatusSuccess, so receivers must read it according to the action.
	 */
	public void broadcastPcBleUpdateDevice(int ds, DiscoverDeviceInfo ddi) {
		Intent intent = new Intent("ConnectivityService.ACTION_PC_BLE_UPDATE_DEVICE");
		intent.putExtra("ds", ds);
		intent.putExtra("ddi", ddi);
		sendBroadcast(intent);
	}

	public void broadcastBleReceiveP2pInfo(String di, P2pInfo pi) {
		sendBroadcast(new Intent("ConnectivityService.BLE_RECEIVE_P2P_INFO").putExtra("di", di).putExtra("pi", pi));
	}

	public void broadcastPcBleReceiveSenderMission(WifiApTaskInfo taskInfo) {
		sendBroadcast(new Intent("ConnectivityService.ACTION_PC_BLE_RECEIVE_SENDER_MISSION").putExtra("pc_task_info", taskInfo));
	}

	public void broadcastWsConnectResult(String di, boolean success) {
		sendBroadcast(new Intent((success ? "ConnectivityService.WS_CONNECT_SUCCESS" : "ConnectivityService.WS_CONNECT_FAILURE")).putExtra("di", di));
	}

	public void broadcastWsConnectionLost(String di) {
		sendBroadcast(new Intent("ConnectivityService.WS_CONNECTION_LOST").putExtra("di", di));
	}

	public void broadcastWsReceiveConnection(String di) {
		sendBroadcast(new Intent("ConnectivityService.WS_RECEIVE_CONNECTION").putExtra("di", di));
	}

	public void broadcastWsStartServerResult(boolean success) {
		// Carries no extras, only the action chosen by success.
		sendBroadcast(new Intent((success ? "ConnectivityService.WS_START_SERVER_SUCCESS" : "ConnectivityService.WS_START_SERVER_FAILURE")));
	}

	public void broadcastWifiP2pConnectFailure2(String p) {
		MiShareLogger.error("LocalBroadcastManager", "broadcastWifiP2pConnectFailure()");
		Intent intent = new Intent("ConnectivityService.WIFI_P2P_CONNECT_FAILURE");
		// The address string goes under "p2p_ad".
		intent.putExtra("p2p_ad", p);
		sendBroadcast(intent);
	}

	public void broadcastWifiP2pConnectSuccess(WifiP2pDevice wpd) {
		sendBroadcast(new Intent("ConnectivityService.WIFI_P2P_CONNECT_SUCCESS").putExtra("wpd", wpd));
	}

	/**
	 * Shares its action with broadcastWifiP2pConnectionLostDevice, which carries "di" instead of
	 * "wpd", so a receiver must check which extra is present.
	 */
	public void broadcastWifiP2pConnectionLost(WifiP2pDevice wpd) {
		sendBroadcast(new Intent("ConnectivityService.WIFI_P2P_CONNECTION_LOST").putExtra("wpd", wpd));
	}

	public void broadcastWifiP2pConnectionLostDevice(String di) {
		sendBroadcast(new Intent("ConnectivityService.WIFI_P2P_CONNECTION_LOST").putExtra("di", di));
	}

	public void broadcastWifiP2pMyDeviceChanged(WifiP2pDevice wpd) {
		sendBroadcast(new Intent("ConnectivityService.WIFI_P2P_MY_DEVICE_CHANGED").putExtra("wpd", wpd));
	}

	/**
	 * The JVM initializes INSTANCE once, on first access to this holder, and class initialization
	 * is thread-safe.
	 */
	private abstract static class InstanceHolder {

		private static LocalBroadcastManager INSTANCE = new LocalBroadcastManager(MiShareApplication.getInstance());

	}

}
