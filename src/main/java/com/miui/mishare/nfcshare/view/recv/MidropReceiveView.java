/*
 * A receive card that shows the sender, the files, a thumbnail, a progress ring and two action
 * buttons, and switches between a prompt layout, an in-progress layout, and a finished or error
 * layout. The constructor inflates getLayoutRes into the view and then calls findViews and
 * setupViews, which subclasses override to bind their own layout. setFileInfo loads the names,
 * types and thumbnail and resets the card to the prompt. updateState and updateProgress then
 * redraw the buttons and text as the transfer moves on. Each button carries a string tag set by
 * updateState, and onClick forwards that tag, together with transferComplete, to
 * ReceiveViewListener.
 */
package com.miui.mishare.nfcshare.view.recv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miui.mishare.connectivity.R;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.view.IntentBuilder;

import app.mishare.util.ShareFileUtils;
import app.util2.PercentFormatUtil;
import app.util2.TransferErrorMessages;
import app.util2.ViewUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class MidropReceiveView extends LinearLayout implements View.OnClickListener {
    /**
     * Formatted as a percentage to get the widest progress text, for example "100%" in an English
     * locale.
     */
    private static final Double ONE = 1.0;

    protected List<String> fileNames;

    protected String senderName;

    protected TextView senderText;

    protected ImageView thumbnailView;

    protected TextView countText;

    protected TextView fileExistText;

    private ProgressBar circleProgressBar;

    protected ProgressBar progressBar;

    protected Button refuseButton;

    protected Button receiveButton;

    private View coverView;

    protected View thumbnailContainer;

    private ReceiveViewListener listener;

    /**
     * fileCount and totalCount both get the file list size in setFileInfo; fileCount drives the
     * count badge and the cover.
     */
    protected int fileCount;

    protected int totalCount;

    protected long totalSize;

    protected TextView titleText;

    protected View receiveView;

    protected View receivingView;

    protected TextView receivingFileText;

    protected TextView progressText;

    protected Bitmap thumbnail;

    protected List<String> mimeTypes;

    /**
     * True only after updateState shows a successful finish; it is forwarded with every button
     * click.
     */
    protected boolean transferComplete;

    protected int layoutType;

    /**
     * The last state passed to updateState: 2 shows the receiving layout, 3 the finished or error
     * layout, and any other value (setFileInfo uses 1) the accept or refuse prompt.
     */
    protected int state;

    public MidropReceiveView(Context context, int layoutType) {
        super(context);

        // Must be set before initViews, because getLayoutRes and a subclass findViews read
        // layoutType while the view is being built.
        this.layoutType = layoutType;
        this.initViews();
    }

    /**
     * Makes a long single line scroll; the view must be selected for a marquee to animate, and the
     * maximum repeat limit keeps it scrolling.
     */
    private void setMarquee(TextView textView) {
        textView.setSingleLine();
        textView.setSelected(true);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setMarqueeRepeatLimit(Integer.MAX_VALUE);
    }

    /**
     * An error needs the finished state plus real codes. setFileInfo passes -1 for both codes,
     * which means no error, so state 3 with -1 codes counts as a success.
     */
    protected boolean isError(int state, int errCode, int errSubCode) {
        return state == 3 && errCode != -1 && errSubCode != -1;
    }

    protected void findViews() {
        countText = findViewById(R.id.tv_count);
        coverView = findViewById(R.id.view_cover);
        circleProgressBar = findViewById(R.id.pb_receive_progress);
    }

    protected void setupViews() {
        // Sizing progressText to the full-progress text plus a leading space keeps its width fixed
        // as the percentage grows, so the layout does not shift.
        String longestProgress = " " + NumberFormat.getPercentInstance().format(ONE);
        ViewUtils.fitWidthToText(progressText, longestProgress);
        // In right-to-left layouts the percentage text is pinned to the left edge.
        if (this.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            progressText.setGravity(Gravity.LEFT);
        }

        setMarquee(receivingFileText);
        setMarquee(senderText);
    }

    public void initViews() {
        // Inflates with this view as the root, so the layout's children attach directly here;
        // every lookup below depends on this.
        LayoutInflater.from(this.getContext()).inflate(this.getLayoutRes(), this);
        this.senderText = findViewById(R.id.tv_someone_send);
        this.thumbnailView = findViewById(R.id.iv_thumbnail);
        this.progressBar = findViewById(R.id.pb_progress);
        this.thumbnailContainer = findViewById(R.id.rl_thumbnail);
        this.progressText = findViewById(R.id.tv_receiving_progress);
        this.receivingView = findViewById(R.id.ll_receiving_view);
        this.receiveView = findViewById(R.id.ll_receive_view);
        this.titleText = findViewById(R.id.tv_midrop_title);
        this.fileExistText = findViewById(R.id.tv_file_exist);
        this.receivingFileText = findViewById(R.id.tv_receiving_file);
        // These hooks run after the shared views are found; subclasses replace them to bind and
        // set up their own widgets.
        this.findViews();
        this.setupViews();
    }

    public void setListener(ReceiveViewListener listener) {
        this.listener = listener;
    }

    /**
     * The buttons come from the host dialog; this must run before updateState, which sets their
     * text, tags and visibility.
     */
    public void setButtons(Button receiveBtn, Button refuseBtn) {
        this.receiveButton = receiveBtn;
        this.refuseButton = refuseBtn;
        this.receiveButton.setOnClickListener(this);
        this.refuseButton.setOnClickListener(this);
    }

    protected int getLayoutRes() {
        return R.layout.view_midrop_receive;
    }

    public void updateState(int state, int errCode, int errorSubCode, boolean isSenderLogout, boolean isFileExist) {
        this.state = state;

        // summaryType is 2 for the receiving layout and 1 for the prompt; the finished case passes
        // 3 directly and returns early.
        int summaryType = 2;
        TextView summaryText;
        if (state != 2) {
            summaryType = 1;
            if (state == 3) {
                this.senderText.setVisibility(View.VISIBLE);
                this.receivingView.setVisibility(View.GONE);
                this.receiveView.setVisibility(View.VISIBLE);
                // Error case: only the dismiss button remains, with the acknowledge label, and the
                // message is built from the error codes and the logout flag.
                if (this.isError(state, errCode, errorSubCode)) {
                    this.transferComplete = false;
                    showFileExist(isFileExist);
                    if (this.titleText != null) {
                        this.titleText.setText(this.getResources().getString(R.string.receive_error));
                    }

                    String errMsg = TransferErrorMessages.getReceiveErrorMsg(this.getContext(), errCode, errorSubCode, isSenderLogout);
                    this.senderText.setText(errMsg);
                    this.refuseButton.setText(this.getResources().getString(R.string.i_know));
                    this.refuseButton.setTag("tag_dismiss");
                    this.receiveButton.setVisibility(View.GONE);
                } else {
                    this.transferComplete = true;
                    this.fileExistText.setVisibility(View.GONE);
                    if (this.titleText != null) {
                        this.titleText.setText(this.getResources().getString(R.string.receive_complete));
                    }

                    this.senderText.setText(ShareFileUtils.buildSummary(this.getContext(), this.fileNames, this.mimeTypes, 3, this.senderName));
                    this.refuseButton.setVisibility(View.VISIBLE);
                    this.refuseButton.setText(this.getResources().getString(R.string.i_know));
                    this.refuseButton.setTag("tag_dismiss");
                    this.receiveButton.setText(this.getResources().getString(R.string.view_file));
                    this.receiveButton.setVisibility(View.VISIBLE);
                    this.receiveButton.setTag("tag_view");
                }

                // Sends an accessibility event on the summary so that assistive services pick up
                // the new result text.
                this.senderText.sendAccessibilityEvent(32768);
                return;
            }

            // Prompt case: the buttons become refuse and receive with matching tags, and the
            // summary goes into senderText.
            this.transferComplete = false;
            if (this.titleText != null) {
                this.titleText.setVisibility(View.VISIBLE);
                this.titleText.setText(this.getResources().getString(R.string.mi_drop));
            }

            this.refuseButton.setText(this.getResources().getString(R.string.refuse_file));
            this.refuseButton.setTag("tag_refuse");
            this.receiveButton.setText(this.getResources().getString(R.string.receive_file));
            this.receiveButton.setVisibility(View.VISIBLE);
            this.receiveButton.setTag("tag_receive");
            this.receiveView.setVisibility(View.VISIBLE);
            this.senderText.setVisibility(View.VISIBLE);
            this.receivingView.setVisibility(View.GONE);
            summaryText = this.senderText;
        } else {
            // Receiving case: refuse turns into cancel and receive into hide, and the summary
            // moves to the receiving-file line.
            this.transferComplete = false;
            this.receiveView.setVisibility(View.GONE);
            this.refuseButton.setText(this.getResources().getString(R.string.cancel_receive));
            this.refuseButton.setTag("tag_cancel");
            this.receiveButton.setText(this.getResources().getString(R.string.hide));
            this.receiveButton.setVisibility(View.VISIBLE);
            this.receiveButton.setTag("tag_hide");
            this.senderText.setVisibility(View.GONE);
            this.receivingView.setVisibility(View.VISIBLE);
            summaryText = this.receivingFileText;
        }

        summaryText.setText(ShareFileUtils.buildSummary(this.getContext(), this.fileNames, this.mimeTypes, summaryType, this.senderName));
    }

    /**
     * currProgress is a fraction; with total 100 and 0.42, the ring max is 100 and its progress is
     * (int)(100 * 0.42) = 42.
     */
    public void updateProgress(int total, float currProgress) {
        this.receivingView.setVisibility(View.VISIBLE);
        this.senderText.setVisibility(View.GONE);
        this.progressText.setText(this.getContext().getString(R.string.file_progress, PercentFormatUtil.formatPercent(currProgress)));
        this.circleProgressBar.setMax(total);
        this.circleProgressBar.setProgress((int) ((float) total * currProgress));
    }

    public void setFileInfo(String name, List<FileInfo> fileInfos, long size, Bitmap thumbnail) {
        this.fileCount = fileInfos.size();
        this.senderName = name;
        this.totalCount = fileInfos.size();
        this.totalSize = size;
        this.thumbnail = thumbnail;
        this.fileNames = new ArrayList<>();
        this.mimeTypes = new ArrayList<>();
        for (FileInfo fileInfo : fileInfos) {
            this.fileNames.add(fileInfo.name);
            this.mimeTypes.add(fileInfo.mimeType);
        }

        // A supplied bitmap takes priority; otherwise an icon is chosen from the category of the
        // file names through setThumbnailRes.
        if (thumbnail != null) {
            this.setThumbnail(thumbnail);
        } else {
            int categoryOfFileNames = ShareFileUtils.getCategoryOfFileNames(this.fileNames);
            this.setThumbnailRes(categoryOfFileNames);
        }

        // Every new file set resets the card to the prompt with no error codes.
        this.updateState(1, -1, -1, false, false);
    }

    protected void showFileExist(boolean isFileExist) {
        if (!isFileExist) {
            this.fileExistText.setVisibility(View.GONE);
            this.senderText.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            this.senderText.setGravity(Gravity.START);
            this.fileExistText.setVisibility(View.VISIBLE);
            String folderName = this.getResources().getString(R.string.mishare_folder_in_file_explorer);
            String content = this.getResources().getString(R.string.some_files_receive_completed, folderName);
            // Finds the folder name inside the formatted message so that only that part is
            // coloured and underlined; if it is not found, startIndex is -1 and neither the span
            // nor the click listener is set.
            int startIndex = content.indexOf(folderName);
            int endIndex = startIndex + folderName.length();
            if (startIndex >= 0 && endIndex <= content.length()) {
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(content);
                stringBuilder.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.textcolor_file_explorer)), startIndex,
                        endIndex, 33);
                stringBuilder.setSpan(new UnderlineSpan(), startIndex, endIndex, 33);
                this.fileExistText.setText(stringBuilder);
                this.fileExistText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Opens the file location through a share intent with no files, then lets
                        // the listener react; the dialog's listener, for example, dismisses
                        // itself.
                        Intent intent = IntentBuilder.buildShareIntent(MidropReceiveView.this.getContext(), null, null, false, true);
                        MidropReceiveView.this.getContext().startActivity(intent);
                        if (MidropReceiveView.this.listener != null) {
                            MidropReceiveView.this.listener.onOpenFolder();
                        }

                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Without a listener, clicks do nothing; the tag tells the listener which action the
        // button currently stands for.
        if (this.listener != null) {
            this.listener.onButtonClick((String) v.getTag(), this.transferComplete);
        }

    }

    protected void setThumbnail(Bitmap thumbnail) {
        int visibility;
        View target;
        // With a bitmap, the count badge and cover appear only for more than one file: fileCount 3
        // shows "3", while fileCount 1 hides both. A null bitmap hides the whole thumbnail area.
        if (thumbnail != null) {
            this.thumbnailContainer.setVisibility(View.VISIBLE);
            this.thumbnailView.setImageBitmap(thumbnail);
            this.countText.setText(String.valueOf(this.fileCount));
            this.coverView.setVisibility(this.fileCount > 1 ? View.VISIBLE : View.GONE);
            target = this.countText;
            visibility = this.fileCount > 1 ? 0 : 8;
        } else {
            target = this.thumbnailContainer;
            visibility = 8;
        }

        target.setVisibility(visibility);
    }

    public void setThumbnailRes(int thumbnailRes) {
        // 0 changes nothing, -1 hides the thumbnail area, and any other value is used as a
        // drawable resource, which also hides progressBar.
        if (thumbnailRes != 0) {
            View target;
            if (thumbnailRes == -1) {
                target = this.thumbnailContainer;
            } else {
                this.thumbnailContainer.setVisibility(View.VISIBLE);
                this.thumbnailView.setImageResource(thumbnailRes);
                this.thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                if (this.coverView != null) {
                    this.coverView.setVisibility(View.GONE);
                }

                target = this.progressBar;
            }

            target.setVisibility(View.GONE);
        }

    }

    /**
     * Implemented by the hosting dialog to react to opening the folder and to button clicks.
     */
    public interface ReceiveViewListener {
        void onOpenFolder();

        void onButtonClick(String tag, boolean transferComplete);
    }
}
