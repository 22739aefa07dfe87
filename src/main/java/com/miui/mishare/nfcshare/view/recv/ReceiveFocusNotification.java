/*
 * Builds and posts the notification for one incoming share under a single fixed id, moving it
 * through prompt, progress and final states. Prompt states (remind, confirm, waiting for the
 * access point, Wi-Fi status) are built and posted at once with notifyUser. Progress goes through
 * ProgressHelper, whose callback rebuilds the progress notification on this object's handler.
 * Final states (success, cancel, error) go through scheduleShow: it dismisses the float tracker,
 * hands the post to the progress helper, and throttles the post to at least 500ms after the last
 * notify. The builders read shared fields (session, device name, file lists, task, tap data) that
 * setReceiveInfo or showReceiveRemind must fill first, and the final-state and dismiss methods
 * require the main thread.
 */
package com.miui.mishare.nfcshare.view.recv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.refactor.lyra.LyraShareListenerService;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.tap.TapRecvData;

import app.notification.ProgressFloatManager;
import app.notification.RemoteViewBuilder;

import app.task.ShareTaskState;
import app.task.TaskManager;

import app.util2.AppUtils;
import app.util2.FocusNotificationHelper;
import app.util2.FileUtils;
import app.util2.MiShareLogger;

import app.tap.TapDataUtil;
import notification.NotificationIntentFactory;
import app.mishare.util.ProgressHelper;
import app.mishare.util.ShareFileUtils;
import app.status.GlobalStatusManager;
import region.RegionFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds mutable per-share state with no synchronization. The handler passed in runs every delayed
 * post and every progress-helper timer, so these objects are meant to be used from that handler's
 * thread, which the public final-state methods require to be the main looper.
 */
public class ReceiveFocusNotification {
   private final Context context;
   private final NotificationManager notificationManager;
   protected final int notificationId;
   /**
    * Read from RegionFlags once, at construction. When true, the builders also attach decoration
    * RemoteViews under the four orientation and night-mode extras keys.
    */
   protected final boolean hasDecoration;
   /**
    * Shown on each progress build and dismissed before any final-state post. isActive() is one of
    * the conditions for letting the progress notification float.
    */
   protected final ProgressFloatManager stateTracker;
   private final ProgressHelper progressController;
   /**
    * elapsedRealtime of the last notifyUser call. It starts at 0, so the first throttled post only
    * waits if the device booted less than 500ms earlier.
    */
   private long lastShowTime;
   protected String sessionId;
   protected String deviceName;
   /**
    * Raw list of received paths. getFileCount prefers its size, and it is compared against
    * thumbPaths when a thumbnail type is picked.
    */
   protected List filePaths;
   /**
    * Set only by the thumbnail update methods; passed with filePaths to FileUtils when a
    * path-based description is built.
    */
   protected List thumbPaths;
   protected ShareTaskState transferTask;
   protected final Handler handler;
   protected long totalSize;
   protected int fileCount;
   /**
    * When true, descriptions come from fileCount through getReceivedFileDesc; when false, they
    * come from the path lists and transferTask through getFileDescForNotification.
    */
   private boolean useLocalSummary;
   /**
    * Set to true by the prompt methods and updateProgress, and never set back to false in this
    * class. Only showErrorNotification reads it, to skip errors for shares that never showed
    * anything.
    */
   private boolean notificationShown;
   /**
    * Extra tap payload. The TapDataUtil checks on it switch the titles to getDescForTapShare and
    * zero the size and time shown; when non-null it is also attached to click intents.
    */
   private TapRecvData tapData;
   protected final RemoteViewBuilder remoteViewFactory;
   protected final NotificationIntentFactory pendingIntentFactory;

   public ReceiveFocusNotification(
      Context context, NotificationManager manager, Handler handler, RemoteViewBuilder remoteViewBuilder, NotificationIntentFactory factory, int notificationId
   ) {
      this.context = context;
      this.notificationManager = manager;
      this.handler = handler;
      this.remoteViewFactory = remoteViewBuilder;
      this.pendingIntentFactory = factory;
      this.notificationId = notificationId;
      this.hasDecoration = RegionFlags.decorationEnabled;
      // The callback adapts ProgressHelper to this notification. Progress arrives as a fraction
      // and is scaled and truncated to a percent, for example 0.427 becomes 42 and 0.999 becomes
      // 99. Timers are routed onto this object's handler.
      this.progressController = new ProgressHelper(new ProgressHelper.ProgressCallback() {
         @Override
         public void onProgressUpdate(float progress, long remainingTime, boolean hideTimeOut) {
            // Every progress tick rebuilds the whole notification, RemoteViews and extras
            // included, and posts it without the 500ms throttle.
            Notification.Builder builder = ReceiveFocusNotification.this.buildProgressBuilder(context, (int)(progress * 100.0F), remainingTime);
            ReceiveFocusNotification.this.notifyUser(builder.build());
         }

         @Override
         public void postCallback(Runnable runnable, int delayMillis) {
            // Lets ProgressHelper schedule and cancel its own runnables on the same handler that
            // the delayed final posts use, so their order on that queue is kept.
            ReceiveFocusNotification.this.handler.postDelayed(runnable, (long)delayMillis);
         }

         @Override
         public void removeCallbacks(Runnable runnable) {
            ReceiveFocusNotification.this.handler.removeCallbacks(runnable);
         }
      });
      // Shares the same handler as the progress helper.
      this.stateTracker = new ProgressFloatManager(handler);
   }

   private boolean isNotificationShown() {
      return this.notificationShown;
   }

