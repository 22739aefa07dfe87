/*
 * Shows one incoming share task on the receiving side: thumbnails, sender or progress text, a
 * progress ring, and two action buttons whose texts and tags are rewritten for each stage.
 * updateState does most of the work. State 2 shows the transfer in progress, state 3 shows the
 * final result (an error or a success), and any other state asks the user to accept or refuse.
 * showProgress then updates the percentage while state 2 is showing. The extra views used by
 * setThumbnail, showProgress and updateState are bound in bindOptionalViews, and those fields stay
 * null until it has run.
 */
package com.miui.mishare.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.app.view.CircleProgressBar;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.view.blurview.BlurView;

import app.util2.DeviceUtil;
import app.util2.TapShareTaskUtil;
import app.util2.TransferErrorMessages;

import java.text.NumberFormat;

import blur.MiShareReceiver;

import app.mishare.util.ShareFileUtils;

public class MidropReceiveView extends ReceiveView {

    /**
     * Extra thumbnail slots for multi-item layouts, made visible by setThumbnail(byte[]) according
     * to count2.
     */
    private View thumbnail2;
    private View thumbnail3;
    private CircleProgressBar progressBar2;
    /**
     * Blurs a copy of thumbnailView with radius 8; it is configured once in bindOptionalViews.
     */
    private BlurView blurView;
    private TextView suffixView;

