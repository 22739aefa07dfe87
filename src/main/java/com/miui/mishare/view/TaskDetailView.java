/*
 * Sender-side detail panel for one outgoing share task: title, file names, destination text, a
 * progress bar, and two buttons supplied by the host. bindTask stores the task and redraws for a
 * state code. State 1 resets progress, state 2 shows cancel and hide, and state 3 shows failure or
 * success as decided by isTaskFinished. Buttons carry string tags, and onClick passes the clicked
 * button's tag to the ActionListener. setButtons must run before bindTask for states 2 and 3,
 * since updateDialogState writes to both buttons.
 */
package com.miui.mishare.view;

import android.content.ClipData;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.connectivity.R;

import app.util2.DeviceUtil;
import app.util2.TransferErrorMessages;

import java.text.NumberFormat;

import miuix.androidbasewidget.widget.ProgressBar;

import app.mishare.util.ShareFileUtils;

public class TaskDetailView extends LinearLayout implements View.OnClickListener {

    public interface ActionListener {
        void onAction(String tag);
    }

    /**
     * May be null, in which case clicks are ignored.
     */
    private ActionListener actionListener;
    /**
     * Set by bindTask and read later by setSendingTitle and buildSendingText, so it must be set
     * before either runs.
     */
    private MiShareTask task;
    private TextView sendToView;
    private TextView progressText;
    private ProgressBar progressBar;
    private View progressContainer;
    private TextView fileNameView;
    private TextView titleView;
    /**
     * Not part of the inflated layout; they stay null until setButtons provides them.
     */
    private Button primaryButton;
    private Button secondaryButton;