   private void cancelNotification() {
      this.notificationManager.cancel(this.notificationId);
   }

   private void showImmediately(Notification notification) {
      this.notifyUser(notification);
   }

   // Keeps at least 500ms between two consecutive notify calls.
   private void showNotificationDelayed(Notification notification) {
      long timeDiff = SystemClock.elapsedRealtime() - this.lastShowTime;
      long delayTime = 500L - timeDiff;
      if (delayTime <= 0L) {
         this.notifyUser(notification);
      } else {
         MiShareLogger.info(
            "ReceiveFocusNotification", String.format("need delay %dms to show notification", delayTime)
         );
         this.handler.postDelayed(() -> this.showImmediately(notification), delayTime);
      }
   }

   /**
    * Picks how the final notification goes away. With the screen on, a plain cancel of this id is
    * posted 6000ms out on the handler. With the screen off, the timing is left to
    * FocusNotificationHelper. The cancel targets the id, so it removes whatever is posted under
    * that id when it fires.
    */
   private void scheduleDismiss(Context context) {
      if (!MiShareUtils.isScreenOff(context)) {
         MiShareLogger.info("ReceiveFocusNotification", "is screen on, dismiss notification after 5s!");
         this.handler.postDelayed(this::cancelNotification, 6000L);
      } else {
         FocusNotificationHelper.dismissNotificationDelayed(this.notificationId);
         MiShareLogger.info("ReceiveFocusNotification", "is screen off, dismiss notification after 5min!");
      }
   }

   private Notification buildCancelNotification(Context context) {
      return this.buildTextNotification(context, R.string.onehop_remote_cancel);
   }

   private Notification buildFailedNotification(Context context) {
      return this.buildTextNotification(context, R.string.share_failed);
   }

   /**
    * Builds the accept-or-refuse prompt. It floats for 30000ms, floats even in Do Not Disturb, and
    * is marked updatable only when the app is in the background or the screen is locked. Floating
    * is turned off while the transform view is showing.
    */
   private Notification.Builder buildConfirmBuilder(Context context) {
      Notification.Builder builder = createBaseBuilder(context)
         .setWhen(System.currentTimeMillis())
         .setShowWhen(true);
      Bundle extras = new Bundle();
      JSONObject jsonParams = new JSONObject();
      // Example: app in the foreground with the screen unlocked gives false; any locked screen
      // gives true.
      boolean updatable = !AppUtils.isAppInForeground() || MiShareUtils.isScreenLocked(context);

      try {
         boolean enableFloat =
            !GlobalStatusManager.getInstance().isTransformShowing();
         jsonParams.put("enableFloat", enableFloat);
         jsonParams.put("updatable", updatable);
         jsonParams.put("filterWhenNoPermission", false);
         jsonParams.put("reopen", "reopen");
      } catch (JSONException e) {
         // put with these non-null keys and boolean or string values is not expected to throw; the
         // checked exception is only rethrown unchecked.
         throw new RuntimeException(e);
      }

      extras.putString("miui.focus.param.custom", jsonParams.toString());
      extras.putInt("miui.floatTime", 30000);
      extras.putBoolean("miui.floatWhenDnd", true);
      builder.addExtras(extras);
      String title = this.getTitleText(context);
      String content = context.getResources().getString(
         R.string.share_notification_receive_confirm_content, deviceName);
      // The same cancel intent serves as the refuse button, the delete intent and, in normal
      // style, the refuse action, so swiping the prompt away also refuses the share.
      PendingIntent cancelIntent =
         this.pendingIntentFactory.createCancelIntent(context, this.notificationId, this.sessionId);
      PendingIntent receiveIntent =
         this.pendingIntentFactory.createOpenIntent(context, this.notificationId, this.sessionId);
      RemoteViews compactView = this.remoteViewFactory
         .useTransferLayout()
         .setTitle(title)
         .setDescription(content)
         .setFileSize(this.effectiveTime(this.totalSize))
         .showButtons()
         .hideProgress()
         .setCancelIntent(cancelIntent)
         .setFinishIntent(receiveIntent)
         .buildCompactView();
      builder.setDeleteIntent(cancelIntent);
      builder.getExtras().putParcelable("miui.focus.rv", compactView);
      if (this.hasDecoration) {
         // One decoration view is stored under all four orientation and night keys, so every
         // variant looks the same.
         RemoteViews decoView = this.remoteViewFactory
            .useTransferDecoLayout()
            .setTitle(title)
            .setDescription(content)
            .setFileSize(this.effectiveTime(this.totalSize))
            .showButtons()
            .hideProgress()
            .setCancelIntent(cancelIntent)
            .setFinishIntent(receiveIntent)
            .buildCompactView();
         builder.getExtras()
            .putParcelable("miui.focus.rv.deco.port", decoView);
         builder.getExtras()
            .putParcelable("miui.focus.rv.deco.port.night", decoView);
         builder.getExtras()
            .putParcelable("miui.focus.rv.deco.land", decoView);
         builder.getExtras()
            .putParcelable("miui.focus.rv.deco.land.night", decoView);
      }

      // In normal style the standard title, text and two actions are used, with a dismiss content
      // intent. Otherwise the compact view becomes the custom content view. The compact view is in
      // the extras in both cases.
      if (FocusNotificationHelper.useNormalStyle()) {
         builder.setContentTitle(title)
            .setContentText(content)
            .setContentIntent(
               this.pendingIntentFactory.createDismissIntent(
                  this.context, this.notificationId, this.sessionId
               )
            )
            .addAction(
               new Notification.Action.Builder(
                     R.drawable.ic_notification_small_icon,
                     context.getString(R.string.refuse_file),
                     cancelIntent
                  )
                  .build()
            )
            .addAction(
               new Notification.Action.Builder(
                     R.drawable.ic_notification_small_icon,
                     context.getString(R.string.receive_file),
                     receiveIntent
                  )
                  .build()
            );
      } else {
         builder.setCustomContentView(compactView);
      }

      return builder;
   }