    @Override
    public void setThumbnail(Bitmap bitmap) {
        // A null bitmap changes nothing, so the thumbnail container keeps whatever visibility it
        // had.
        if (bitmap != null) {
            thumbnailContainer.setVisibility(View.VISIBLE);
            thumbnailView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void setThumbnail(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        // The spinner is hidden as soon as any bytes arrive, even if decoding then fails and no
        // thumbnail appears.
        progressBar.setVisibility(View.GONE);
        // Returns null for bytes that are not a decodable image, and in that case none of the
        // thumbnail slots is shown.
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (decoded != null) {
            setThumbnail(decoded);
            // With count2 of 3, both extra slots become visible; with count2 of 2, only thumbnail2
            // does.
            if (count2 >= 2) {
                thumbnail2.setVisibility(View.VISIBLE);
            }
            if (count2 >= 3) {
                thumbnail3.setVisibility(View.VISIBLE);
            }
        }
    }

    MidropReceiveView(Context context, int itemCount) {
        super(context, itemCount);
    }

    @Override
    public void bindOptionalViews() {
        thumbnail2 = findViewById(R.id.iv_thumbnail_2);
        thumbnail3 = findViewById(R.id.iv_thumbnail_3);
        progressBar2 = findViewById(R.id.pb_receive_progress);
        blurView = findViewById(R.id.blur);
        suffixView = findViewById(R.id.suffix);

        // Blurs the main thumbnail view itself, so whatever bitmap setThumbnail later puts there
        // is shown blurred.
        blurView.createBlurTarget(thumbnailView)
                .setBlurAlgorithm(new MiShareReceiver(getContext().getApplicationContext()))
                .setBlurRadius(8.0F).setBlurEnabled(true);

        // INVISIBLE keeps the third slot's space in the layout while hiding it until a thumbnail
        // is decoded.
        if (count2 >= 3) {
            thumbnail3.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Left empty; every text this view shows is set in updateState and showProgress.
     */
    @Override
    public void setupTexts() {
    }

    /**
     * max is ignored; progress is a fraction, so 0.42 is shown as "42%" in the text and passed
     * as-is to the ring.
     */
    @Override
    public void showProgress(int max, float progress) {
        receivingLayout.setVisibility(View.VISIBLE);
        senderText.setVisibility(View.GONE);
        progressText.setText(
                getContext().getString(R.string.file_progress, NumberFormat.getPercentInstance().format(progress)));
        progressBar2.setProgressPercent(progress);
    }

    @Override
    protected int getLayoutRes() {
        // count2 of exactly 1 picks the single-item layout; any other value, including 0, picks
        // the multiple-item one.
        return count2 == 1 ? R.layout.view_midrop_receive_new : R.layout.view_midrop_receive_new_multiple;
    }

    @Override
    public void updateState(MiShareTask miShareTask, int state, int errorType, int errorCode, boolean errorFlag,
            boolean fileExists) {
        String receivingText;
        String senderMessage = null;
        reportStat(state);
        this.taskStage = state;
        // Nickname of the sending device, used as the first format argument in every text below.
        String deviceDisplayName = DeviceUtil.getNickname(miShareTask.device);
        boolean isImageMime = ShareFileUtils.isImageMime(miShareTask.mimeType);
        // 2: receiving, 3: finished (failed or succeeded), otherwise waiting for the user to accept
        if (state == 2) {
            // receiving is cleared here and in the pending and error branches; only a successful
            // state 3 sets it true.
            receiving = false;
            receiveLayout.setVisibility(View.GONE);
            String cancelText = getResources().getString(R.string.cancel_receive);
            this.rejectButton.setText(cancelText);
            // The same two buttons are reused in every state, so both their text and their tag
            // string must be replaced together.
            this.rejectButton.setTag("tag_cancel");
            String hideText = getResources().getString(R.string.hide);
            this.acceptButton.setText(hideText);
            this.acceptButton.setVisibility(View.VISIBLE);
            this.acceptButton.setTag("tag_hide");
            progressBar2.setVisibility(View.VISIBLE);
            this.senderText.setVisibility(View.GONE);
            this.receivingLayout.setVisibility(View.VISIBLE);
            this.progressText.setVisibility(View.VISIBLE);
            // Tap-share tasks get the literal 200 as the second format argument instead of the
            // task's count.
            if (TapShareTaskUtil.isTapShareTask(miShareTask)) {
                this.progressText2.setText(getResources()
                        .getString(R.string.start_receive_much_files_from_pc, deviceDisplayName, 200));
            } else {
                // With clip data the summary comes from buildTaskSummary with stage 2; otherwise a
                // plural string is chosen by miShareTask.count.
                if (miShareTask.clipData != null) {
                    receivingText = ShareFileUtils.buildTaskSummary(getContext(), miShareTask, 2, deviceDisplayName);
                } else {
                    Object[] formatArgs = {deviceDisplayName, Integer.valueOf(miShareTask.count)};
                    if (isImageMime) {
                        // getQuantityString uses count to pick the plural form, and the args
                        // supply the device name and the count, for example 3 images give the
                        // "other" form with "3".
                        receivingText = getResources().getQuantityString(R.plurals.start_receive_files_images,
                                miShareTask.count, formatArgs);
                    } else {
                        receivingText = getResources().getQuantityString(R.plurals.start_receive_files_files,
                                miShareTask.count, formatArgs);
                    }
                }
                this.progressText2.setText(receivingText);
            }
        } else {
            // Any state other than 2 and 3 is treated as awaiting the user's decision.
            if (state != 3) {
                receiving = false;

                String refuseText = getResources().getString(R.string.refuse_file);
                this.rejectButton.setText(refuseText);
                this.rejectButton.setTag("tag_refuse");
                String receiveText = getResources().getString(R.string.receive_file);
                this.acceptButton.setText(receiveText);
                this.acceptButton.setVisibility(View.VISIBLE);
                this.acceptButton.setTag("tag_receive");
                receiveLayout.setVisibility(View.VISIBLE);
                this.senderText.setVisibility(View.VISIBLE);
                this.receivingLayout.setVisibility(View.GONE);

                if (TapShareTaskUtil.isTapShareTask(miShareTask)) {
                    this.senderText.setText(getContext().getString(
                            R.string.somepc_send_muchfile_files, deviceDisplayName,
                            200));
                } else {
                    if (miShareTask.clipData != null) {
                        senderMessage = ShareFileUtils.buildTaskSummary(getContext(), miShareTask, 1,
                                deviceDisplayName);
                    } else {
                        senderMessage = isImageMime ? getContext().getResources().getQuantityString(
                                    R.plurals.someone_send_somefile_images,
                                    miShareTask.count,
                                    deviceDisplayName, miShareTask.count)
                                : getContext().getResources().getQuantityString(
                                        R.plurals.someone_send_somefile_files,
                                        miShareTask.count,
                                        deviceDisplayName, miShareTask.count);
                    }
                    this.senderText.setText(senderMessage);
                }
                // The bracketed total size is appended in every pending case, including the
                // tap-share text.
                this.senderText.append(MiShareUtils.formatSizeWithBrackets(this.mission.totalSize));
            } else {
                this.senderText.setVisibility(View.VISIBLE);
                this.receivingLayout.setVisibility(View.GONE);
                this.progressText.setVisibility(View.GONE);
                progressBar2.setVisibility(View.GONE);
                receiveLayout.setVisibility(View.VISIBLE);
                // Within state 3, isErrorState decides between the failure and success views.
                if (isErrorState(state, errorType, errorCode)) {
                    receiving = false;
                    // The file-exists notice can only appear after a failure; the success branch
                    // hides it.
                    showFileExist(fileExists);
                    senderMessage = TransferErrorMessages.getReceiveErrorMsg(getContext(), errorType, errorCode,
                            errorFlag);
                    this.senderText.setText(senderMessage);
                    String knowText = getResources().getString(R.string.i_know);
                    this.rejectButton.setText(knowText);
                    this.rejectButton.setTag("tag_dismiss");
                    // After a failure only the dismiss button remains.
                    this.acceptButton.setVisibility(View.GONE);
                } else {
                    receiving = true;
                    this.fileExistText.setVisibility(View.GONE);

                    if (TapShareTaskUtil.isTapShareTask(miShareTask)) {
                        this.senderText.setText(getContext().getString(
                                R.string.file_received_successfully_from_pc,
                                deviceDisplayName,
                                200));
                    } else {
                        if (miShareTask.clipData != null) {
                            senderMessage = ShareFileUtils.buildTaskSummary(getContext(), miShareTask, 3,
                                    deviceDisplayName);
                        } else {
                            senderMessage = isImageMime ? getContext().getResources().getQuantityString(
                                    R.plurals.image_received_successfully, miShareTask.count,
                                    deviceDisplayName, miShareTask.count)
                                    : getContext().getResources().getQuantityString(
                                            R.plurals.file_received_successfully,
                                            miShareTask.count, deviceDisplayName, miShareTask.count);
                        }
                        this.senderText.setText(senderMessage);
                    }
                    String knowText = getResources().getString(R.string.i_know);
                    // Only this branch sets rejectButton's visibility explicitly; the others leave
                    // it as it was.
                    this.rejectButton.setVisibility(View.VISIBLE);
                    this.rejectButton.setText(knowText);
                    this.rejectButton.setTag("tag_dismiss");
                    String viewFileText = getResources().getString(R.string.view_file);
                    this.acceptButton.setText(viewFileText);
                    this.acceptButton.setVisibility(View.VISIBLE);
                    this.acceptButton.setTag("tag_view");
                }
            }
        }
    }
}
