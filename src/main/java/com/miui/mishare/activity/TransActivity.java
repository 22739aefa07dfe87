/*
 * Takes a share request, hands it to one of two sharing services and finishes in every case,
 * including bad input. A "task" extra that passes isValidTask goes to MiShareService with the clip
 * data and extras; with no task, a tap-share action carrying clip data goes to TapShareService.
 */
package com.miui.mishare.activity;

import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.connectivity.TapShareService;

import app.util2.MiShareLogger;

import miuix.appcompat.app.AppCompatActivity;

/**
 * Forwards an incoming share task to the sharing services and finishes.
 */
public class TransActivity extends AppCompatActivity {
	/**
	 * Requires a device with a non-empty id unless one-hop is used, a non-empty task id, and clip
	 * data with at least one item; e.g. a one-hop task with no device passes if those two hold.
	 */
	private boolean isValidTask(MiShareTask task, boolean usingOneHop) {
		if ((task.device == null || TextUtils.isEmpty(task.device.getDeviceId())) && !usingOneHop) {
			return false;
		}
		if (TextUtils.isEmpty(task.taskId)) {
			return false;
		}
		return task.clipData != null && task.clipData.getItemCount() > 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent == null) {
			MiShareLogger.error("TransActivity", "sourceIntent is null");
		} else {
			ClipData clipData = intent.getClipData();
			boolean usingOneHop = intent.getBooleanExtra("using_one_hop", false);
			MiShareTask task = intent.getParcelableExtra("task");
			if (task != null) {
				if (isValidTask(task, usingOneHop)) {
					Intent miShareServiceIntent = new Intent(this, MiShareService.class);
					miShareServiceIntent.setAction("com.miui.mishare.action.SEND_TASK");
					if (clipData != null) {
						miShareServiceIntent.setClipData(clipData);
					}
					if (intent.getExtras() != null) {
						// All extras are copied, then task and using_one_hop are put again with
						// the values already read.
						miShareServiceIntent.putExtras(intent.getExtras());
					}
					// Grants the service read access to the content URIs in the clip data.
					miShareServiceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					miShareServiceIntent.putExtra("task", task);
					miShareServiceIntent.putExtra("using_one_hop", usingOneHop);
					startService(miShareServiceIntent);
				} else {
					MiShareLogger.error("TransActivity", "task is inValid: " + task);
				}
			} else if ("com.miui.mishare.action.START_TAP_SHARE_SERVICE".equals(intent.getAction()) && clipData != null) {
				try {
					Intent it = new Intent(this, TapShareService.class);
					it.setAction(intent.getAction());
					it.setClipData(clipData);
					it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startService(it);
					MiShareLogger.info("TransActivity", "start tap share service for grant uri permission from system share!");
				} catch (Exception e) {
					MiShareLogger.errorWithThrowable("TransActivity", "startService error", e);
				}
				// This warning is logged even after the tap share service started.
				MiShareLogger.warn("TransActivity", "task is null");
			} else {
				MiShareLogger.warn("TransActivity", "task is null");
			}
		}
		// Runs on every path, so the activity never stays open.
		finish();
	}
}