   /**
    * Reminder shown while waiting for a share. Unlike the confirm prompt, it always floats and is
    * always updatable, whatever the foreground or transform state. An empty device name leaves the
    * description empty instead of formatting the device-name string.
    */
   private Notification.Builder buildRemindBuilder(Context context) {
      Notification.Builder builder = createBaseBuilder(context)
         .setWhen(System.currentTimeMillis())
         .setShowWhen(true);
      Bundle extras = new Bundle();
      JSONObject jsonParams = new JSONObject();

      try {
         jsonParams.put("enableFloat", true);
         jsonParams.put("updatable", true);
         jsonParams.put("filterWhenNoPermission", false);
         jsonParams.put("reopen", "reopen");
      } catch (JSONException e) {
         throw new RuntimeException(e);
      }

      extras.putString("miui.focus.param.custom", jsonParams.toString());
      extras.putInt("miui.floatTime", 30000);
      extras.putBoolean("miui.floatWhenDnd", true);
      builder.addExtras(extras);
      String title = context.getString(R.string.onehop_recv_tips);
      String content = TextUtils.isEmpty(this.deviceName)
         ? ""
         : context
            .getResources()
            .getString(R.string.share_notification_receive_confirm_content, this.deviceName);
      MiShareLogger.info(
         "ReceiveFocusNotification", "buildReceiveRemind|" + content
      );
      // The intent from createAcceptIntent backs the one visible button, the normal-style action
      // and the delete intent alike.
      PendingIntent cancelIntent =
         this.pendingIntentFactory.createAcceptIntent(context, this.notificationId, this.sessionId);
      RemoteViews compactView = this.remoteViewFactory
         .useTransferLayout()
         .setTitle(title)
         .setFileSize(this.effectiveTime(this.totalSize))
         .setDescription(content)
         .showCancelButton()
         .hideProgress()
         .setCancelIntent(cancelIntent)
         .buildCompactView();
      builder.setDeleteIntent(cancelIntent);
      builder.getExtras().putParcelable("miui.focus.rv", compactView);
      if (FocusNotificationHelper.useNormalStyle()) {
         builder.setContentTitle(title)
            .setContentText(content)
            .setContentIntent(
               this.pendingIntentFactory.createDismissIntent(
                  this.context, this.notificationId, this.sessionId
               )
            )
            .addAction(
               new Notification.Action.Builder(
                     R.drawable.ic_notification_small_icon,
                     context.getString(R.string.cancel),
                     cancelIntent
                  )
                  .build()
            );
      } else {
         builder.setCustomContentView(compactView);
      }

      return builder;
   }

   /**
    * Final notification after a completed receive. It is grouped under "mishare_persist", and the
    * body click opens the LyraShareListenerService intent carrying the received FileInfo list. No
    * floatTime extra is set here.
    */
   private Notification buildSuccessNotification(Context context, FileInfo[] fileInfos) {
      Notification.Builder builder = createBaseBuilder(context)
         .setWhen(System.currentTimeMillis())
         .setShowWhen(true)
         .setGroup("mishare_persist")
         .setContentIntent(this.createClickIntent(context, fileInfos));
      Bundle extras = new Bundle();
      JSONObject jsonParams = new JSONObject();

      try {
         jsonParams.put(
            "enableFloat", !GlobalStatusManager.getInstance().isTransformShowing()
         );
         jsonParams.put("updatable", true);
         jsonParams.put("filterWhenNoPermission", false);
         jsonParams.put("reopen", "reopen");
         jsonParams.put("ticker", "");
         // Despite its name this is a String: a description for the always-on display title, built
         // with the style argument 5 from either the count or the path lists.
         String fileCount = this.useLocalSummary
            ? FileUtils.getReceivedFileDesc(context, this.fileCount, 5)
            : FileUtils.getFileDescForNotification(context, this.filePaths, this.thumbPaths, 5, this.transferTask);
         jsonParams.put("aodTitle", fileCount);
      } catch (JSONException e) {
         throw new RuntimeException(e);
      }

      extras.putString("miui.focus.param.custom", jsonParams.toString());
      extras.putBoolean("miui.floatWhenDnd", true);
      builder.addExtras(extras);
      String subtitleText = this.getContentText(context);
      RemoteViews compactView = this.remoteViewFactory
         .useTransferLayout()
         .setTitle(context.getResources().getString(R.string.share_complete))
         .setDescription(subtitleText)
         .setFinishIntent(this.createClickIntent(context, fileInfos))
         .hideFileSize()
         .hideButtons()
         .hideProgress()
         .showFinishButton()
         .buildCompactView();
      builder.getExtras().putParcelable("miui.focus.rv", compactView);
      if (this.hasDecoration) {
         RemoteViews decoView = this.remoteViewFactory
            .useTransferDecoLayout()
            .setTitle(context.getResources().getString(R.string.share_complete))
            .setDescription(subtitleText)
            .setFinishIntent(this.createClickIntent(context, fileInfos))
            .hideFileSize()
            .hideButtons()
            .hideProgress()
            .showFinishButton()
            .buildCompactView();
         builder.getExtras()
            .putParcelable("miui.focus.rv.deco.port", decoView);
         builder.getExtras()
            .putParcelable("miui.focus.rv.deco.port.night", decoView);
         builder.getExtras()
            .putParcelable("miui.focus.rv.deco.land", decoView);
         builder.getExtras()
            .putParcelable("miui.focus.rv.deco.land.night", decoView);
      }

      if (FocusNotificationHelper.useNormalStyle()) {
         builder.setContentTitle(
            context.getResources().getString(R.string.share_complete)
         );
         builder.setContentText(subtitleText);
      } else {
         builder.setCustomContentView(compactView);
      }

      return builder.build();
   }

