/*
 * A variant of the receive card with a new single-file or multi-file layout, a blurred thumbnail
 * and a progress circle driven by a fraction. It binds its own widgets in findViews during the
 * base constructor and skips the base setup. It then adds extra visibility changes on top of the
 * base state and progress updates.
 */
package com.miui.mishare.nfcshare.view.recv;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.miui.mishare.app.view.CircleProgressBar;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.view.blurview.BlurView;

import java.text.NumberFormat;

import blur.MiShareReceiver;

public class NewMidropReceiveView extends MidropReceiveView {
    /**
     * These fields are assigned from findViews while the superclass constructor runs; giving them
     * initializers would overwrite those values after it returns.
     */
    private View thumbnail2;
    private View thumbnail3;

    private CircleProgressBar progressCircle;

    private BlurView blurView;

    private TextView suffixText;

    public NewMidropReceiveView(Context context, int layoutType) {
        super(context, layoutType);
    }

    @Override
    protected void findViews() {
        thumbnail2 = findViewById(R.id.iv_thumbnail_2);
        thumbnail3 = findViewById(R.id.iv_thumbnail_3);
        progressCircle = findViewById(R.id.pb_receive_progress);
        blurView = findViewById(R.id.blur);
        suffixText = findViewById(R.id.suffix);
        // Blurs thumbnailView with radius 8 and keeps the blur updated as the image changes.
        blurView.createBlurTarget(thumbnailView)
                .setBlurAlgorithm(new MiShareReceiver(getContext().getApplicationContext()))
                .setBlurRadius(8f)
                .setBlurAutoUpdate(true);

        // The third thumbnail is hidden but keeps its space until setThumbnail reveals it.
        if (layoutType >= 3) {
            thumbnail3.setVisibility(INVISIBLE);
        }
    }

    /**
     * Left empty, which skips the base text-width fitting and marquee setup.
     */
    @Override
    protected void setupViews() {
    }

    @Override
    protected int getLayoutRes() {
        // Layout type 1 uses the single-file layout; any other value uses the multiple-file
        // layout.
        return layoutType == 1 ? R.layout.view_midrop_receive_new : R.layout.view_midrop_receive_new_multiple;
    }

    @Override
    public void updateState(int state, int errCode, int errorSubCode, boolean isSenderLogout, boolean isFileExist) {
        super.updateState(state, errCode, errorSubCode, isSenderLogout, isFileExist);
        // Only states 2 and 3 toggle the progress circle and text; other states keep what the base
        // set.
        switch (state) {
            case 2:
                senderText.setVisibility(GONE);
                receivingView.setVisibility(VISIBLE);
                progressCircle.setVisibility(VISIBLE);
                progressText.setVisibility(VISIBLE);

                break;
            case 3:
                senderText.setVisibility(VISIBLE);
                receivingView.setVisibility(GONE);
                progressText.setVisibility(GONE);
                progressCircle.setVisibility(GONE);
                break;
        }
    }

    @Override
    public void updateProgress(int total, float currProgress) {
        receivingView.setVisibility(View.VISIBLE);
        senderText.setVisibility(View.GONE);
        this.progressText.setText(getContext().getString(R.string.file_progress, NumberFormat
                .getPercentInstance().format(currProgress)));

        // The circle takes the fraction directly, so total is not used here; for example, 0.42
        // fills 42% and the text reads "42%" in an English locale.
        this.progressCircle.setProgressPercent(currProgress);
    }

    @Override
    protected void setThumbnail(Bitmap bitmap) {
        // progressBar is hidden even when the bitmap is null; in that case nothing else changes.
        progressBar.setVisibility(View.GONE);
        if (bitmap != null) {
            thumbnailContainer.setVisibility(View.VISIBLE);
            thumbnailView.setImageBitmap(bitmap);
            if (layoutType >= 2) {
                thumbnail2.setVisibility(View.VISIBLE);
            }
            if (layoutType >= 3) {
                thumbnail3.setVisibility(View.VISIBLE);
            }
        }
    }
}
