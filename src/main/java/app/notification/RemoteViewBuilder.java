/*
 * Assembles the RemoteViews for a transfer notification. A use...Layout call creates a fresh
 * RemoteViews from one of five layouts. The chained setters then queue visibility, text, click and
 * bitmap changes on it, and buildCompactView or buildDecoView finishes by setting the thumbnail,
 * marker and progress bitmap before returning that same object. Thumbnail, progress and marker
 * type live in fields, so they survive a layout switch, while changes queued on the RemoteViews do
 * not. Progress images come from renderers that are created on first need and reused on later
 * builds.
 */
package app.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.MiShareUtils;

import app.ui.progress.RingProgressIcon;
import app.ui.progress.CrossProgressIcon;

import app.util2.MiShareLogger;

import app.display.DimenUtils;

import app.util2.BitmapUtil;

public class RemoteViewBuilder {
    /**
     * Badged thumbnail set by setThumb; while it is null, getThumbnail falls back to the
     * constructor icon.
     */
    private Bitmap thumbnail;
    /**
     * Null until a use...Layout method runs, and every setter and both build methods dereference
     * it, so a layout must be chosen first.
     */
    private RemoteViews remoteViews;
    private final Context context;
    private final int thumbSize;
    /**
     * Percent from setProgress, divided by 100 when drawn; the default -1, or any negative value,
     * means no progress bitmap is set.
     */
    private int progress = -1;
    /**
     * Marker type from setThumb: 2 shows the play marker, 3 the live photo marker, and 4 builds
     * the badge with its last flag false; the default 1 shows neither marker.
     */
    private int progressType = 1;
    private final Bitmap icon;
    /**
     * Both renderers are created by the build methods on first need and then cached, so their
     * sizes are fixed by the first build that uses them.
     */
    private RingProgressIcon progressRenderer;
    private CrossProgressIcon decoProgressRenderer;

    public RemoteViewBuilder(Context context, int thumbSize, Bitmap icon) {
        this.context = context;
        this.thumbSize = thumbSize;
        this.icon = icon;
    }

    public RemoteViews buildCompactView() {
        // If setThumb produced no thumbnail and the constructor icon is also null, no bitmap is
        // set and the image view keeps what the layout defines.
        Bitmap thumbnail = getThumbnail();

        if (thumbnail != null) {
            remoteViews.setImageViewBitmap(R.id.focus_notification_image_view, thumbnail);
        }

        // type 2 shows the play marker, type 3 the live photo marker
        remoteViews.setViewVisibility(R.id.focus_notification_play,
                progressType == 2 ? View.VISIBLE : View.GONE);
        remoteViews.setViewVisibility(R.id.focus_notification_live_photo,
                progressType == 3 ? View.VISIBLE : View.GONE);

        // For example, setProgress(45) draws the ring at 45 / 100f = 0.45, on a ring renderer
        // sized from thumbSize.
        if (progress >= 0) {
            if (progressRenderer == null) {
                progressRenderer = new RingProgressIcon(context, thumbSize);
            }
            Bitmap progressIcon = progressRenderer.render(progress / 100f);
            remoteViews.setImageViewBitmap(R.id.focus_notification_progress, progressIcon);
        }
        // Returns the builder's own RemoteViews, so building twice hands back the same object with
        // both rounds of changes queued on it.
        return remoteViews;
    }