   /**
    * Shared builder for the cancel and failure states; the title comes from resId.
    */
   private Notification buildTextNotification(Context context, int resId) {
      Notification.Builder builder = createBaseBuilder(context)
         .setWhen(System.currentTimeMillis())
         .setShowWhen(true)
         .setContentIntent(this.createContentIntent(context));
      Bundle extras = new Bundle();
      JSONObject jsonParams = new JSONObject();

      try {
         jsonParams.put(
            "enableFloat", !GlobalStatusManager.getInstance().isTransformShowing()
         );
         jsonParams.put("updatable", true);
         jsonParams.put("filterWhenNoPermission", false);
         jsonParams.put("reopen", "reopen");
      } catch (JSONException e) {
         throw new RuntimeException(e);
      }

      extras.putString("miui.focus.param.custom", jsonParams.toString());
      extras.putBoolean("miui.floatWhenDnd", true);
      builder.addExtras(extras);
      String title = context.getResources().getString(resId);
      String content;
      // Picks the description. With files known, it is the file summary plus the device line. With
      // no files but a device name, it is the device line alone. Otherwise it is null, and the
      // view gets no description text.
      if (this.fileCount > 0) {
         content = this.getContentText(context);
      } else if (!TextUtils.isEmpty(this.deviceName)) {
         content = context
            .getResources()
            .getString(R.string.share_notification_receive_confirm_content, this.deviceName);
      } else {
         content = null;
      }

      RemoteViews compactView = this.remoteViewFactory
         .useTransferLayout()
         .setTitle(title)
         .setDescription(content)
         .hideFileSize()
         .hideButtons()
         .hideProgress()
         .buildCompactView();
      builder.getExtras().putParcelable("miui.focus.rv", compactView);
      if (this.hasDecoration) {
         // The decoration variant hides the description and shows the total size instead, which is
         // zero for contact tap data.
         RemoteViews decoView = this.remoteViewFactory
            .useTransferDecoLayout()
            .setTitle(title)
            .hideDescription()
            .setFileSize(this.effectiveTime(this.totalSize))
            .hideButtons()
            .hideProgress()
            .buildCompactView();
         builder.getExtras()
            .putParcelable("miui.focus.rv.deco.port", decoView);
         builder.getExtras()
            .putParcelable("miui.focus.rv.deco.port.night", decoView);
         builder.getExtras()
            .putParcelable("miui.focus.rv.deco.land", decoView);
         builder.getExtras()
            .putParcelable("miui.focus.rv.deco.land.night", decoView);
      }

      // The accessibility text joins title and content with no separator. With null content it is
      // the title alone.
      compactView.setContentDescription(R.id.focus_notification_layout, title + (content != null ? content : ""));
      if (FocusNotificationHelper.useNormalStyle()) {
         builder.setContentTitle(title);
         builder.setContentText(content);
      } else {
         builder.setCustomContentView(compactView);
      }

      return builder.build();
   }

   /**
    * While the transform view is showing, posts go to the low-priority channel; otherwise they go
    * to the normal files channel.
    */
   protected static Notification.Builder createBaseBuilder(Context context) {
      return createBuilder(
         context, !GlobalStatusManager.getInstance().isTransformShowing()
      );
   }

   /**
    * Every notification built here is auto-cancel and not ongoing, so the user can tap or swipe it
    * away. Swiping fires the delete intent where one is set.
    */
   protected static Notification.Builder createBuilder(Context context, boolean showProgress) {
      Notification.Builder builder = new Notification.Builder(
            context,
            showProgress
               ? "mishare_files_notification"
               : "mishare_files_notification_low_priority"
         )
         .setOngoing(false)
         .setAutoCancel(true)
         .setSmallIcon(R.drawable.ic_notification_small_icon);
      return builder;
   }

