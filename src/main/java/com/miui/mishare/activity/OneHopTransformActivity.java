/*
 * Shows a full-screen send or receive progress screen for a one-hop transfer and drives it from
 * service callbacks. onCreate checks the intent, builds both view managers and has BlurOverlay
 * post showBlur, which registers the callback wrapper with the bridge, fades in the backdrop and
 * shows the send or receive view according to the "is_send_side" extra. Each callback moves its
 * work to the UI thread and routes it to whichever view manager is showing. finish() unregisters
 * the callback, clears queued runnables and plays the hide animation before the real finish, and
 * isFinishing() reports true as soon as that hide starts.
 */
package com.miui.mishare.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.miui.mishare.IOneHopShareCallback;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.file.ThumbInfo;
import com.miui.mishare.nfcshare.service.TransformUi2ServiceBridge;
import com.miui.mishare.tap.TapRecvData;
import com.miui.mishare.tap.TapSendData;

import app.fold.FoldableUtil;
import app.util2.AppUtils;
import app.util2.MiShareLogger;
import app.util2.UIUtils;
import app.util2.WindowBlurHelper;
import app.share.ui.OneHopUiMonitor;

import java.util.Arrays;
import java.util.List;

import miuix.animation.Folme;
import miuix.animation.FolmeEase;
import miuix.animation.IVisibleStyle;
import miuix.animation.base.AnimConfig;
import miuix.animation.listener.TransitionListener;
import miuix.appcompat.app.AppCompatActivity;

import app.sendview.RecvViewManager;
import app.sendview.SendViewManager;
import app.sendview.ViewManager;