    public RemoteViews buildDecoView() {
        Bitmap thumbnail = getThumbnail();

        if (thumbnail != null) {
            remoteViews.setImageViewBitmap(R.id.focus_notification_image_view, thumbnail);
        }

        remoteViews.setViewVisibility(R.id.focus_notification_play,
                progressType == 2 ? View.VISIBLE : View.GONE);
        remoteViews.setViewVisibility(R.id.focus_notification_live_photo,
                progressType == 3 ? View.VISIBLE : View.GONE);

        if (progress >= 0) {
            if (decoProgressRenderer == null) {
                // The deco renderer draws into a fixed 83 x 38 dp area converted to pixels for
                // this context, independent of thumbSize.
                int width = DimenUtils.dpToPx(context, 83f);
                int height = DimenUtils.dpToPx(context, 38f);
                decoProgressRenderer = new CrossProgressIcon(context, width, height);
            }

            // Below Android 12 (API 31) no progress bitmap is set on the deco layout, so that
            // image keeps what the layout defines.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Bitmap progressIcon ;
                // The dark variant is recognised by the layout id set in useDecoDarkLayout; every
                // other layout gets the light drawing.
                if(remoteViews.getLayoutId() == R.layout.focus_notification_transfer_progress_deco_dark){
                    progressIcon = decoProgressRenderer.renderOnDark(progress / 100f);
                }else {
                    progressIcon = decoProgressRenderer.renderOnLight(progress / 100f);
                }
                remoteViews.setImageViewBitmap(R.id.focus_notification_progress, progressIcon);
            }
        }
        return remoteViews;
    }

    public Bitmap getThumbnail() {
        return thumbnail == null ? icon : thumbnail;
    }

    public RemoteViewBuilder hideButtons() {
        remoteViews.setViewVisibility(R.id.focus_notification_button_container, View.GONE);
        return this;
    }

    /**
     * Shows the container with both buttons, whereas showCancelButton and showFinishButton show it
     * with only one of them.
     */
    public RemoteViewBuilder showButtons() {
        remoteViews.setViewVisibility(R.id.focus_notification_button_container, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.focus_notification_cancel, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.focus_notification_finish, View.VISIBLE);
        return this;
    }

    public RemoteViewBuilder showCancelButton() {
        remoteViews.setViewVisibility(R.id.focus_notification_button_container, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.focus_notification_cancel, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.focus_notification_finish, View.GONE);
        return this;
    }

    /**
     * Like every setter, the intent is queued on the current RemoteViews and is discarded if a
     * use...Layout method runs afterwards.
     */
    public RemoteViewBuilder setCancelIntent(PendingIntent intent) {
        remoteViews.setOnClickPendingIntent(R.id.focus_notification_cancel, intent);
        return this;
    }

    public RemoteViewBuilder setFinishIntent(PendingIntent intent) {
        remoteViews.setOnClickPendingIntent(R.id.focus_notification_finish, intent);
        return this;
    }

    public RemoteViewBuilder setDescription(String desc) {
        // Null and empty strings both hide the description instead of showing blank text.
        if (TextUtils.isEmpty(desc)) {
            MiShareLogger.info("RemoteViewBuilder", "setContent| desc is null");
            remoteViews.setViewVisibility(R.id.focus_notification_describe, View.GONE);
            return this;
        }

        MiShareLogger.info("RemoteViewBuilder", "setContent| desc:" + desc);
        remoteViews.setViewVisibility(R.id.focus_notification_describe, View.VISIBLE);
        remoteViews.setTextViewText(R.id.focus_notification_describe, desc);
        return this;
    }

    public RemoteViewBuilder hideDescription() {
        remoteViews.setViewVisibility(R.id.focus_notification_describe, View.GONE);
        return this;
    }

    public RemoteViewBuilder showFinishButton() {
        remoteViews.setViewVisibility(R.id.focus_notification_button_container, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.focus_notification_cancel, View.GONE);
        remoteViews.setViewVisibility(R.id.focus_notification_finish, View.VISIBLE);
        // Only the finish button gets a content description, taken from the view_file string.
        remoteViews.setContentDescription(R.id.focus_notification_finish, context.getString(R.string.view_file));
        return this;
    }

    /**
     * Only stores the value; it is drawn when a build method runs, so it may be set before or
     * after choosing the layout.
     */
    public RemoteViewBuilder setProgress(int progress) {
        this.progress = progress;
        return this;
    }

    /**
     * Hides the progress area and recycles the ring renderer if one exists, otherwise the deco
     * renderer; the renderer objects remain in their fields.
     */
    public RemoteViewBuilder hideProgress() {
        remoteViews.setViewVisibility(R.id.focus_notification_progress_container, View.GONE);
        if (progressRenderer != null) {
            progressRenderer.recycle();
        } else if (decoProgressRenderer != null) {
            decoProgressRenderer.recycle();
        }
        return this;
    }

    public RemoteViewBuilder setProgressIntent(PendingIntent intent) {
        remoteViews.setOnClickPendingIntent(R.id.focus_notification_progress_container, intent);
        return this;
    }

    /**
     * Each use...Layout method replaces the RemoteViews with a new one, dropping visibility, text
     * and intents set earlier, while the progress, thumbnail and marker type fields are kept.
     */
    public RemoteViewBuilder useProgressLayout() {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.focus_notification_transfer_progress);
        return this;
    }

    public RemoteViewBuilder useDecoLayout() {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.focus_notification_transfer_progress_deco);
        return this;
    }

    public RemoteViewBuilder useDecoDarkLayout() {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.focus_notification_transfer_progress_deco_dark);
        return this;
    }

    public RemoteViewBuilder showProgress() {
        remoteViews.setViewVisibility(R.id.focus_notification_progress_container, View.VISIBLE);
        return this;
    }

    public RemoteViewBuilder useTransferLayout() {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.focus_notification_transfer);
        return this;
    }

    public RemoteViewBuilder useTransferDecoLayout() {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.focus_notification_transfer_deco);
        return this;
    }

    public RemoteViewBuilder setFileSize(long fileSize) {
        // Zero or negative sizes hide the label; positive ones are shown through the formatSize
        // helper.
        if (fileSize > 0) {
            remoteViews.setViewVisibility(R.id.focus_file_size, View.VISIBLE);
            remoteViews.setTextViewText(R.id.focus_file_size, MiShareUtils.formatSize(fileSize));
        } else {
            remoteViews.setViewVisibility(R.id.focus_file_size, View.GONE);
        }
        return this;
    }

    public RemoteViewBuilder hideFileSize() {
        remoteViews.setViewVisibility(R.id.focus_file_size, View.GONE);
        return this;
    }

    public RemoteViewBuilder setThumb(Bitmap icon, int type) {
        // The type is stored even when icon is null, so the marker chosen at build time still
        // follows it.
        this.progressType = type;
        // A null icon leaves any earlier thumbnail in place, or leaves getThumbnail to fall back
        // to the constructor icon.
        if (icon == null) {
            MiShareLogger.warn("RemoteViewBuilder", "setThumb| icon is null use self icon");
            return this;
        }
        // The constructor icon serves as the badge combined with the new image at thumbSize; for
        // type 4 the final flag passed is false.
        Bitmap badge = this.icon;
        // Without a badge, the unmodified image becomes the thumbnail.
        if (badge == null) {
            MiShareLogger.warn("RemoteViewBuilder", "setThumb| self icon is null");
        } else {
            icon = BitmapUtil.createBadgedIcon(
                    context, icon, badge, thumbSize, 10, type != 4);
        }
        this.thumbnail = icon;
        return this;
    }

    public RemoteViewBuilder setTitle(String title) {
        // The title is made visible on every call, even for a null or empty string.
        remoteViews.setViewVisibility(R.id.focus_notification_title, View.VISIBLE);
        remoteViews.setTextViewText(R.id.focus_notification_title, title);
        return this;
    }
}
