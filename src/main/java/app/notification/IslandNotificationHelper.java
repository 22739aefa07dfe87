/*
 * Turns share-task state into notifications that also carry island extras. Each public
 * buildTemplate method gets an IslandBundle.Builder from createBuilder, which holds the shared id,
 * timing and float settings. The method then adds its own buttons, both as JSON entries and as
 * real Notification actions. It finishes with applyTemplate or applyTemplate18, which fill in the
 * thumbnail, island areas and info block and write the extras, title, text and small icon into the
 * Notification.Builder. putThumbnail stores thumbnail flags as instance state that the same
 * template call reads right afterwards, and nothing here is synchronized. The fallback thumbnail,
 * task info and progress float throttle are set through their own methods before a build call.
 */
package app.notification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Handler;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.MiShareUtils;

import app.task.ShareTaskState;

import app.util2.AppUtils;
import app.util2.BitmapUtil;
import app.util2.FocusNotificationHelper;
import app.util2.MiShareLogger;

import app.status.GlobalStatusManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IslandNotificationHelper {
    private static final String TAG = "IslandNotificationHelper";

    /**
     * Keys shared between the JSON and the picture and action Bundles. A JSON pic or action field
     * names one of these, and the same key must be used in putPicture or putAction for the island
     * to find the item.
     */
    private static final String PARAM_PIC_ISLAND = "miui.focus.pic_island";
    private static final String PARAM_PIC_THUMBNAIL = "miui.focus.pic_thumbnail";
    private static final String PARAM_PIC_THUMBNAIL_DARK = "miui.focus.pic_thumbnailDark";
    private static final String PARAM_PIC_APP = "miui.focus.pic_app";
    private static final String PARAM_PIC_APP_ICON_PKG = "miui.focus.pic_appIconPkg";
    private static final String PARAM_PIC_WIFI = "wifi_connecting";
    private static final String PARAM_PIC_CANCEL = "miui.focus.pic_cancel";
    private static final String PARAM_PIC_CANCEL_DARK = "miui.focus.pic_cancelDark";
    private static final String PARAM_PIC_SINGLE = "miui.focus.pic_single";
    private static final String PARAM_PIC_SINGLE_DARK = "miui.focus.pic_singleDark";
    private static final String PARAM_PIC_LARGE_ISLAND_RIGHT = "miui.focus.pic_largeIslandRightIcon";
    private static final String ACTION_CANCEL = "miui.focus.action_cancel";
    private static final String ACTION_CONFIRM = "miui.focus.action_confirm";
    private static final String ACTION_SINGLE_PIC = "miui.focus.action_singlePic";
    private static final String ACTION_SINGLE_TEXT = "miui.focus.action_singleText";

    /**
     * Default values passed into createBuilder as timeout, islandTimeout and expandedTime; this
     * class does not convert their units.
     */
    private static final int DEFAULT_NOTIFY_TIMEOUT = 5;
    private static final int DEFAULT_ISLAND_TIMEOUT = 3600;
    private static final int DEFAULT_EXPANDED_TIME = 5;
    private static final int DEFAULT_PROGRESS_TIMEOUT = 720;

    private final Context context;
    /**
     * Appended to the package name to form notifyId, so builds with the same code always produce
     * the same id.
     */
    private final int notifyCode;
    /**
     * Set only at construction: the three-argument constructor sets it to true, and setTaskInfo
     * does not change it. Only such helpers ever run the foreground check in createBuilder.
     */
    private final boolean hasTaskInfo;

    /**
     * Written by putThumbnail and read by applyTemplate and applyTemplate18 in the same call, to
     * choose the dark profile key and whether to add an app icon.
     */
    private boolean hasDarkThumbnail = false;
    private boolean hasThumbnail = false;

    private Bitmap fallbackThumbnail;
    private ShareTaskState taskInfo;

    /**
     * Starts at -1, so the first updateValue call with any other value reports a change.
     */
    private int lastValue = -1;
    /**
     * Null unless initProgressManager created it; while it is null, buildTemplate12Progress uses
     * its enableFloat argument as given.
     */
    private ProgressFloatManager progressFloatManager;

    /**
     * @param notifyCode 用于区分通知的单个在途任务识别码
     */
   public IslandNotificationHelper(Context context, int notifyCode){
        // Without task info, createBuilder never checks the foreground activity, and putThumbnail
        // can only use the fallback thumbnail or the logo.
        this.context = context;
        this.notifyCode = notifyCode;
        this.hasTaskInfo = false;
   }

    /**
     * @param notifyCode 用于区分通知的单个在途任务识别码
     */
    public IslandNotificationHelper(Context context, int notifyCode, ShareTaskState taskInfo){
        this.context = context;
        this.notifyCode = notifyCode;
        this.taskInfo = taskInfo;
        this.hasTaskInfo = true;
    }


    //缩略图构造：如果没有thumbnail，使用logo代替
    private void putThumbnail(IslandBundle.Builder builder) {
        // Reset first so a dark key from an earlier build is not reused. There are three outcomes:
        // a task thumbnail with a dark variant is stored raw under both keys; a task thumbnail
        // alone is reshaped by file type; otherwise the fallback or the logo is used. hasThumbnail
        // ends false only in the logo case.
        hasDarkThumbnail = false;

        if (taskInfo!=null && taskInfo.getThumbnail()!=null) {
            hasThumbnail = true;
            Bitmap taskInner = taskInfo.getThumbnail();
            Bitmap taskInnerDark = taskInfo.getSecondaryThumbnail();
            // With a dark variant, both bitmaps go in unchanged, with no avatar or square
            // treatment, and the method returns early.
            if (taskInnerDark != null) {
                MiShareLogger.debug(TAG, "taskInner is light&dark");
                builder.putPicture(PARAM_PIC_THUMBNAIL, Icon.createWithBitmap(taskInner));
                builder.putPicture(PARAM_PIC_THUMBNAIL_DARK, Icon.createWithBitmap(taskInnerDark));
                hasDarkThumbnail = true;
                return;
            }

            Icon icon;
            int fileType = taskInfo.getNotificationFileType();
            // Every reshaped bitmap uses the same island icon size, read in pixels from resources.
            int size = context.getResources().getDimensionPixelSize(R.dimen.notification_island_icon_size);
            if (fileType == 2) {
                // 视频类型，使用视频icon+image
                MiShareLogger.debug(TAG, "taskInner is video");
                taskInner = BitmapUtil.createAvatar(context, taskInner, R.drawable.ic_island_video, size, true);
            } else if (fileType == 3) {
                // LivePhoto类型，使用Live Photo icon+image
                MiShareLogger.debug(TAG, "taskInner is live photo");
                taskInner = BitmapUtil.createAvatar(context, taskInner, R.drawable.ic_island_live_photo, size, true);
            } else if (fileType == 5) {
                // APK类型，直接使用原缩略图
                MiShareLogger.debug(TAG, "taskInner is app");
            } else {
                // 其他类型只放image
                MiShareLogger.debug(TAG, "taskInner is image");
                taskInner = BitmapUtil.createSquareIcon(context, taskInner, size, true);
            }
            icon = Icon.createWithBitmap(taskInner);
            builder.putPicture(PARAM_PIC_THUMBNAIL, icon);
            return;
        }

        Icon icon;
        // With no fallback, the round app logo fills the thumbnail slot and hasThumbnail stays
        // false. That later makes applyTemplate add the transparent app icon and applyTemplate18
        // drop the app icon key.
        if(fallbackThumbnail==null){
            hasThumbnail = false;
            MiShareLogger.debug(TAG, "use AppIcon");
            icon = Icon.createWithResource(context, R.drawable.ic_logo_mishare_round);
        }else{
            hasThumbnail = true;
            MiShareLogger.debug(TAG, "use fallback thumbnail");

            int size = context.getResources().getDimensionPixelSize(R.dimen.notification_island_icon_size);
            Bitmap fallback = BitmapUtil.createSquareIcon(context, fallbackThumbnail,size, true);
            icon = Icon.createWithBitmap(fallback);
        }

        builder.putPicture(PARAM_PIC_THUMBNAIL,icon);
    }


    /**
     * Every button action uses the same done icon; only the title and the PendingIntent differ.
     */
    private Notification.Action createAction(String title,PendingIntent pi){
        return new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_notification_island_small_icon_done), title, pi).build();
    }


    /**
     * Collects the settings every template shares. notifyId is the package name followed by
     * notifyCode (package p and code 7 give p7). The island is marked updatable. The small island
     * picture is put under the island key that later island areas reference. Here showIconFirst
     * only adds a highlight color; applyTemplate uses it again to choose the small icon.
     */
    private IslandBundle.Builder createBuilder(
            boolean enableFloat,
            int timeout,
            int islandTimeout,
            int expandedTime,
            String title,
            int smallIslandIcon,
            boolean showIconFirst) throws JSONException {

        boolean isIslandFirstFloat = true;
        // The check runs only for helpers constructed with task info, and when it passes it
        // overrides whatever enableFloat the caller passed.
        if (hasTaskInfo && isTopActivityAllowed()){
            //前台为分享相关界面时，不展示浮窗，静默更新Island
            isIslandFirstFloat = false;
            enableFloat = false;
        }

        IslandBundle.Builder islandBuilder = new IslandBundle.Builder()
                .setNotifyId(context.getPackageName() + notifyCode)
                .setIslandFirstFloat(isIslandFirstFloat)
                .setEnableFloat(enableFloat)
                .setTimeout(timeout)
                .setUpdatable(true)
                .setReopen("reopen")
                .setFilterWhenNoPermission(false)
                .setIslandProperty(1)
                .setIslandPriority(1)
                .setIslandOrder(true)
                .setIslandTimeout(islandTimeout)
                .setExpandedTime(expandedTime)
                .setTicker(title)
                .setAodTitle(title)
                .putPicture(PARAM_PIC_ISLAND, Icon.createWithResource(context, smallIslandIcon));
        if (showIconFirst) {
            islandBuilder.setHighlightColor("#FFFA4238");
        }
        return islandBuilder;
    }


    private void applyTemplate(
            Notification.Builder builder,
            IslandBundle.Builder island,
            String title,
            String content,
            String islandText,
            int progress,
            JSONArray buttonArray,
            boolean showIconFirst,
            String animIconKey) throws JSONException {

        putThumbnail(island);

        // For progress 0 and up, setProgressIsland writes both areas with the island picture key,
        // so the separate small and big island calls are skipped. Otherwise, -2 selects the
        // animated small island and any other negative value the plain logo small island.
        if(progress>=0){
            //发送进度：大岛进度
            island.setProgressIsland(PARAM_PIC_ISLAND, progress, "#3482FF", "#33FFFFFF");
        }else{
            //大岛、小岛信息设置
            if (progress == -2) {
                //小岛显示连接中动图
                island.setSmallIsland(2, PARAM_PIC_WIFI);
            } else {
                //小岛固定logo
                island.setSmallIsland(1, PARAM_PIC_ISLAND);
            }
            //大岛，带可展示图标是带图标右icon，否则仅文本
            if(animIconKey==null||animIconKey.isEmpty()) {
                // A null or empty animIconKey gives a text big island with the highlight flag from
                // showIconFirst. Otherwise the right side shows the picture under animIconKey,
                // which the caller must already have put.
                island.setBigIslandText(islandText, PARAM_PIC_ISLAND, showIconFirst);
            }else{
                island.setBigIslandImageText(PARAM_PIC_ISLAND, animIconKey);
            }
        }


        //Chat信息设置
        //没有缩略图使用appicon
        String appIconPkgId = "";
        // Without a real thumbnail, the transparent logo is stored under the app icon key and that
        // key is passed on. With a thumbnail, the empty string makes setChatInfo skip appIconPkg.
        if(!hasThumbnail) {
            island.putPicture(PARAM_PIC_APP_ICON_PKG, Icon.createWithResource(context, R.drawable.ic_logo_transparent));
            appIconPkgId = PARAM_PIC_APP_ICON_PKG;
        }
        // Both profile fields point to the light thumbnail key unless putThumbnail stored a dark
        // variant. A null buttonArray leaves out the actions field.
        island.setChatInfo(
                PARAM_PIC_THUMBNAIL,
                hasDarkThumbnail ? PARAM_PIC_THUMBNAIL_DARK : PARAM_PIC_THUMBNAIL,
                title,
                content,
                appIconPkgId,
                buttonArray);

        // build() runs once here, after every island setter, so the serialized string includes
        // everything above; the small icon choice follows showIconFirst.
        builder.addExtras(island.build().getBundle())
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(showIconFirst ?  R.drawable.ic_notification_island_small_icon : R.drawable.ic_notification_island_small_icon_done);

    }


    /**
     * @param builder            Notification builder
     * @param island             IslandNotificationBuilder
     * @param title              title
     * @param content            content
     * @param islandText         island BigIsland Text
     * @param isExpandButton     true时使用缩略图与动画图文样式，否则使用基础信息样式
     * **/
    private void applyTemplate18(
            Notification.Builder builder,
            IslandBundle.Builder island,
            String title,
            String content,
            String islandText,
            boolean isExpandButton,
            JSONArray buttonArray) throws JSONException {


        //大岛，全文本带图标
        island.setSmallIsland(1, PARAM_PIC_ISLAND)
                .setBigIslandText(islandText, PARAM_PIC_ISLAND, false);

        // Always uses the logo small island and a plain text big island without highlight.
        // isExpandButton chooses between the animated icon-text block with a thumbnail and the
        // base info block. Only the first path calls putThumbnail, so the thumbnail flags are
        // refreshed only there.
        String appIconPkgId = PARAM_PIC_APP;

        if(isExpandButton) {
            putThumbnail(island);
            // With a thumbnail, the round logo is added as the app icon. Without one, the
            // thumbnail slot already holds that logo, so an empty key makes setAnimTextInfo skip
            // picInfo.
            if (hasThumbnail) {
                island.putPicture(appIconPkgId, Icon.createWithResource(context, R.drawable.ic_logo_mishare_round));
            }else{
                appIconPkgId = "";
            }
            island.setAnimTextInfo(
                    PARAM_PIC_THUMBNAIL,
                    hasDarkThumbnail ? PARAM_PIC_THUMBNAIL_DARK : PARAM_PIC_THUMBNAIL,
                    title,
                    content,
                    appIconPkgId,
                    buttonArray);
        }else{
            // The base info path always shows the logo under the app icon key and ignores any
            // thumbnail.
            island.putPicture(appIconPkgId, Icon.createWithResource(context, R.drawable.ic_logo_mishare_round));
            island.setBaseInfo(title, content, appIconPkgId, buttonArray);
        }

        builder.addExtras(island.build().getBundle());
        builder.setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_notification_island_small_icon_done);
    }


    /**
     * Builds one text button entry. When pendingIntent is non-null, it also creates a real action,
     * registers it on both the notification builder and the island action Bundle under actionKey,
     * and points the JSON at that key. With a null intent, the entry holds only the title and
     * colors and has no action. colorLight becomes the title color, colorDark the background and
     * colorDarkBg the dark background; the dark title color is fixed.
     */
    private JSONObject createActionJson(
            Notification.Builder builder,
            IslandBundle.Builder island,
            int strResId,
            String colorLight,
            String colorDark,
            String colorDarkBg,
            String actionKey,
            android.app.PendingIntent pendingIntent,
            boolean overlayModel) throws JSONException {

        String buttonText = context.getString(strResId);
        JSONObject json = new JSONObject();
        // overlayModel only adds type 2; otherwise no type field is written.
        if (overlayModel) {
            json.put("type", 2);
        }
        json.put("actionTitle", buttonText);
        json.put("actionTitleColor", colorLight);
        json.put("actionTitleColorDark", "#FFFFFF");
        json.put("actionBgColor", colorDark);
        json.put("actionBgColorDark", colorDarkBg);

        if(pendingIntent!=null) {
            Notification.Action buttonAction = createAction(buttonText, pendingIntent);
            builder.addAction(buttonAction);
            island.putAction(actionKey, buttonAction);
            json.put("action", actionKey);
        }

        return json;
    }



    /**
     * Returns a one-element array: a cancel button drawn with a progress ring at the given
     * progress. It references the cancel icon keys, so those pictures must already be in the
     * Bundle. The action is set only for a non-empty actionKey, which in buildTemplate12Progress
     * means a cancel intent was given. actionKey must not be null.
     */
    private JSONArray createProgressActions(int progress, String actionKey) throws JSONException {
        JSONObject cancelProgressJsonObject = new JSONObject();
        JSONObject progressInfoJsonObject = new JSONObject();

        progressInfoJsonObject.put("progress", progress);
        progressInfoJsonObject.put("colorProgress", "#3482FF");
        progressInfoJsonObject.put("colorProgressDark", "#3482FF");
        progressInfoJsonObject.put("colorProgressEnd", "#1A000000");
        progressInfoJsonObject.put("colorProgressEndDark", "#33FFFFFF");
        progressInfoJsonObject.put("isCCW", true);

        cancelProgressJsonObject.put("progressInfo", progressInfoJsonObject);
        cancelProgressJsonObject.put("type", 1);
        cancelProgressJsonObject.put("actionTitle", context.getString(R.string.cancel));
        cancelProgressJsonObject.put("actionIcon", PARAM_PIC_CANCEL);
        cancelProgressJsonObject.put("actionIconDark", PARAM_PIC_CANCEL_DARK);
        if(!actionKey.isEmpty()){
            cancelProgressJsonObject.put("action", actionKey);
        }


        JSONArray  actions = new JSONArray();
        actions.put(cancelProgressJsonObject);

        return actions;
    }


    /**
     * @param builder             普通通知builder
     * @param decorStrResId       长条通知标题
     * @param content             Notification content
     * @param floatNotifyStrResId 岛、浮窗标题
     * @param smallIslandIcon     岛小图标
     */
    public void buildTemplate12NoButton(Notification.Builder builder,
                                        @StringRes int decorStrResId,
                                        String content,
                                        @StringRes int floatNotifyStrResId,
                                        @DrawableRes int smallIslandIcon) {

        // The float text serves as both the ticker and the big island text. Passing -1 as progress
        // and null as animIconKey selects the logo small island and a text big island. The island
        // timeout here is 10 rather than the 3600 default. showIconFirst true adds the highlight
        // color and picks the other small icon, and the null button array means no buttons.
        String islandText = context.getString(floatNotifyStrResId);

        try {
            //岛模版构造：
            applyTemplate(
                    builder,
                    createBuilder(true,
                            DEFAULT_NOTIFY_TIMEOUT,
                            10,
                            DEFAULT_EXPANDED_TIME,
                            islandText,
                            smallIslandIcon,
                            true),
                    context.getString(decorStrResId),
                    content,
                    islandText,
                    -1,
                    null,
                    true,
                    null);
        } catch (JSONException e) {
            // JSON errors are only logged. Since addExtras is the last island step in
            // applyTemplate, a failure leaves the Notification.Builder without island extras.
            logError("buildTemplate12NoButtonNotification", e);
        }

    }

    /**
     * 带有图片按钮的岛通知+构造相同的长条通知
     *
     * @param builder             普通通知builder
     * @param title         Notification title
     * @param content             Notification content
     * @param floatNotifyStrResId 岛提示内容
     * @param singlePicId         按钮（普通）
     * @param singlePicDarkId     按钮（暗黑）
     * @param pendingIntent       按钮PendingIntent
     * @param enableFloat         是否展示浮窗
     * @param notifyTimeout       浮窗通知展示时长
     * @param islandTimeout       小岛展示时长
     * @param smallIslandIcon     小岛显示icon
     * @param animatedTextIcon    是否在大岛右侧展示完成icon
     * @param animTextKey         按钮标题
     *
     */
    public void buildTemplate12PicButton(
            Notification.Builder builder,
            String title,
            String content,
            @StringRes int floatNotifyStrResId,
            @DrawableRes int singlePicId,
            @DrawableRes int singlePicDarkId,
            android.app.PendingIntent pendingIntent,
            boolean enableFloat,
            int notifyTimeout,
            int islandTimeout,
            @DrawableRes int smallIslandIcon,
            boolean animatedTextIcon,
            String animTextKey) {

        // decorText serves as the ticker and the big island text, while title and content go to
        // the chat block.
        String decorText = context.getString(floatNotifyStrResId);

        try {


            IslandBundle.Builder islandNotificationBuilder = createBuilder(
                    enableFloat,
                    notifyTimeout,
                    islandTimeout,
                    DEFAULT_EXPANDED_TIME,
                    decorText,
                    smallIslandIcon,
                    false);

            JSONArray buttonArray = null;

            // -1 for either drawable id skips the picture button entirely and leaves buttonArray
            // null.
            if (singlePicId!=-1 && singlePicDarkId!=-1) {
                islandNotificationBuilder.putPicture(PARAM_PIC_SINGLE, Icon.createWithResource(context, singlePicId));
                islandNotificationBuilder.putPicture(PARAM_PIC_SINGLE_DARK, Icon.createWithResource(context, singlePicDarkId));

                JSONObject picActionJsonObject = new JSONObject();
                picActionJsonObject.put("type", 0);
                picActionJsonObject.put("actionIcon", PARAM_PIC_SINGLE);
                picActionJsonObject.put("actionIconDark", PARAM_PIC_SINGLE_DARK);

                // When an intent exists, the action is always registered in the island Bundle. It
                // is added to the notification's own buttons, and the entry gets a title, only
                // when animTextKey is non-empty; animTextKey must be non-null here.
                if (pendingIntent != null) {
                    Notification.Action picAction = createAction(animTextKey, pendingIntent);
                    if (!animTextKey.isEmpty()) {
                        builder.addAction(picAction);
                        picActionJsonObject.put("actionTitle", animTextKey);
                    }

                    islandNotificationBuilder.putAction(ACTION_SINGLE_PIC, picAction);
                    picActionJsonObject.put("action", ACTION_SINGLE_PIC);
                }

                buttonArray = new JSONArray();
                buttonArray.put(picActionJsonObject);
            }

            String animIconKey = null;
            // animatedTextIcon switches the big island from text to image-text, with the done icon
            // on the right under the right-icon key.
            if(animatedTextIcon){
                islandNotificationBuilder.putPicture(PARAM_PIC_LARGE_ISLAND_RIGHT,
                        Icon.createWithResource(context, R.drawable.ic_notification_island_done));

                animIconKey = PARAM_PIC_LARGE_ISLAND_RIGHT;
            }

            applyTemplate(builder, islandNotificationBuilder, title, content, decorText, -1, buttonArray, false, animIconKey);

        } catch (JSONException e) {
            logError("buildTemplate12PicButtonNotification",e);
        }


    }



    /**
     * With a progress float manager, show() starts its timer on the first call and isActive() then
     * decides whether to float, so floats stop once that window ends until dismiss is called;
     * without a manager, enableFloat is used. The island text is the progress put through
     * R.string.progress_ratio, e.g. 45.
     */
    public void buildTemplate12Progress(
            Notification.Builder builder,
            String contentText,
            int progress,
            long eta,
            boolean enableFloat,
            PendingIntent deleteIntent,
            PendingIntent cancelIntent) {

        MiShareLogger.debug(TAG, "send progress: " + progress);
        boolean notifyFloat = enableFloat;
        if(progressFloatManager!=null) {
            progressFloatManager.show();
            notifyFloat = progressFloatManager.isActive();
        }
        // Each build refreshes the shown time and sets the delete intent again.
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        builder.setDeleteIntent(deleteIntent);


        String islandText = context.getString(R.string.progress_ratio, progress);
        try {
            IslandBundle.Builder island = createBuilder(
                    notifyFloat,
                    DEFAULT_PROGRESS_TIMEOUT,
                    DEFAULT_ISLAND_TIMEOUT,
                    DEFAULT_EXPANDED_TIME,
                    islandText,
                    R.drawable.ic_notification_island_small_icon_done,
                    false);

            // The cancel icons are always put, because createProgressActions always references
            // them, even when there is no cancel intent.
            island.putPicture(PARAM_PIC_CANCEL, Icon.createWithResource(context, R.drawable.ic_notification_island_progress_cancel_light));
            island.putPicture(PARAM_PIC_CANCEL_DARK, Icon.createWithResource(context, R.drawable.ic_notification_island_progress_cancel_dark));

            String actionKey = "";
            // Without a cancel intent, actionKey stays empty and the cancel entry gets no action.
            if(cancelIntent!=null) {
                Notification.Action buttonAction = createAction(context.getString(R.string.cancel), cancelIntent);
                builder.addAction(buttonAction);
                island.putAction(ACTION_CANCEL, buttonAction);
                actionKey = ACTION_CANCEL;
            }

            // The system bar is clamped to 100, but the island gets the raw value: 120 shows a
            // full bar while the island progress field carries 120.
            builder.setProgress(100, Math.min(progress, 100), false);

            String timeRemaining = MiShareUtils.formatSize(eta);
            // progress is passed through, so a value of 0 or more selects the progress island and
            // a negative one falls back to a logo or animated small island.
            applyTemplate(
                    builder,
                    island,
                    contentText,
                    timeRemaining,
                    islandText,
                    progress,
                    createProgressActions(progress, actionKey),
                    false,
                    null);
        } catch (JSONException e) {
            logError("buildTemplate12ProgressButtonNotification", e);
        }
    }


    /**
     * 带取消按钮的岛通知，大岛文本、可带进度
     *
     * @param builder             普通通知builder
     * @param title         Notification title
     * @param content             Notification content
     * @param floatNotifyStrResId 岛提示内容
     * @param smallIslandIcon     岛小图标
     * @param pendingIntent       按钮PendingIntent
     * @param overrideTimeSec     浮窗通知展示时长
     * @param progress            进度值 <0时不设置进度
     *
     **/
    public void buildTemplate12TextButton(
            Notification.Builder builder,
            String title,
            String content,
            @StringRes int floatNotifyStrResId,
            @DrawableRes int smallIslandIcon,
            PendingIntent pendingIntent,
            int overrideTimeSec,
            int progress){

        // Adds one cancel button in overlay form (type 2); its PendingIntent may be null. progress
        // below 0 means no progress island, and -2 in particular shows the animated small island.
        // The float timeout comes from overrideTimeSec.
        String islandText = context.getString(floatNotifyStrResId);

        try {
            IslandBundle.Builder island = createBuilder(
                    true,
                    overrideTimeSec,
                    DEFAULT_ISLAND_TIMEOUT,
                    DEFAULT_EXPANDED_TIME,
                    islandText,
                    smallIslandIcon,
                    false);

            JSONObject cancelJsonObject = createActionJson(
                    builder,
                    island,
                    R.string.cancel,
                    "#CC000000",
                    "#0F000000",
                    "#1FFFFFFF",
                    ACTION_CANCEL,
                    pendingIntent,
                    true);

            JSONArray buttonArray = new JSONArray();
            buttonArray.put(cancelJsonObject);

            applyTemplate(builder, island, title, content, islandText, progress, buttonArray, false, null);
        } catch (JSONException e) {
            logError("buildTemplate12TextButtonNotification", e);
        }

    }



    /**
     * Skips applyTemplate: no thumbnail, small island area, chat info or buttons are set. It
     * writes only a highlighted text big island plus the icon-text block built from the same text
     * and content. setIconText returns void, so it must stay last in the chain.
     */
    public void buildTemplate14NoPic(Notification.Builder builder,
                                     @StringRes int decorStrResId,
                                     String content) {

        String islandText = context.getString(decorStrResId);

        try {
            IslandBundle.Builder islandBuilder = createBuilder(
                    true,
                    DEFAULT_NOTIFY_TIMEOUT,
                    10,
                    DEFAULT_EXPANDED_TIME,
                    islandText,
                    R.drawable.ic_notification_island_small_icon,
                    true);

            islandBuilder.setBigIslandText(islandText, PARAM_PIC_ISLAND, true)
                    .setIconText(islandText, content);

            // The title and small icon match the highlighted case in applyTemplate.
            builder.addExtras(islandBuilder.build().getBundle());

            builder.setContentTitle(islandText)
                    .setContentText(content)
                    .setSmallIcon(R.drawable.ic_notification_island_small_icon);
        } catch (JSONException e) {
            logError("buildTemplate14NoPicNotification", e);
        }
    }



    /**
     * @param builder             普通通知builder
     * @param titleStrResId       Notification title
     * @param content             Notification content
     * @param floatNotifyStrResId 岛提示内容
     * @param animTextStrResId    按钮text
     * @param pendingIntent       按钮PendingIntent
     *
     */
    public void buildTemplate18TextButton(
            Notification.Builder builder,
            @StringRes int titleStrResId,
            String content,
            @StringRes int floatNotifyStrResId,
            @StringRes int animTextStrResId,
            PendingIntent pendingIntent) {

        // Adds a single non-overlay text button, followed by the base info layout of
        // applyTemplate18; with a null intent the button has no action. The float timeout is 720.
        String islandText = context.getString(floatNotifyStrResId);

        try {


            IslandBundle.Builder islandNotificationBuilder = createBuilder(
                    true,
                    720,
                    DEFAULT_ISLAND_TIMEOUT,
                    DEFAULT_EXPANDED_TIME,
                    islandText,
                    R.drawable.ic_notification_island_small_icon_done,
                    false);

            JSONObject picActionJsonObject = createActionJson(
                    builder,
                    islandNotificationBuilder,
                    animTextStrResId,
                    "#CC000000",
                    "#14000000",
                    "#1FFFFFFF",
                    ACTION_SINGLE_TEXT,
                    pendingIntent,
                    false);

            JSONArray buttonArray = new JSONArray();
            buttonArray.put(picActionJsonObject);


            applyTemplate18(
                    builder,
                    islandNotificationBuilder,
                    context.getString(titleStrResId),
                    content,
                    islandText,
                    false,
                    buttonArray);

        } catch (JSONException e) {
            logError("buildTemplate18TextButtonNotification",e);
        }


    }


    /**
     * @param builder             普通通知builder
     * @param title         Notification title
     * @param content             Notification content
     * @param floatNotifyStrResId 岛提示内容
     * @param smallIslandIcon     岛小图标
     * @param notifyTimeout       浮窗通知展示时长
     * @param isLongShow          为true时使用默认展开时长，否则按浮窗通知展示时长延长
     * @param cancelStrResId      取消text
     * @param cancelIntent        取消PendingIntent
     * @param confirmTextResId    确认text
     * @param confirmIntent       确认PendingIntent
     *
     */
    public void buildTemplate18TwoTextButton(
            Notification.Builder builder,
            String title,
            String content,
            @StringRes int floatNotifyStrResId,
            @DrawableRes int smallIslandIcon,
            int notifyTimeout,
            boolean isLongShow,
            @StringRes int cancelStrResId,
            PendingIntent cancelIntent,
            @StringRes int confirmTextResId,
            PendingIntent confirmIntent) {

        String floatText = context.getString(floatNotifyStrResId);

        // isLongShow true keeps the default expanded time of 5; false adds notifyTimeout times 60,
        // so notifyTimeout 5 gives 5 + 300 = 305.
        int expandedTime = isLongShow ? DEFAULT_EXPANDED_TIME : DEFAULT_EXPANDED_TIME + notifyTimeout * 60;

        try {

            IslandBundle.Builder island = createBuilder(
                    true,
                    notifyTimeout,
                    DEFAULT_ISLAND_TIMEOUT,
                    expandedTime,
                    floatText,
                    smallIslandIcon,
                    false);

            // Cancel is created before confirm, which fixes their order in the button array and in
            // the notification's own actions.
            JSONObject cancelJsonObject = createActionJson(
                    builder,
                    island,
                    cancelStrResId,
                    "#CC000000",
                    "#14000000",
                    "#1FFFFFFF",
                    ACTION_CANCEL,
                    cancelIntent,
                    false);

            JSONObject confirmJsonObject = createActionJson(
                    builder,
                    island,
                    confirmTextResId,
                    "#FFFFFF",
                    "#3482FF",
                    "#3482FF",
                    ACTION_CONFIRM,
                    confirmIntent,
                    false);

            JSONArray buttonArray = new JSONArray();
            buttonArray.put(cancelJsonObject);
            buttonArray.put(confirmJsonObject);

            // true selects the thumbnail and animated icon-text layout.
            applyTemplate18(builder, island, title, content, floatText, true, buttonArray);


        } catch (JSONException e) {
            logError("buildTemplate18TwoTextButtonNotification",e);
        }

    }




    private void logError(String tag, JSONException e) {
        MiShareLogger.errorWithThrowable(TAG, tag, e);
    }


    /**
     * Reports whether the front activity is one where the share flow is already on screen. That
     * means the system chooser, the activity of this package named in the check, or the gallery
     * package named in the check while the global status reports the device list as showing. Null
     * task info or a null top activity yields false.
     */
    private boolean isTopActivityAllowed(){
        ActivityManager.RunningTaskInfo topTaskInfo = AppUtils.getTopTaskInfo(context);
        if (topTaskInfo != null && topTaskInfo.topActivity != null) {
            String topActivityName = topTaskInfo.topActivity.getClassName();
            String topPackageName = topTaskInfo.topActivity.getPackageName();
            MiShareLogger.debug(TAG, "top resume info: " + topPackageName + " / " + topActivityName);
            if (("com.android.intentresolver".equals(topPackageName) && "com.android.intentresolver.ChooserActivity".equals(topActivityName))
                    || (context.getPackageName().equals(topPackageName) && "com.miui.mishare.activity.TransActivity".equals(topActivityName))) {
                return true;
            } else //同时判断下图库界面前置
                return "com.miui.gallery".equals(topPackageName) && GlobalStatusManager.getInstance().isDeviceListViewShowing();
        }
        return false;
    }



    /**
     * 值更新，true有信息，false无改变
     * */
    public boolean updateValue(int value){
        // Lets callers skip rebuilding for a repeated value: calls with 10, 10, 11 return true,
        // false, true. Because lastValue starts at -1, a first call with -1 returns false.
        if (lastValue==value) {
            return false;
        }
        lastValue = value;
        return true;
    }



    /**
     * Only stops the float timer; if the float window has already ended, the manager stays
     * inactive.
     */
    public void onDismiss() {
        if(progressFloatManager!=null){
            progressFloatManager.dismiss();
        }
    }

    public void initProgressManager(Handler handler) {
        // The float throttle is created only when the island feature is off; otherwise progress
        // floats follow enableFloat directly.
        if(!FocusNotificationHelper.isIslandFeatureEnabled()){
            progressFloatManager = new ProgressFloatManager(handler);
        }
    }

    /**
     * Used only when there is no task thumbnail; it is squared to the island icon size on each
     * build.
     */
    public void setFallbackThumbnail(Bitmap placeHolder){
        fallbackThumbnail = placeHolder;
    }


    /**
     * Replaces the thumbnail source for later builds but leaves hasTaskInfo unchanged.
     */
    public void setTaskInfo(ShareTaskState taskInfo) {
        this.taskInfo = taskInfo;
    }
}