   /**
    * Calls stateTracker.show() before isActive() is read below. Floating then also needs the
    * screen on and no transform view showing. The progress notification always uses the normal
    * channel, floats for only 5000ms, and its percentage text doubles as ticker and always-on
    * display title.
    */
   private Notification.Builder buildProgressBuilder(Context context, int progress, long remainingTime) {
      this.stateTracker.show();
      MiShareLogger.info(
         "ReceiveFocusNotification", "show progress: " + progress
      );
      Notification.Builder builder = createBuilder(context, true)
         .setWhen(System.currentTimeMillis())
         .setDeleteIntent(
            this.pendingIntentFactory.createRejectIntent(
               context, this.notificationId, this.sessionId
            )
         )
         .setShowWhen(false);
      FocusNotificationHelper.addProgressExtra(builder);
      String progressText = context.getResources()
         .getString(R.string.progress_ratio, progress);
      Bundle extras = new Bundle();
      JSONObject jsonParams = new JSONObject();

      try {
         boolean enableFloat =
            this.stateTracker.isActive()
               && !MiShareUtils.isScreenOff(context)
               && !GlobalStatusManager.getInstance().isTransformShowing();
         MiShareLogger.debug(
            "ReceiveFocusNotification", "enableFloat: " + enableFloat
         );
         jsonParams.put("enableFloat", enableFloat);
         jsonParams.put("updatable", true);
         jsonParams.put("filterWhenNoPermission", false);
         jsonParams.put("reopen", "reopen");
         jsonParams.put("ticker", progressText);
         jsonParams.put("aodTitle", progressText);
      } catch (JSONException e) {
         throw new RuntimeException(e);
      }

      extras.putString("miui.focus.param.custom", jsonParams.toString());
      extras.putInt("miui.floatTime", 5000);
      extras.putBoolean("miui.floatWhenDnd", true);
      builder.addExtras(extras).setTicker(progressText);
      // getSubtitleText, with style 3, is the title for the progress layout.
      String title = this.getSubtitleText(context);
      PendingIntent pendingIntent =
         this.pendingIntentFactory.createAcceptIntent(
            context, this.notificationId, this.sessionId
         );
      RemoteViews compactView = this.remoteViewFactory
         .useProgressLayout()
         .setProgress(progress)
         .setProgressIntent(pendingIntent)
         .setTitle(title)
         .hideDescription()
         .setFileSize(this.effectiveTime(remainingTime))
         .hideButtons()
         .showProgress()
         .buildCompactView();
      // At 0% no accessibility text is set, so the layout keeps its default description.
      if (progress > 0) {
         compactView.setContentDescription(R.id.focus_notification_layout, progressText);
      }

      builder.getExtras().putParcelable("miui.focus.rv", compactView);
      if (this.hasDecoration) {
         // Decoration uses separate light and dark views: the light one goes under the portrait
         // and landscape keys and the dark one under the two night keys.
         RemoteViews lightView = this.remoteViewFactory
            .useDecoLayout()
            .setProgress(progress)
            .setProgressIntent(pendingIntent)
            .setTitle(title)
            .hideDescription()
            .setFileSize(this.effectiveTime(remainingTime))
            .hideButtons()
            .showProgress()
            .buildDecoView();
         if (progress > 0) {
            lightView.setContentDescription(R.id.focus_notification_layout, progressText);
         }

         RemoteViews darkView = this.remoteViewFactory
            .useDecoDarkLayout()
            .setProgress(progress)
            .setProgressIntent(pendingIntent)
            .setTitle(title)
            .hideDescription()
            .setFileSize(this.effectiveTime(remainingTime))
            .hideButtons()
            .showProgress()
            .buildDecoView();
         if (progress > 0) {
            darkView.setContentDescription(R.id.focus_notification_layout, progressText);
         }

         builder.getExtras()
            .putParcelable("miui.focus.rv.deco.port", lightView);
         builder.getExtras()
            .putParcelable("miui.focus.rv.deco.port.night", darkView);
         builder.getExtras()
            .putParcelable("miui.focus.rv.deco.land", lightView);
         builder.getExtras()
            .putParcelable("miui.focus.rv.deco.land.night", darkView);
         if (progress > 0) {
            lightView.setContentDescription(R.id.focus_notification_layout, progressText);
            darkView.setContentDescription(R.id.focus_notification_layout, progressText);
         }
      }

      // In normal style a determinate bar with max 100 and the percentage subtext stand in for the
      // custom view. The cancel action uses the accept-factory intent, which is also bound to the
      // progress view.
      if (FocusNotificationHelper.useNormalStyle()) {
         builder.setContentTitle(title)
            .setContentIntent(
               this.pendingIntentFactory.createDismissIntent(
                  this.context, this.notificationId, this.sessionId
               )
            )
            .addAction(
               new Notification.Action.Builder(
                     R.drawable.ic_notification_small_icon,
                     context.getString(R.string.cancel),
                     pendingIntent
                  )
                  .build()
            )
            .setProgress(100, progress, false)
            .setSubText(progressText);
      } else {
         builder.setCustomContentView(compactView);
      }

      return builder;
   }

   /**
    * Status codes 0 to 4 each pick a title string. Any other value leaves the title empty but
    * still builds the notification. Only status 0 floats for 30000ms and shows the cancel button,
    * while the cancel intent is the delete intent for every status.
    */
   private Notification.Builder buildWifiBuilder(
      Context context, int status, String wifiName
   ) {
      String title = "";
      switch (status) {
         case 0:
            title = context.getString(R.string.tap_share_connecting_wifi, wifiName);
            break;
         case 1:
            title = context.getString(R.string.tap_share_wifi_connected, wifiName);
            break;
         case 2:
            title = context.getString(R.string.tap_share_wifi_connect_cancel);
            break;
         case 3:
            title = context.getString(R.string.tap_share_wifi_fail);
            break;
         case 4:
            title = context.getString(R.string.tap_share_wifi_cannot_share);
      }

      // Despite its name, this holds the device-name line used as the description.
      String cancel = context
         .getResources()
         .getString(
            R.string.share_notification_receive_confirm_content, this.deviceName
         );
      MiShareLogger.info(
         "ReceiveFocusNotification",
         "createWifiNotification title: " + title + " content: " + cancel
      );
      Notification.Builder builder = createBaseBuilder(context)
         .setWhen(System.currentTimeMillis())
         .setShowWhen(true);
      Bundle extras = new Bundle();
      JSONObject jsonParams = new JSONObject();
      boolean updatable =
         !AppUtils.isAppInForeground() || MiShareUtils.isScreenLocked(context);

      try {
         boolean enableFloat =
            !GlobalStatusManager.getInstance().isTransformShowing();
         jsonParams.put("enableFloat", enableFloat);
         jsonParams.put("updatable", updatable);
         jsonParams.put("filterWhenNoPermission", false);
         jsonParams.put("reopen", "reopen");
      } catch (JSONException e) {
         throw new RuntimeException(e);
      }

      extras.putString("miui.focus.param.custom", jsonParams.toString());
      if (status == 0) {
         extras.putInt("miui.floatTime", 30000);
      }

      builder.addExtras(extras);
      PendingIntent cancelIntent =
         this.pendingIntentFactory.createCancelIntent(context, this.notificationId, this.sessionId);
      RemoteViewBuilder partialBuilder = this.remoteViewFactory
         .useTransferLayout()
         .setTitle(title)
         .setDescription(cancel)
         .hideButtons()
         .hideProgress()
         .hideFileSize()
         .setCancelIntent(cancelIntent);
      if (status == 0) {
         partialBuilder.showCancelButton();
      }

      RemoteViews compactView = partialBuilder.buildCompactView();
      builder.setDeleteIntent(cancelIntent);
      builder.getExtras().putParcelable("miui.focus.rv", compactView);
      if (FocusNotificationHelper.useNormalStyle()) {
         builder.setContentTitle(title)
            .setContentText(cancel)
            .addAction(
               new Notification.Action.Builder(
                     R.drawable.ic_notification_small_icon,
                     context.getString(R.string.refuse_file),
                     cancelIntent
                  )
                  .build()
            );
      } else {
         builder.setCustomContentView(compactView);
      }

      return builder;
   }

