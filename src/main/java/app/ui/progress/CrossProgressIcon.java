/*
 * Renders a capsule-shaped progress icon into a reusable ARGB bitmap. Each render call stores the
 * progress, then creates or clears the bitmap. It reloads the light or dark theme colors into the
 * paints and draws the background and fill before the cross, so the cross sits on top. The
 * instance owns the bitmap and returns it from every render, so a later render overwrites earlier
 * results; recycle releases it and the next render allocates a new one.
 */
package app.ui.progress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.miui.mishare.connectivity.R;

import app.display.DimenUtils;

/**
 * 胶囊形进度 Icon 渲染器。
 *
 * <p>视觉结构：
 * <ul>
 *   <li>圆角矩形底色，颜色为 0 时不绘制；</li>
 *   <li>进度条按当前进度从左向右填充，并裁剪到圆角矩形内；</li>
 *   <li>中央是「×」图标。</li>
 * </ul>
 *
 * <p>颜色在每次渲染时按浅色或深色主题重新读取。
 */
public class CrossProgressIcon {

    /**
     * Kept so each render can reload theme colors and drawCross can convert its size on every
     * call.
     */
    private final Context context;

    /** Icon 宽度（px）。 */
    private final int width;
    /** Icon 高度（px）。 */
    private final int height;

    /** × 图标描边宽度（px）。 */
    private final int strokeWidth;
    /** 底色。 */
    private int bgColor;
    /** 进度颜色。 */
    private int progressColor;
    /** × 图标颜色。 */
    private int progressInnerColor;

    private final Paint bgPaint = new Paint();
    private final Paint progressPaint = new Paint();
    private final Paint progressInnerPaint = new Paint();

    /** 当前进度（0-1）。 */
    private float progress = 0.0f;
    /**
     * Created lazily on the first render at width × height and reused afterwards; both render
     * methods return this same instance.
     */
    private Bitmap bitmap;

    public CrossProgressIcon(Context context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;

        // 描边宽度：2.57 换算为像素。
        this.strokeWidth = DimenUtils.dpToPx(context, 2.57f);

        // Light-theme colors are loaded here only so initPaints has values; every render reloads
        // them anyway.
        this.bgColor = context.getColor(R.color.deco_color_black_6);
        this.progressColor = context.getColor(R.color.deco_progress_color);

        this.progressInnerColor = context.getColor(R.color.color_black);
        // Must run after the colors and strokeWidth above are assigned, because it copies them
        // into the paints.
        initPaints();
    }


    private void drawBackgroundAndProgress(Canvas canvas) {
        if (bgColor != 0) {
            RectF rectF = new RectF(0, 0, width, (float) height);
            // A corner radius of half the height turns both ends into semicircles, giving the
            // capsule shape.
            canvas.drawRoundRect(rectF, (float) height / 2, (float) height / 2, bgPaint);
        }

        // Zero or negative progress skips the fill; the save/restore pair keeps the clip from
        // affecting drawCross.
        if (progress > 0) {
            canvas.save();

            Path clipPath = new Path();
            clipPath.addRoundRect(
                    new RectF(0, 0, width, (float) height),
                    (float) height / 2,
                    (float) height / 2,
                    Path.Direction.CW);
            // The fill is a plain rectangle; clipping to the capsule path rounds its left end and,
            // near full progress, its right end.
            canvas.clipPath(clipPath);

            // For example, width 120 and progress 0.25 fill 30 px; values above 1 overrun the
            // width, but the clip keeps them inside the icon.
            float filledWidth = progress * width;
            canvas.drawRect(0, 0, filledWidth, (float) height, progressPaint);
            canvas.restore();
        }
    }

    // 在中心画一个「×」
    private void drawCross(Canvas canvas) {
        final float CROSS_WIDTH = 18.33f;
        // 约为 1/√2：由对角线长度换算出每条线在水平和垂直方向上的跨度
        final float CROSS_ALPHA = 0.707f;
        // × 的水平（及垂直）跨度
        float crossWidth = DimenUtils.dpToPx(context, CROSS_WIDTH) * CROSS_ALPHA;

        float centerX = width / 2f;
        float centerY = height / 2f;

        // Each stroke reaches halfLen on both sides of the center along x and y; round caps extend
        // it by a further half stroke width.
        float halfLen = crossWidth / 2;
        // 画X
        canvas.drawLine(centerX - halfLen, centerY - halfLen, centerX + halfLen, centerY + halfLen, progressInnerPaint);
        canvas.drawLine(centerX - halfLen, centerY + halfLen, centerX + halfLen, centerY - halfLen, progressInnerPaint);
    }

    private void initPaints() {
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(bgColor);
        bgPaint.setStyle(Paint.Style.FILL);

        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.FILL);

        progressInnerPaint.setAntiAlias(true);
        progressInnerPaint.setColor(progressInnerColor);
        progressInnerPaint.setStrokeWidth(strokeWidth);
        progressInnerPaint.setStrokeCap(Paint.Cap.ROUND);
        progressInnerPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * 以浅色主题颜色（{@code deco_color_black_6 / deco_progress_color / color_black}）渲染。
     */
    public Bitmap renderOnLight(float progress) {
        this.progress = progress;
        Bitmap bitmap = this.bitmap;
        if (bitmap == null) {
            this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            // A reused bitmap must be cleared to transparent, or the previous fill and cross would
            // show through.
            bitmap.eraseColor(0);
        }
        bgColor = context.getColor(R.color.deco_color_black_6);
        progressColor = context.getColor(R.color.deco_progress_color);
        progressInnerColor = context.getColor(R.color.color_black);
        bgPaint.setColor(bgColor);
        progressPaint.setColor(progressColor);
        progressInnerPaint.setColor(progressInnerColor);
        // Wraps this.bitmap rather than the local, because the local is still null on the first
        // call.
        Canvas canvas = new Canvas(this.bitmap);
        drawBackgroundAndProgress(canvas);
        drawCross(canvas);
        return this.bitmap;
    }

    /**
     * 以深色主题颜色（{@code deco_color_white_8 / deco_progress_color_dark / color_white}）渲染。
     */
    public Bitmap renderOnDark(float progress) {
        this.progress = progress;
        Bitmap bitmap = this.bitmap;
        if (bitmap == null) {
            this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            bitmap.eraseColor(0);
        }
        // Only the three color resources differ from renderOnLight; geometry and drawing order are
        // the same.
        bgColor = context.getColor(R.color.deco_color_white_8);
        progressColor = context.getColor(R.color.deco_progress_color_dark);
        progressInnerColor = context.getColor(R.color.color_white);
        bgPaint.setColor(bgColor);
        progressPaint.setColor(progressColor);
        progressInnerPaint.setColor(progressInnerColor);
        Canvas canvas = new Canvas(this.bitmap);
        drawBackgroundAndProgress(canvas);
        drawCross(canvas);
        return this.bitmap;
    }

    /**
     * 释放内部 Bitmap。
     */
    public void recycle() {
        // Calling this twice or before any render does nothing; a later render allocates a fresh
        // bitmap.
        final Bitmap b = bitmap;
        if (b == null) return;
        b.recycle();
        bitmap = null;
    }
}