    public TaskDetailView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.view_mishare_task_detail, this);
        sendToView = findViewById(R.id.tv_send_to);
        progressText = findViewById(R.id.tv_transfer_progress);
        progressBar = findViewById(R.id.pb_progress);
        progressContainer = findViewById(R.id.ll_progress_view);
        fileNameView = findViewById(R.id.tv_file_name);
        titleView = findViewById(R.id.tv_title);
    }

    private String getDeviceName(MiShareTask miShareTask) {
        // A null task passes a null device to the display-name lookup.
        return DeviceUtil.getDeviceDisplayName(getContext(), miShareTask == null ? null : miShareTask.device);
    }

    /**
     * name must be non-null. Names of 15 or more characters keep their first and last 8
     * characters, so a 20-character name keeps characters 0 to 7 and 12 to 19, joined by the
     * ellipsis format.
     */
    private String abbreviateName(String name) {
        if (name.length() < 15) {
            return name;
        }
        int length = name.length();
        return getContext().getResources().getString(
                R.string.name_with_ellipsize,
                name.substring(0, 8), name.substring(length - 8));
    }

    private String buildMultiFileName(ClipData clipData) {
        // Only the first two items are named, even when the clip holds more; fewer than two gives
        // null.
        if (clipData.getItemCount() < 2) {
            return null;
        }
        ClipData.Item firstItem = clipData.getItemAt(0);
        ClipData.Item secondItem = clipData.getItemAt(1);
        if (firstItem == null || secondItem == null) {
            return null;
        }
        String firstName = ShareFileUtils.getFileNameFromUri(firstItem.getUri());
        String secondName = ShareFileUtils.getFileNameFromUri(secondItem.getUri());
        return getResources().getString(
                R.string.multi_file_name,
                abbreviateName(firstName),
                abbreviateName(secondName));
    }

    private String buildSendingText(int state, boolean isImageMime, int count, String deviceName, int errorType,
            int errorCode, boolean errorFlag) {
        // count chooses the plural form and is also the second format argument after the device
        // name.
        if (state == 1) {
            return getResources().getQuantityString(
                    isImageMime ? R.plurals.send_files_to_device_images : R.plurals.send_files_to_device_files,
                    count,
                    deviceName, count);
        } else if (state == 2) {
            return getResources().getQuantityString(
                    isImageMime ? R.plurals.start_send_files_to_device_images : R.plurals.start_send_files_to_device_files,
                    count,
                    deviceName, count);
        } else if (state == 3) {
            // The error message is used when errorType is 2, or when both errorType and errorCode
            // are not -1; otherwise the success text is shown. task must already be set, which
            // bindTask does before calling this.
            return isTaskFinished(state, errorType, errorCode)
                    ? TransferErrorMessages.getErrorMessage(getContext(), errorType, errorCode, errorFlag,
                            DeviceUtil.isPcManagerDevice(task.device))
                    : getResources().getQuantityString(
                            isImageMime ? R.plurals.successfully_sent_images : R.plurals.successfully_sent_files,
                            count,
                            deviceName, count);
        } else {
            // Any other state yields null, which leaves the destination text empty.
            return null;
        }
    }

    /**
     * True only for state 3 with errorType 2, or with both errorType and errorCode set. Callers use
     * it to hide progress and show the failure UI.
     */
    private boolean isTaskFinished(int state, int errorType, int errorCode) {
        // For example, errorType 5 with errorCode -1 returns false (success), while errorType 2
        // with errorCode -1 returns true.
        return state == 3 && (errorType == 2 || (errorType != -1 && errorCode != -1));
    }

    private void updateDialogState(int state, int errorType, int errorCode) {
        if (state == 1) {
            // Zeroes the bar and, through updateProgress, rewrites the destination title.
            updateProgress(100, 0);
        } else if (state != 2) {
            if (state != 3) {
                return;
            }
            if (errorType == 2 || isTaskFinished(state, errorType, errorCode)) {
                titleView.setText(getResources().getString(R.string.fail_in_send));
                // On failure only the primary button stays visible, now retagged to dismiss.
                secondaryButton.setVisibility(View.GONE);
                primaryButton.setText(getResources().getString(R.string.i_know));
                primaryButton.setTag("tag_dialog_operate_dismiss");
                return;
            }
            titleView.setText(getResources().getString(R.string.send_successfully));
            // On success only the secondary button remains; its start margin is cleared because
            // the primary button is gone.
            primaryButton.setVisibility(View.GONE);
            String completeText = getResources().getString(R.string.complete);
            secondaryButton.setText(completeText);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) secondaryButton.getLayoutParams();
            marginLayoutParams.setMarginStart(0);
            secondaryButton.setLayoutParams(marginLayoutParams);
            secondaryButton.setTag("tag_dialog_operate_dismiss");
            // Max 1 with progress 1 sets the bar to 1 of 1, that is, full.
            updateProgress(1, 1);
            return;
        }
        // The else-if chain means only state 2 reaches this point.
        titleView.setText(getResources().getString(R.string.mi_drop));
        primaryButton.setVisibility(View.VISIBLE);
        String cancelText = getResources().getString(R.string.cancel_task);
        primaryButton.setText(cancelText);
        primaryButton.setTag("tag_dialog_operate_cancel");
        String hideText = getResources().getString(R.string.hide);
        secondaryButton.setText(hideText);
        secondaryButton.setTag("tag_dialog_operate_dismiss");
        progressContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void updateFileName(ClipData clipData) {
        if (clipData == null) {
            return;
        }
        // One item shows its own name; two or more show the first two; zero items go through
        // buildMultiFileName and come back null.
        if (clipData.getItemCount() == 1) {
            fileNameView.setText(ShareFileUtils.getFileNameFromUri(clipData.getItemAt(0).getUri()));
        } else {
            fileNameView.setText(buildMultiFileName(clipData));
        }
    }

    private void setSendingTitle(MiShareTask miShareTask) {
        if (miShareTask == null) {
            return;
        }
        // The argument is only null-checked; all data is read from this.task, which is what
        // updateProgress passes in.
        boolean isImage = this.task.clipData != null
                ? ShareFileUtils.isAllImages(this.task)
                : ShareFileUtils.isImageMime(this.task.mimeType);
        String deviceName = getDeviceName(this.task);
        // With clip data the count is the number of clip items; otherwise it is the task's own
        // count field.
        int count = this.task.clipData != null
                ? this.task.clipData.getItemCount()
                : this.task.count;
        String title = getResources().getQuantityString(
                isImage ? R.plurals.start_send_files_to_device_images : R.plurals.start_send_files_to_device_files,
                count,
                deviceName, count);
        sendToView.setText(title);
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * The same instance handles clicks for both buttons and tells them apart by their tags.
     */
    public void setButtons(Button secondaryButton, Button primaryButton) {
        this.secondaryButton = secondaryButton;
        this.primaryButton = primaryButton;
        secondaryButton.setOnClickListener(this);
        this.primaryButton.setOnClickListener(this);
    }

    public void bindTask(MiShareTask miShareTask, int state, int errorType, int errorCode, boolean errorFlag) {
        // A null task leaves the view exactly as it was.
        if (miShareTask == null) {
            return;
        }
        // Stored first because updateDialogState reaches setSendingTitle through updateProgress,
        // and buildSendingText reads task.device.
        this.task = miShareTask;
        updateDialogState(state, errorType, errorCode);
        updateFileName(miShareTask.clipData);

        boolean isImage = miShareTask.clipData != null
                ? ShareFileUtils.isAllImages(miShareTask)
                : ShareFileUtils.isImageMime(miShareTask.mimeType);
        String deviceName = getDeviceName(miShareTask);
        int count = miShareTask.clipData != null
                ? miShareTask.clipData.getItemCount()
                : miShareTask.count;
        String text = buildSendingText(state, isImage, count, deviceName, errorType, errorCode, errorFlag);

        // The progress area is hidden only on failure; on success it stays visible with the full
        // bar.
        progressContainer.setVisibility(isTaskFinished(state, errorType, errorCode) ? View.GONE : View.VISIBLE);
        // The bar's visibility follows the container's.
        progressBar.setVisibility(progressContainer.getVisibility());
        // Set last, so it replaces the title that updateProgress wrote during updateDialogState.
        sendToView.setText(text);
    }

    /**
     * progress is a fraction of max: max 100 with progress 0.37 sets the bar to 37 and the text to
     * "37%". Each call also rewrites the destination title.
     */
    public void updateProgress(int max, float progress) {
        setSendingTitle(this.task);
        progressText.setText(getContext().getString(R.string.file_progress,
                NumberFormat.getPercentInstance().format(progress)));
        progressBar.setMax(max);
        progressBar.setProgress((int) ((float) max * progress));
    }

    @Override
    public void onClick(View view) {
        // Read into a local variable, so the null check and the call use the same reference.
        ActionListener actionListener = this.actionListener;
        if (actionListener != null) {
            // The tag is one of the strings set in updateDialogState.
            actionListener.onAction((String) view.getTag());
        }
    }
}