   private PendingIntent createContentIntent(Context context) {
      return this.createClickIntent(context, null);
   }

   /**
    * Prefers the size of the path list. With null or empty paths it falls back to the task's
    * count, so transferTask must be set in that case. Example: filePaths empty and task count 7
    * gives 7.
    */
   private int getFileCount() {
      return this.filePaths != null && !this.filePaths.isEmpty()
         ? this.filePaths.size()
         : this.transferTask.getTask().count;
   }

   public void setDeviceName(String name) {
      this.deviceName = name;
   }

   /**
    * Fills the state that later builders read, so it must run before the confirm, progress or
    * final notifications. The task is looked up by id in TaskManager at call time. thumbPaths is
    * left as it was.
    */
   public void setReceiveInfo(
      String deviceName,
      List filePaths,
      String sessionId,
      String taskId,
      boolean useLocalSummary,
      int fileCount,
      long totalSize,
      TapRecvData tapData
   ) {
      this.deviceName = deviceName;
      this.filePaths = filePaths;
      this.sessionId = sessionId;
      this.transferTask = TaskManager.getInstance().findTask(taskId);
      this.useLocalSummary = useLocalSummary;
      this.fileCount = fileCount;
      this.totalSize = totalSize;
      this.tapData = tapData;
   }

   /**
    * Marks the share as shown, so a later error is displayed. The notification itself is posted
    * later from the helper's onProgressUpdate callback.
    */
   public void updateProgress(Context context, float progress, long remainingTime) {
      this.setNotificationShown(true);
      this.progressController.setProgress(progress, remainingTime);
   }

   /**
    * Dismisses the float tracker first, then passes the throttled post to progressController as a
    * callback. Success passes clearProgress true, and cancel and error pass false. The final
    * notification appears when the helper runs that callback, not at this call.
    */
   protected void scheduleShow(Notification notification, boolean clearProgress) {
      this.stateTracker.dismiss();
      this.progressController.completeOrReset(clearProgress, () -> this.showNotificationDelayed(notification));
   }

   public void setThumbnail(Bitmap thumb) {
      // Sets the thumbnail with type 5.
      this.remoteViewFactory.setThumb(thumb, 5);
   }

   /**
    * The dismissal is scheduled before the cancel notification is built and queued, and both use
    * the handler, so this must run on the main thread.
    */
   public void showCancelNotification(Context context) {
      MiShareLogger.info("ReceiveFocusNotification", "show receive cancel notification!");
      this.ensureMainThread();
      this.scheduleDismiss(context);
      Notification notification = this.buildCancelNotification(context);
      this.scheduleShow(notification, false);
   }

   /**
    * Does nothing, schedules no dismissal and posts nothing, unless a prompt or progress update
    * was shown earlier for this instance.
    */
   public void showErrorNotification(Context context) {
      if (!this.isNotificationShown()) {
         MiShareLogger.info(
            "ReceiveFocusNotification", "error, but notification is not shown, return"
         );
      } else {
         MiShareLogger.info("ReceiveFocusNotification", "show receive error notification!");
         this.ensureMainThread();
         this.scheduleDismiss(context);
         Notification notification = this.buildFailedNotification(context);
         this.scheduleShow(notification, false);
      }
   }

   /**
    * Every post, throttled or not, records the time that showNotificationDelayed measures against.
    */
   protected void notifyUser(Notification notification) {
      MiShareLogger.debug("ReceiveFocusNotification", "showNotification call notify!");
      this.notificationManager.notify(this.notificationId, notification);
      this.lastShowTime = SystemClock.elapsedRealtime();
   }

   protected void setNotificationShown(boolean shown) {
      this.notificationShown = shown;
   }

   /**
    * Wakes the screen, then posts at once without the 500ms throttle. It relies on setReceiveInfo
    * or setDeviceName for the device name and session.
    */
   public void showReceiveConfirm(Context context) {
      this.setNotificationShown(true);
      MiShareUtils.wakeUpScreen(context, 50L);
      Notification notification = this.buildConfirmBuilder(context).build();
      this.notifyUser(notification);
      MiShareLogger.info(
         "ReceiveFocusNotification", "show receive confirm notification!"
      );
   }

