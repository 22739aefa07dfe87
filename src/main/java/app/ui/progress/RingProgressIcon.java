/*
 * Renders a square ring progress icon: a full track circle, a clockwise arc from 12 o'clock
 * covering the progress fraction, and a centered × in the progress color. Stroke width, arc
 * bounds, colors and paints are fixed in the constructor. render only stores the progress and
 * redraws into one reusable bitmap, which it returns each time until recycle releases it.
 */
package app.ui.progress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.miui.mishare.connectivity.R;

/**
 * 环形进度 Icon 渲染器。
 *
 * <p>语义：
 * <ul>
 *   <li>外环「轨道」画满一圈，表示进度总量；</li>
 *   <li>外环「进度条」按当前进度从上（12 点方向）顺时针填充；</li>
 *   <li>内部中央是「×」图标。</li>
 * </ul>
 *
 * <p>轨道颜色为 {@code 0} 时不绘制轨道。
 */
public class RingProgressIcon {

    private final int size;
    private final int strokeWidth;
    private final int trackColor;
    private final int progressColor;

    private final Paint trackPaint = new Paint();
    private final Paint progressPaint = new Paint();

    private final RectF arcRect = new RectF();

    private float progress = 0.0f;

    private Bitmap bitmap;

    public RingProgressIcon(Context context, int size) {
        this.size = size;
        // 描边宽度按尺寸等比换算，至少 1px。
        this.strokeWidth = Math.max(size * 7 / 96, 1);
        this.trackColor = context.getColor(R.color.color_black_6);
        this.progressColor = context.getColor(R.color.color_primary);
        // Both init calls read strokeWidth, so it must be assigned first.
        initBounds();
        initPaints();
    }

    private void drawProgressArc(Canvas canvas) {
        // 1) 轨道：始终画满整圈，仅用于表达「进度总量」
        if (trackColor != 0) {
            canvas.drawArc(arcRect, 0f, 360f, false, trackPaint);
        }
        // 2) 进度：从 12 点方向顺时针扫过 progress * 360°
        if (progress > 0f) {
            // A start angle of -90 points to 12 o'clock; progress 0.25 sweeps 90° to 3 o'clock,
            // and 1 closes the ring.
            canvas.drawArc(arcRect, -90f, progress * 360f, false, progressPaint);
        }
    }

    private void drawCross(Canvas canvas) {
        // × 的半臂长：按尺寸等比换算，并扣除圆头描边伸出的部分，至少 1px。
        int inner = Math.max(1, (int) (size * 5 * 1.414f / 48 - strokeWidth / 2f / 1.414f));

        float half = size / 2f;
        canvas.drawLine(half - inner, half - inner, half + inner, half + inner, progressPaint);
        canvas.drawLine(half - inner, half + inner, half + inner, half - inner, progressPaint);
    }

    private void initPaints() {
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(trackColor);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(strokeWidth);

        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    private void initBounds() {
        arcRect.set(0f, 0f, size, size);
        // Insetting by half the stroke keeps the whole stroke inside the bitmap; size 96 with
        // stroke 7 gives bounds 3.5 to 92.5.
        arcRect.inset(strokeWidth / 2f, strokeWidth / 2f);
    }

    public Bitmap render(float progress) {
        this.progress = progress;
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        } else {
            // Clearing to transparent stops the previous arc from showing beneath a shorter new
            // one.
            bitmap.eraseColor(0);
        }
        Canvas canvas = new Canvas(bitmap);
        drawProgressArc(canvas);
        drawCross(canvas);
        return bitmap;
    }

    /**
     * 释放内部 Bitmap。
     */
    public void recycle() {
        final Bitmap b = bitmap;
        if (b == null) return;
        b.recycle();
        bitmap = null;
    }
}
