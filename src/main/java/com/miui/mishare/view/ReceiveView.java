package com.miui.mishare.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miui.mishare.FileTransferConfig;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.Mission;
import com.miui.mishare.connectivity.R;

import app.mishare.util.ShareFileUtils;
import app.fold.FoldableUtil;
import stats.StatTracker;
import app.util2.DeviceUtil;
import app.util2.TapShareTaskUtil;
import app.util2.TransferErrorMessages;
import app.util2.ViewUtils;

import java.text.NumberFormat;

/**
 * One view covers every stage: 2 receiving, 3 result or error, and any other value the offer. The
 * buttons belong to the dialog, and the tags set here decide what the controller does on a tap.
 */
public class ReceiveView extends LinearLayout implements View.OnClickListener {
    /**
     * The widest percent value, used below to size the progress text.
     */
    private static final Double FULL_PROGRESS = Double.valueOf(1.0d);
    protected int count;
    protected TextView countText;
    protected View coverView;
    /**
     * Holds the constructor count returned by getCount. The count field is set only in bindTask
     * and drives the badge.
     */
    protected int count2;
    protected Button acceptButton;
    protected Button rejectButton;
    protected TextView fileExistText;
    private ProgressBar progressBar2;
    protected TextView progressText;
    protected TextView progressText2;
    protected View receiveLayout;
    protected View receivingLayout;
    protected boolean receiving;
    public ReceiveViewListener listener;
    protected Mission mission;
    protected TextView senderText;
    protected ProgressBar progressBar;
    protected View thumbnailContainer;
    protected ImageView thumbnailView;
    protected MiShareTask task;
    protected TextView titleText;
    protected int taskStage;

    protected boolean isErrorState(int stage, int transferMethod, int errorCode) {
        // Stage 3 with either code equal to -1 counts as success.
        return stage == 3 && transferMethod != -1 && errorCode != -1;
    }

    public boolean isReceiving() {
        return this.receiving;
    }

    public void setThumbnail(Bitmap bitmap) {
        // 8 is GONE and 0 is VISIBLE. A null bitmap hides the whole container. Otherwise the cover
        // and count badge show only when count > 1, and count stays 0 until bindTask runs.
        int visibility = 8;
        View view;
        if (bitmap != null) {
            this.thumbnailContainer.setVisibility(View.VISIBLE);
            this.thumbnailView.setImageBitmap(bitmap);
            this.countText.setText(String.valueOf(this.count));
            this.coverView.setVisibility(this.count > 1 ? View.VISIBLE : View.GONE);
            view = this.countText;
            if (this.count > 1) {
                visibility = 0;
            }
        } else {
            view = this.thumbnailContainer;
        }
        view.setVisibility(visibility);
    }

    ReceiveView(Context context, int itemCount) {
        super(context);
        // Assigned before initView so that overridden inflate hooks can read it.
        this.count2 = itemCount;
        initView();
    }

    private void setMarquee(TextView textView) {
        textView.setSingleLine();
        textView.setSelected(true);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setMarqueeRepeatLimit(Integer.MAX_VALUE);
    }

    public void bindOptionalViews() {
        this.countText = findViewById(R.id.tv_count);
        this.coverView = findViewById(R.id.view_cover);
        // showProgress uses progressBar2 without a check, so the layout must contain
        // pb_receive_progress.
        this.progressBar2 = findViewById(R.id.pb_receive_progress);
    }