public class OneHopTransformActivity extends AppCompatActivity {
	/**
	 * Set from the "is_send_side" extra in onCreate and read only by showBlur, to pick which view
	 * appears first.
	 */
	private boolean isSendSide = false;
	/**
	 * True between onStart and onStop; it is passed to cancel() and decides whether onFinish
	 * closes a view at once and whether hideBlur animates or finishes immediately.
	 */
	private boolean isVisible = false;
	private RecvViewManager recvViewManager;
	private SendViewManager sendViewManager;
	/**
	 * Carries the delayed receive start; finish and onDestroy clear it, so a queued start never
	 * runs after teardown.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final BlurOverlay blurOverlay = new BlurOverlay();
	/**
	 * Not registered directly; the bridge only ever sees shareCallbackWrapper, which wraps this
	 * object.
	 */
	private final IOneHopShareCallback shareCallback = new IOneHopShareCallback.Stub() {
		@Override
		public void onBackgroundWait() {
			MiShareLogger.info("OneHopTransformActivity", "onBackgroundWait");
			runOnUiThread(() -> {
				if (recvViewManager.isShowing()) {
					recvViewManager.showWaitingBackground();
				}
			});
		}

		@Override
		public void onUiCancel() {
			MiShareLogger.info("OneHopTransformActivity", "onUiCancel");
			runOnUiThread(() -> {
				// Once hideBlur has run, a finish is already under way and the cancel is ignored;
				// isVisible is cleared first so cancel() receives false.
				if (!blurOverlay.isDismissed()) {
					isVisible = false;
					cancelByUser();
				}
			});
		}

		@Override
		public void onSessionChanged(int receiveLeft, int sendSessionCount) {
			MiShareLogger.info("OneHopTransformActivity", "onSessionChanged:" + receiveLeft + "," + sendSessionCount);
			// Any report with send sessions still open is ignored entirely.
			if (sendSessionCount == 0) {
				runOnUiThread(() -> {
					// A positive receiveLeft switches to the receive view. If the activity is not
					// on screen, that view is cancelled right away.
					if (receiveLeft > 0) {
						stopTransferViews();
						if (!isVisible) {
							recvViewManager.cancel(false);
						}
					} else if (sendViewManager.isShowing()) {
						// The send view is closed and the activity finished only after it reports
						// finished; isFinishing() keeps a second report from finishing twice.
						if (sendViewManager.isFinished() && !isFinishing()) {
							MiShareLogger.info("OneHopTransformActivity", "onSessionChanged| finish");
							sendViewManager.closeNow();
							finish();
						}
					}
				});
			}
		}

		@Override
		public void onConnected(RemoteDevice device, boolean isAdvanceChannel) {
			MiShareLogger.info("OneHopTransformActivity", "onConnected");
			if (device == null) {
				MiShareLogger.warn("OneHopTransformActivity", "onConnected| device is null");
				return;
			}
			runOnUiThread(() -> {
				// Both managers are told, whichever one is showing.
				sendViewManager.onDeviceConnected(device, isAdvanceChannel);
				recvViewManager.onDeviceConnected(device, isAdvanceChannel);
			});
		}

		@Override
		public void onSendProgress(long sentBytes, long totalBytes) {
			MiShareLogger.info("OneHopTransformActivity", "onSendProgress");
			// Float division, e.g. 512 of 2048 bytes gives 0.25; a zero totalBytes gives NaN or
			// infinity rather than an exception.
			runOnUiThread(() -> sendViewManager.onProgress((sentBytes * 1.0f) / totalBytes));
		}

		@Override
		public void onShowWaitingAp() {
			runOnUiThread(() -> {
				sendViewManager.setPendingCardSweep();
				recvViewManager.setPendingCardSweep();
			});
		}

		@Override
		public void onSendFileInfoReady(long totalBytes, List<FileInfo> files, TapSendData sendData) {
			MiShareLogger.info("OneHopTransformActivity", "onSendFileInfoReady");
			runOnUiThread(() -> sendViewManager.setSendData(totalBytes, files, sendData));
		}

		@Override
		public void onSendFileSuccess() {
			MiShareLogger.info("OneHopTransformActivity", "onSendFileSuccess");
			runOnUiThread(() -> sendViewManager.showSuccessAnim());
		}

		@Override
		public void onReceiveFileSuccess(TapRecvData recvRet) {
			MiShareLogger.debug("OneHopTransformActivity", "onReceiveFileSuccess");
			runOnUiThread(() -> recvViewManager.onReceiveComplete(recvRet));
		}

		@Override
		public void onReceiveProgress(String path, String mimeType, long fileSize, long transferredSize, long totalSize, long totalTransferred) {
			MiShareLogger.debug("OneHopTransformActivity", "onReceiveProgress: " + ((totalTransferred * 1.0f) / totalSize));
			runOnUiThread(() -> {
				// A file entry is added only on the report whose transferredSize equals fileSize,
				// that is once the file is complete. Every other report just moves the progress.
				if (fileSize == transferredSize) {
					recvViewManager.addPendingFile(new FileInfo(path, mimeType, 2));
				}
				recvViewManager.onReceiveProgress((totalTransferred * 1.0f) / totalSize);
			});
		}

		@Override
		public void onSendFileVerified(int taskCount) {
			MiShareLogger.info("OneHopTransformActivity", "onSendFileVerified:" + taskCount);
			runOnUiThread(() -> {
				// A zero count leaves the views as they are; any other count closes the send view
				// and shows the receive view.
				if (taskCount != 0) {
					stopTransferViews();
				}
			});
		}

		@Override
		public void onSendThumbsReady(boolean hasData, boolean notifyEnabled, List<ThumbInfo> thumbs) {
			MiShareLogger.info("OneHopTransformActivity", "onSendThumbsReady: " + thumbs.size());
			runOnUiThread(() -> {
				// The receive view is closed before the send view is set up, so the two are not
				// both showing.
				recvViewManager.closeNow();
				sendViewManager.setup(hasData, notifyEnabled, thumbs);
			});
		}

		@Override
		public void onFail(int taskState, int errType, boolean isRemote, int error) {
			MiShareLogger.info("OneHopTransformActivity", "onFail|taskState=" + taskState + ", errType=" + errType + ", error=" + error + ", isRemote=" + isRemote);
			// An error of 0 is dropped, as is any error once finishing; this check runs on the
			// calling thread, before posting.
			if (error == 0 || isFinishing()) {
				return;
			}
			runOnUiThread(() -> {
				// These two code combinations finish without showing an error; any other goes to
				// the showing view, send view first, and is dropped if neither is showing.
				if (errType == 2 && !isRemote && error == 1) {
					MiShareLogger.info("OneHopTransformActivity", "onFail| trans finish");
					finish();
					return;
				} else if (errType == 0 && error == 29) {
					MiShareLogger.info("OneHopTransformActivity", "onFail| cta finish");
					finish();
					return;
				}
				if (sendViewManager.isShowing()) {
					sendViewManager.onError(errType, isRemote, error);
				} else if (recvViewManager.isShowing()) {
					recvViewManager.onError(errType, isRemote, error);
				}
			});
		}

		@Override
		public void onFinish(boolean success) {
			MiShareLogger.info("OneHopTransformActivity", "onFinish:" + success);
			runOnUiThread(() -> {
				if (success) {
					// On success the showing view, send view preferred, gets onError with this
					// code, is closed at once only while on screen, and the activity finishes.
					int errCode = 127;
					ViewManager viewManager;
					if (sendViewManager.isShowing()) {
						viewManager = sendViewManager;
					} else {
						viewManager = recvViewManager;
					}
					if (viewManager.isShowing()) {
						viewManager.onError(0, false, errCode);
						if (isVisible) {
							viewManager.closeNow();
						}
					}
					finish();
				}
				// Both managers learn of the disconnect whether or not the session succeeded.
				sendViewManager.onDeviceDisconnected();
				recvViewManager.onDeviceDisconnected();
			});
		}

		@Override
		public void onReceiveFile(List<FileInfo> files, long totalSize, List<ThumbInfo> thumbs, TapRecvData recvData, boolean isRelativeScene) {
			MiShareLogger.debug("OneHopTransformActivity", "onReceiveFile | thumbSize=" + thumbs.size());
			runOnUiThread(() -> {
				// A showing send view is closed first and the receive start waits 100 ms; if
				// finish clears mainHandler in that window, the receive view never starts.
				if (sendViewManager.isShowing()) {
					sendViewManager.closeNow();
					mainHandler.postDelayed(() -> {
						recvViewManager.onStartReceive(files, totalSize, thumbs, recvData, isRelativeScene);
					}, 100L);
				} else {
					recvViewManager.onStartReceive(files, totalSize, thumbs, recvData, isRelativeScene);
				}
			});
		}
	};
	/**
	 * The same instance is registered in showBlur and unregistered in finish and onDestroy, so
	 * unregistering matches the registration.
	 */
	private final IOneHopShareCallback shareCallbackWrapper = new IOneHopShareCallbackWrapper(shareCallback);