   /**
    * sessionId and deviceName are stored before building, because buildRemindBuilder reads both
    * from the fields.
    */
   public void showReceiveRemind(Context context, String sessionId, String deviceName) {
      this.setNotificationShown(true);
      this.sessionId = sessionId;
      this.deviceName = deviceName;
      MiShareUtils.wakeUpScreen(context, 50L);
      Notification notification = this.buildRemindBuilder(context).build();
      this.notifyUser(notification);
      MiShareLogger.info(
         "ReceiveFocusNotification", "show receive remind notification!"
      );
   }

   /**
    * No dismissal is scheduled, so the success notification stays until the user clears it. 3000ms
    * after the post is queued, the screen is woken only if it is still off.
    */
   public void showReceiveSuccess(Context context, FileInfo[] files) {
      MiShareLogger.info("ReceiveFocusNotification", "show receive success notification!");
      this.ensureMainThread();
      Notification notification = this.buildSuccessNotification(context, files);
      this.scheduleShow(notification, true);
      this.handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            if (MiShareUtils.isScreenOff(context)) {
               MiShareUtils.wakeUpScreen(context, 50L);
            }
         }
      }, 3000L);
   }

   /**
    * Builds inline instead of through a helper. It has the same float and updatable rules as the
    * confirm prompt but no floatTime, and its single cancel button and delete intent both come
    * from createAcceptIntent.
    */
   public void showWaitingAp(Context context) {
      this.setNotificationShown(true);
      MiShareLogger.info("ReceiveFocusNotification", "showWaitingAp");
      String title = context.getString(R.string.onehop_wait_for_connect_ap);
      String content = context
         .getResources()
         .getString(
            R.string.share_notification_receive_confirm_content, this.deviceName
         );
      Notification.Builder builder = createBaseBuilder(context)
         .setWhen(System.currentTimeMillis())
         .setShowWhen(true);
      Bundle extras = new Bundle();
      JSONObject jsonParams = new JSONObject();
      boolean updatable =
         !AppUtils.isAppInForeground() || MiShareUtils.isScreenLocked(context);

      try {
         boolean enableFloat =
            !GlobalStatusManager.getInstance().isTransformShowing();
         jsonParams.put("enableFloat", enableFloat);
         jsonParams.put("updatable", updatable);
         jsonParams.put("filterWhenNoPermission", false);
         jsonParams.put("reopen", "reopen");
      } catch (JSONException e) {
         throw new RuntimeException(e);
      }

      extras.putString("miui.focus.param.custom", jsonParams.toString());
      builder.addExtras(extras);
      PendingIntent cancelIntent =
         this.pendingIntentFactory.createAcceptIntent(context, this.notificationId, this.sessionId);
      RemoteViews compactView = this.remoteViewFactory
         .useTransferLayout()
         .setTitle(title)
         .setDescription(content)
         .hideButtons()
         .hideProgress()
         .hideFileSize()
         .showCancelButton()
         .setCancelIntent(cancelIntent)
         .buildCompactView();
      builder.setDeleteIntent(cancelIntent);
      builder.getExtras().putParcelable("miui.focus.rv", compactView);
      if (FocusNotificationHelper.useNormalStyle()) {
         builder.setContentTitle(title)
            .setContentText(content)
            .addAction(
               new Notification.Action.Builder(
                     R.drawable.ic_notification_small_icon,
                     context.getString(R.string.cancel),
                     cancelIntent
                  )
                  .build()
            );
      } else {
         builder.setCustomContentView(compactView);
      }

      Notification notification = builder.build();
      this.notifyUser(notification);
   }

   /**
    * status is passed through to buildWifiBuilder unchanged; see its code mapping.
    */
   public void showWifiConnecting(Context context, int status, String wifiName) {
      this.setNotificationShown(true);
      MiShareUtils.wakeUpScreen(context, 50L);
      Notification notification = this.buildWifiBuilder(context, status, wifiName).build();
      this.notifyUser(notification);
      MiShareLogger.info(
         "ReceiveFocusNotification", "show showWifiConnecting notification!"
      );
   }

   /**
    * Only resets the progress helper; whatever is posted under the id stays.
    */
   public void dismissProgress() {
      this.progressController.reset();
   }

   /**
    * Picks a thumbnail type for setThumb. A null bitmap gives 0. Otherwise it gives 2 when
    * FileUtils.hasFileItemInList matches the received paths against these, 3 when every path is a
    * live image, and 1 otherwise. The given paths are kept as thumbPaths even when the bitmap is
    * null.
    */
   public void updateThumbnail(List filePaths, Bitmap resultBitmap) {
      this.thumbPaths = filePaths;
      int type = 0;
      if (resultBitmap != null) {
         if (FileUtils.hasFileItemInList(this.filePaths, filePaths)) {
            type = 2;
         } else if (ShareFileUtils.isAllLiveImages(filePaths)) {
            type = 3;
         } else {
            type = 1;
         }
      }

      MiShareLogger.info(
         "ReceiveFocusNotification", "updateThumbInfo:" + type
      );
      this.remoteViewFactory.setThumb(resultBitmap, type);
   }

   /**
    * Same idea, decided by the first path's MIME. With a bitmap, a third-party app gives 4, video
    * gives 2, image gives 3 if all are live images and otherwise 1, and anything else gives 4. A
    * bitmap with a null or empty list keeps type 0.
    */
   public void updateThumbnailWithIcon(
      List filePaths, Bitmap resultBitmap, boolean is3rdApp
   ) {
      this.thumbPaths = filePaths;
      int type = 0;
      if (resultBitmap != null) {
         if (is3rdApp) {
            type = 4;
         } else if (filePaths != null && !filePaths.isEmpty()) {
            String firstPath = (String)filePaths.get(0);
            if (ShareFileUtils.isVideoMime(firstPath)) {
               type = 2;
            } else if (ShareFileUtils.isImageMime(firstPath)) {
               if (ShareFileUtils.isAllLiveImages(filePaths)) {
                  type = 3;
               } else {
                  type = 1;
               }
            } else {
               type = 4;
            }
         }
      }

      MiShareLogger.info(
         "ReceiveFocusNotification", "updateThumbInfo:" + type + ", useFileIcon=" + is3rdApp
      );
      this.remoteViewFactory.setThumb(resultBitmap, type);
   }

   /**
    * Attaches the tap payload only when one was set; otherwise the extras are left unchanged.
    */
   protected void putTapExtras(Bundle extras) {
      if (this.tapData != null) {
         extras.putParcelable("tap_recv_data", this.tapData);
      }

   }

   /**
    * Resets the progress helper before cancelling, so helper timers set up through postCallback
    * can be removed by the helper.
    */
   public void dismiss() {
      this.ensureMainThread();
      this.progressController.reset();
      this.notificationManager.cancel(this.notificationId);
   }

   protected void ensureMainThread() {
      // Compares loopers, so a background thread without a looper also fails this check.
      if (Looper.myLooper() != Looper.getMainLooper()) {
         throw new IllegalStateException("must run on UI thread");
      }
   }

   /**
    * Every call uses notificationId as request code and the same action and class, so with
    * FLAG_UPDATE_CURRENT all calls share one PendingIntent and the latest call's extras replace
    * the earlier ones. With null fileInfos the "file_info" list is left out.
    */
   protected PendingIntent createClickIntent(Context context, FileInfo[] fileInfos) {
      Bundle extras = new Bundle();
      Intent intent = new Intent(
         "com.miui.mishare.action.FOCUS_NOTIFICATION_RECEIVE_CLICK"
      );
      intent.setClass(context, LyraShareListenerService.class);
      extras.putInt("notification_id", this.notificationId);
      if (fileInfos != null) {
         extras.putParcelableArrayList(
            "file_info", new ArrayList<FileInfo>(Arrays.asList(fileInfos))
         );
      }

      this.putTapExtras(extras);
      intent.putExtras(extras);
      return PendingIntent.getService(
         context, this.notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
   }

   public int getNotificationId() {
      return this.notificationId;
   }

   /**
    * Returns 0 for contact tap data and the value unchanged otherwise. It is used for both total
    * size and remaining time.
    */
   protected long effectiveTime(long elapsedTime) {
      return TapDataUtil.isContact(this.tapData) ? 0L : elapsedTime;
   }

   /**
    * Wi-Fi tap data takes the tap-share branch here, but the subtitle and content getters below do
    * not include the Wi-Fi check. Normal receives use style 2 and tap shares use 11, counted
    * through getFileCount.
    */
   protected String getTitleText(Context context) {
      if (!TapDataUtil.isWifi(this.tapData) && !TapDataUtil.isBrowser(this.tapData) && !TapDataUtil.isContact(this.tapData) && !TapDataUtil.isSoundRecord(this.tapData) && !TapDataUtil.isNote(this.tapData)) {
         return this.useLocalSummary
            ? FileUtils.getReceivedFileDesc(context, this.fileCount, 2)
            : FileUtils.getFileDescForNotification(context, this.filePaths, this.thumbPaths, 2, this.transferTask);
      } else {
         return FileUtils.getDescForTapShare(context, 11, this.tapData, this.getFileCount());
      }
   }

   /**
    * Style 3 for normal receives and 12 for tap shares, used as the progress title.
    */
   protected String getSubtitleText(Context context) {
      return !TapDataUtil.isBrowser(this.tapData) && !TapDataUtil.isContact(this.tapData) && !TapDataUtil.isSoundRecord(this.tapData) && !TapDataUtil.isNote(this.tapData)
         ? (this.useLocalSummary
            ? FileUtils.getReceivedFileDesc(context, this.fileCount, 3)
            : FileUtils.getFileDescForNotification(context, this.filePaths, this.thumbPaths, 3, this.transferTask))
         : FileUtils.getDescForTapShare(context, 12, this.tapData, this.getFileCount());
   }

   /**
    * Yields "<description> | <device line>", where the description uses style 4 for normal
    * receives and 10 for tap shares. The device line is formatted even when deviceName is null or
    * empty.
    */
   protected String getContentText(Context context) {
      return !TapDataUtil.isBrowser(this.tapData) && !TapDataUtil.isContact(this.tapData) && !TapDataUtil.isSoundRecord(this.tapData) && !TapDataUtil.isNote(this.tapData)
         ? (this.useLocalSummary
               ? FileUtils.getReceivedFileDesc(context, this.fileCount, 4)
               : FileUtils.getFileDescForNotification(context, this.filePaths, this.thumbPaths, 4, this.transferTask))
            + " | "
            + context.getResources().getString(
               R.string.share_notification_receive_confirm_content, this.deviceName
            )
         : FileUtils.getDescForTapShare(context, 10, this.tapData, this.getFileCount())
            + " | "
            + context.getResources().getString(
               R.string.share_notification_receive_confirm_content, this.deviceName
            );
   }
}