    public void setupTexts() {
        // Fixing the width to " 100%" in the current locale keeps the text from resizing as the
        // percent grows.
        ViewUtils.fitWidthToText(this.progressText, " " + NumberFormat.getPercentInstance().format(FULL_PROGRESS));
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            this.progressText.setGravity(Gravity.LEFT);
        }
        setMarquee(this.progressText2);
        setMarquee(this.senderText);
    }

    /**
     * Order matters: setupTexts needs progressText, progressText2 and senderText to be found
     * first.
     */
    public void initView() {
        LayoutInflater.from(getContext()).inflate(getLayoutRes(), this);
        this.senderText = findViewById(R.id.tv_someone_send);
        this.thumbnailView = findViewById(R.id.iv_thumbnail);
        this.progressBar = findViewById(R.id.pb_progress);
        this.thumbnailContainer = findViewById(R.id.rl_thumbnail);
        this.progressText = findViewById(R.id.tv_receiving_progress);
        this.receivingLayout = findViewById(R.id.ll_receiving_view);
        this.receiveLayout = findViewById(R.id.ll_receive_view);
        this.titleText = findViewById(R.id.tv_midrop_title);
        this.fileExistText = findViewById(R.id.tv_file_exist);
        this.progressText2 = findViewById(R.id.tv_receiving_file);
        bindOptionalViews();
        setupTexts();
        FoldableUtil.getInstance().applyToView(this, getContext());
    }

    public void setListener(ReceiveViewListener receiveViewListener) {
        this.listener = receiveViewListener;
    }

    public void setButtons(Button positiveButton, Button negativeButton) {
        this.acceptButton = positiveButton;
        this.rejectButton = negativeButton;
        positiveButton.setOnClickListener(this);
        this.rejectButton.setOnClickListener(this);
    }

    public int getCount() {
        return this.count2;
    }

    protected int getLayoutRes() {
        return R.layout.view_midrop_receive;
    }

    public int getTaskStage() {
        return this.taskStage;
    }

    public void showError(int transferMethod, int errorCode, boolean pcMode, boolean fileExists) {
        // Always stage 3. It uses the task stored by bindTask, which must have run.
        updateState(this.task, 3, transferMethod, errorCode, pcMode, fileExists);
    }

    public void updateState(MiShareTask miShareTask, int stage, int transferMethod, int errorCode, boolean pcMode, boolean fileExists) {
        String summary;
        int pluralsId;
        // Runs for every call, so repeated updates of the same stage are reported again.
        reportStat(stage);
        this.taskStage = stage;
        String deviceDisplayName = DeviceUtil.getDeviceDisplayName(getContext(), miShareTask.device);
        boolean isImageMime = ShareFileUtils.isImageMime(miShareTask.mimeType);
        // receiving is set true only in the successful result branch below.
        if (stage == 2) {
            this.receiving = false;
            this.receiveLayout.setVisibility(View.GONE);
            this.rejectButton.setText(getResources().getString(R.string.cancel_receive));
            this.rejectButton.setTag("tag_cancel");
            this.acceptButton.setText(getResources().getString(R.string.hide));
            this.acceptButton.setVisibility(View.VISIBLE);
            this.acceptButton.setTag("tag_hide");
            this.senderText.setVisibility(View.GONE);
            this.receivingLayout.setVisibility(View.VISIBLE);
            if (TapShareTaskUtil.isTapShareTask(miShareTask)) {
                this.progressText2.setText(getResources().getString(R.string.start_receive_much_files_from_pc, new Object[]{deviceDisplayName, 200}));
                return;
            } else if (miShareTask.clipData != null) {
                this.progressText2.setText(ShareFileUtils.buildTaskSummary(getContext(), miShareTask, 2, deviceDisplayName));
                return;
            } else {
                Resources resources = getResources();
                if (isImageMime) {
                    pluralsId = R.plurals.start_receive_files_images;
                } else {
                    pluralsId = R.plurals.start_receive_files_files;
                }
                // The count both picks the plural form and fills the second argument.
                this.progressText2.setText(resources.getQuantityString(pluralsId, miShareTask.count, new Object[]{deviceDisplayName, Integer.valueOf(miShareTask.count)}));
                return;
            }
        } else if (stage == 3) {
            this.senderText.setVisibility(View.VISIBLE);
            this.receivingLayout.setVisibility(View.GONE);
            this.receiveLayout.setVisibility(View.VISIBLE);
            // The error layout replaces accept with nothing, and reject becomes a dismiss.
            if (isErrorState(stage, transferMethod, errorCode)) {
                this.receiving = false;
                showFileExist(fileExists);
                this.titleText.setText(getResources().getString(R.string.receive_error));
                this.senderText.setText(TransferErrorMessages.getReceiveErrorMsg(getContext(), transferMethod, errorCode, pcMode));
                this.rejectButton.setText(getResources().getString(R.string.i_know));
                this.rejectButton.setTag("tag_dismiss");
                this.acceptButton.setVisibility(View.GONE);
                return;
            }
            this.receiving = true;
            this.fileExistText.setVisibility(View.GONE);
            this.titleText.setText(getResources().getString(R.string.receive_complete));
            if (TapShareTaskUtil.isTapShareTask(miShareTask)) {
                this.senderText.setText(getContext().getString(R.string.file_received_successfully_from_pc, new Object[]{deviceDisplayName, 200}));
            } else {
                if (miShareTask.clipData != null) {
                    summary = ShareFileUtils.buildTaskSummary(getContext(), miShareTask, 3, deviceDisplayName);
                } else {
                    Resources resources = getContext().getResources();
                    if (isImageMime) {
                        pluralsId = R.plurals.image_received_successfully;
                    } else {
                        pluralsId = R.plurals.file_received_successfully;
                    }
                    summary = resources.getQuantityString(pluralsId, miShareTask.count, new Object[]{deviceDisplayName, Integer.valueOf(miShareTask.count)});
                }
                this.senderText.setText(summary);
            }
            this.rejectButton.setVisibility(View.VISIBLE);
            this.rejectButton.setText(getResources().getString(R.string.i_know));
            this.rejectButton.setTag("tag_dismiss");
            this.acceptButton.setText(getResources().getString(R.string.view_file));
            this.acceptButton.setVisibility(View.VISIBLE);
            this.acceptButton.setTag("tag_view");
            return;
        } else {
            // Any stage other than 2 or 3 shows the offer.
            this.receiving = false;
            this.titleText.setVisibility(View.VISIBLE);
            this.titleText.setText(getResources().getString(R.string.mi_drop));
            this.rejectButton.setText(getResources().getString(R.string.refuse_file));
            this.rejectButton.setTag("tag_refuse");
            this.acceptButton.setText(getResources().getString(R.string.receive_file));
            this.acceptButton.setVisibility(View.VISIBLE);
            this.acceptButton.setTag("tag_receive");
            this.receiveLayout.setVisibility(View.VISIBLE);
            this.senderText.setVisibility(View.VISIBLE);
            this.receivingLayout.setVisibility(View.GONE);
            if (TapShareTaskUtil.isTapShareTask(miShareTask)) {
                this.senderText.setText(getContext().getString(R.string.somepc_send_muchfile_files, new Object[]{deviceDisplayName, 200}));
                return;
            } else if (miShareTask.clipData != null) {
                this.senderText.setText(ShareFileUtils.buildTaskSummary(getContext(), miShareTask, 1, deviceDisplayName));
                // The category icon is applied only in the offer stage for clipData tasks.
                setThumbnailRes(miShareTask);
                return;
            } else {
                Resources resources = getContext().getResources();
                if (isImageMime) {
                    pluralsId = R.plurals.someone_send_somefile_images;
                } else {
                    pluralsId = R.plurals.someone_send_somefile_files;
                }
                this.senderText.setText(resources.getQuantityString(pluralsId, miShareTask.count, new Object[]{deviceDisplayName, Integer.valueOf(miShareTask.count)}));
                return;
            }
        }
    }

    /**
     * fraction runs from 0 to 1, because the percent format multiplies by 100. Example: max=100,
     * fraction=0.37 gives max 100, progress 37 (truncated) and "37%".
     */
    public void showProgress(int max, float fraction) {
        this.receivingLayout.setVisibility(View.VISIBLE);
        this.senderText.setVisibility(View.GONE);
        this.progressText.setText(getContext().getString(R.string.file_progress, new Object[]{NumberFormat.getPercentInstance().format(fraction)}));
        this.progressBar2.setMax(max);
        this.progressBar2.setProgress((int) (((float) max) * fraction));
    }

    public void bindTask(MiShareTask miShareTask, Mission newMission, int stage, int transferMethod, int errorCode, boolean pcMode, boolean fileExists) {
        this.task = miShareTask;
        this.mission = newMission;
        this.count = miShareTask.count;
        if (miShareTask.tbWidth > 0 && miShareTask.tbHeight > 0 && FileTransferConfig.isImageOrVideoMimeType(miShareTask.mimeType)) {
            // A blank bitmap sized to the thumbnail reserves its shape before the real bytes
            // arrive.
            setThumbnail(createPlaceholderBitmap(miShareTask.tbWidth, miShareTask.tbHeight));
        }
        updateState(miShareTask, stage, transferMethod, errorCode, pcMode, fileExists);
    }

    /**
     * Scales down to fit the longer screen side, keeping the aspect ratio. Example: on a 1080x2400
     * screen, 4000x3000 scales by min(0.6, 0.8)=0.6 to 2400x1800, which is about 17.3 MB at 4
     * bytes per pixel. Max(1, …) keeps each side at least 1, since createBitmap rejects 0.
     */
    private Bitmap createPlaceholderBitmap(int width, int height) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int maxSide = Math.max(1, Math.max(metrics.widthPixels, metrics.heightPixels));
        if (width > maxSide || height > maxSide) {
            float scale = Math.min((float) maxSide / width, (float) maxSide / height);
            width = Math.max(1, Math.round(width * scale));
            height = Math.max(1, Math.round(height * scale));
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    protected void showFileExist(boolean fileExists) {
        int indexOf;
        int length;
        if (!fileExists) {
            this.fileExistText.setVisibility(View.GONE);
            this.senderText.setGravity(Gravity.CENTER_HORIZONTAL);
            return;
        }
        // START for the list text beside the notice.
        this.senderText.setGravity(Gravity.START);
        this.fileExistText.setVisibility(View.VISIBLE);
        String folderName = getResources().getString(R.string.mishare_folder_in_file_explorer);
        String noticeText = getResources().getString(R.string.some_files_receive_completed, new Object[]{folderName});
        indexOf = noticeText.indexOf(folderName);
        length = folderName.length() + indexOf;
        // Highlight the folder name as a link that opens the file explorer
        if (indexOf >= 0 && length <= noticeText.length()) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(noticeText);
            // 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge is not styled.
            spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textcolor_file_explorer)), indexOf, length, 33);
            spannableStringBuilder.setSpan(new UnderlineSpan(), indexOf, length, 33);
            this.fileExistText.setText(spannableStringBuilder);
            this.fileExistText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = ReceiveView.this.getContext();
                    Intent buildShareIntent = IntentBuilder.buildShareIntent(context, null, null, false, false);
                    ReceiveView.this.getContext().startActivity(buildShareIntent);
                    ReceiveViewListener receiveViewListener = ReceiveView.this.listener;
                    if (receiveViewListener != null) {
                        receiveViewListener.onFolderClick(ReceiveView.this.task);
                    }
                }
            });
        }
    }

    protected void reportStat(int stage) {
        String eventId;
        // Only stages 1 and 2 report an exposure.
        if (stage == 2) {
            eventId = "782.1.0.1.34838";
        } else if (stage != 1) {
            return;
        } else {
            eventId = "782.1.0.1.34844";
        }
        StatTracker.trackExpose(eventId);
    }

    @Override
    public void onClick(View view) {
        ReceiveViewListener receiveViewListener = this.listener;
        if (receiveViewListener != null) {
            // The tag comes from updateState. A button that was never tagged passes null.
            receiveViewListener.onDialogClick((String) view.getTag(), this.task);
        }
    }

    public void setThumbnailRes(MiShareTask miShareTask) {
        byte visibility;
        int categoryOfTask = ShareFileUtils.getCategoryOfTask(miShareTask);
        // Category 0 leaves everything unchanged, and -1 hides the thumbnail. Any other value is
        // used as a drawable id, and the progress bar is hidden.
        if (categoryOfTask != 0) {
            View view = null;
            if (categoryOfTask == -1) {
                view = this.thumbnailContainer;
                visibility = 8;
            } else {
                this.thumbnailContainer.setVisibility(View.VISIBLE);
                this.thumbnailView.setImageResource(categoryOfTask);
                this.thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                this.coverView.setVisibility(View.GONE);
                view = this.progressBar;
                visibility = 8;
            }
            view.setVisibility(visibility);
        }
    }

    public void setThumbnail(byte[] thumbnailBytes) {
        if (thumbnailBytes != null) {
            // The spinner is hidden even when decoding fails. A null bitmap then leaves the
            // earlier thumbnail in place.
            this.progressBar.setVisibility(View.GONE);
            Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
            if (bitmap != null) {
                setThumbnail(bitmap);
            }
        }
    }

    public interface ReceiveViewListener {
        void onDialogClick(String tag, MiShareTask miShareTask);

        void onFolderClick(MiShareTask miShareTask);
    }
}