	/**
	 * Send view takes priority over receive view; with neither showing it falls back to the
	 * default back handling.
	 */
	private void cancelByUser() {
		MiShareLogger.debug("OneHopTransformActivity", "onCancelByUser.");
		if (sendViewManager.isShowing()) {
			sendViewManager.cancel(isVisible);
		} else if (recvViewManager.isShowing()) {
			recvViewManager.cancel(isVisible);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Switches the screen to receiving: closes a showing send view, then shows the receive view.
	 */
	private void stopTransferViews() {
		if (sendViewManager.isShowing()) {
			sendViewManager.closeNow();
		}
		recvViewManager.show();
	}

	@Override
	public void finish() {
		MiShareLogger.debug("OneHopTransformActivity", "finish start");
		// Because isFinishing() is true once hideBlur has set its flag, a second call returns
		// here.
		if (isFinishing()) {
			MiShareLogger.info("OneHopTransformActivity", "already finish");
			return;
		}
		// Unregistered before the hide animation so no callback reaches the views while they fade
		// out.
		TransformUi2ServiceBridge.getInstance(getBaseContext()).unregisterCallback(shareCallbackWrapper);
		mainHandler.removeCallbacksAndMessages(null);
		// The real finish waits until the hide animation completes or is cancelled, or runs at
		// once when the activity is not on screen.
		blurOverlay.hideBlur(this::doFinish);
	}

	private void doFinish() {
		super.finish();
		MiShareLogger.debug("OneHopTransformActivity", "finish");
	}

	@Override
	public boolean isFinishing() {
		return blurOverlay.isDismissed() || super.isFinishing();
	}

	@Override
	public void onBackPressed() {
		MiShareLogger.debug("OneHopTransformActivity", "onBackPressed");
		cancelByUser();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning before the view managers are built leaves sendViewManager null, which makes
		// onDestroy skip its cleanup.
		if (getIntent() == null || getIntent().getExtras() == null || getIntent().getExtras().isEmpty()) {
			MiShareLogger.warn("OneHopTransformActivity", "illegal intent");
			finish();
			return;
		}
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
			MiShareLogger.warn("OneHopTransformActivity", "launched from history");
			finish();
			return;
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		// Fetches the bridge instance early; the returned value is not kept.
		TransformUi2ServiceBridge.getInstance(getBaseContext());
		setContentView(FoldableUtil.isFoldLandscape(this) ? R.layout.activity_onehop_transform_fold_landscape : R.layout.activity_onehop_transform);
		MiShareLogger.debug("OneHopTransformActivity", "onCreate");
		getWindow().setNavigationBarColor(Color.TRANSPARENT);
		WindowInsetsControllerCompat wrapper = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
		wrapper.setAppearanceLightStatusBars(false);
		wrapper.setAppearanceLightNavigationBars(false);
		recvViewManager = new RecvViewManager(this);
		sendViewManager = new SendViewManager(this);
		// Read here, before bindViews posts showBlur, which uses it.
		isSendSide = getIntent().getBooleanExtra("is_send_side", false);
		blurOverlay.bindViews();
	}

	@Override
	protected void onDestroy() {
		// Null means onCreate returned early, so there is nothing to close or unregister.
		if (sendViewManager != null) {
			MiShareLogger.info("OneHopTransformActivity", "onDestroy:" + isFinishing());
			if (sendViewManager.isShowing()) {
				MiShareLogger.warn("OneHopTransformActivity", "sendViewManager not close before");
				sendViewManager.close(false);
			}
			if (recvViewManager.isShowing()) {
				MiShareLogger.warn("OneHopTransformActivity", "recvViewManager not close before");
				recvViewManager.close(false);
			}
			TransformUi2ServiceBridge.getInstance(getBaseContext()).unregisterCallback(shareCallbackWrapper);
			mainHandler.removeCallbacksAndMessages(null);
			// On a configuration change the activity is recreated, so the service is told the UI
			// ended only on a real destroy.
			if (!isChangingConfigurations()) {
				TransformUi2ServiceBridge.getInstance(getBaseContext()).notifyUiFinish();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first so the recreated activity's onCreate reads the new extras through
		// getIntent().
		setIntent(intent);
		recreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		isVisible = true;
		UIUtils.enableMiHdr(true);
		OneHopUiMonitor.getInstance().onUiStarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		isVisible = false;
		UIUtils.enableMiHdr(false);
		MiShareLogger.debug("OneHopTransformActivity", "onStop:" + isFinishing());
		// Cancel the transfer UI when it leaves the screen, unless another allowed app is on top
		if (!blurOverlay.isDismissed() && (super.isFinishing() || !FoldableUtil.isScreenInteractive(getApplicationContext()) || !AppUtils.isTopActivityIn(this, Arrays.asList(getPackageName(), "com.miui.securitycenter", "com.android.intentresolver")))) {
			MiShareLogger.debug("OneHopTransformActivity", "onStop onBackPressed");
			cancelByUser();
		}
	}

	/**
	 * Owns the root and background views and a one-way dismissed flag; shown once after onCreate
	 * and hidden once from finish.
	 */
	private class BlurOverlay {
		/**
		 * True only if window blur could be enabled; hideBlur reverses the blur only then.
		 */
		private boolean blurSupported;
		private View rootView;
		private View backgroundView;
		/**
		 * Set by hideBlur and never reset; showBlur, onStop and onUiCancel check it.
		 */
		private boolean isDismissed;

		private void showBlur() {
			// If finish ran before this posted call, nothing is shown and the callback is never
			// registered.
			if (isDismissed) {
				return;
			}
			// Registration waits until the UI is about to appear, so callbacks start only from
			// here on.
			TransformUi2ServiceBridge.getInstance(getBaseContext()).registerCallback(shareCallbackWrapper);
			backgroundView.setVisibility(View.VISIBLE);
			AnimConfig animConfig = new AnimConfig();
			animConfig.setEase(FolmeEase.spring(0.9F, 0.4F));
			if (WindowBlurHelper.setPassWindowBlur(rootView, true)) {
				MiShareLogger.info("OneHopTransformActivity", "show blur with window");
				blurSupported = true;
				Folme.use(rootView).state().to(UIUtils.blurBackground(3, 320), 320, animConfig);
			} else {
				MiShareLogger.warn("OneHopTransformActivity", "showBlur| cross window blur not support");
				backgroundView.setBackgroundColor(0xff57565c);
			}
			// The backdrop starts transparent and fades in; the 50 ms delay is set after the blur
			// animation call.
			backgroundView.setAlpha(0f);
			animConfig.setDelay(50L);
			Folme.use(backgroundView).visible().setAlpha(1f, IVisibleStyle.VisibleType.SHOW).show(animConfig);
			if (isSendSide) {
				sendViewManager.show();
			} else {
				recvViewManager.show();
			}
		}

		private void bindViews() {
			rootView = findViewById(R.id.one_hop_root);
			backgroundView = findViewById(R.id.one_hop_background);
			// showBlur runs 50 ms later from the root view's message queue.
			rootView.postDelayed(this::showBlur, 50L);
		}

		public boolean isDismissed() {
			return isDismissed;
		}

		public void hideBlur(Runnable r) {
			// Set first so isFinishing() turns true before any animation starts.
			isDismissed = true;
			OneHopUiMonitor.getInstance().onUiHidden();
			// Off screen there is nothing to animate, so the finish runs straight away.
			if (!isVisible) {
				MiShareLogger.info("OneHopTransformActivity", "ui invisible");
				if (r != null) {
					r.run();
				}
				return;
			}
			MiShareLogger.info("OneHopTransformActivity", "hideBlur|supportBlur=" + blurSupported);
			AnimConfig config = new AnimConfig();
			config.setEase(FolmeEase.spring(1F, 0.4F));
			if (blurSupported) {
				Folme.use(rootView).state().to(UIUtils.blurBackground(320, 0), 0, config);
			}
			if (r != null) {
				// The finish runs whether the hide animation completes or is cancelled; with a
				// null runnable no listener is added.
				config.addListeners(new TransitionListener() {
					@Override
					public void onCancel(Object toTag) {
						r.run();
					}

					@Override
					public void onComplete(Object toTag) {
						r.run();
					}
				});
			}
			Folme.use(backgroundView).visible().hide(config);
		}
	}
}
