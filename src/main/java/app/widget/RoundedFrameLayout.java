/*
 * Clips its children to a rounded rectangle through the view outline, then strokes the same
 * rounded edge on top of them. setRadius and setStroke change the shape or stroke and repaint.
 */
package app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

/**
 * FrameLayout clipped to rounded corners, with an optional stroke drawn along its edge.
 */
public class RoundedFrameLayout extends FrameLayout {
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF strokeRect = new RectF();
    private float radius;
    private float strokeWidth;

    public RoundedFrameLayout(Context context) {
        super(context);
        strokePaint.setStyle(Paint.Style.STROKE);
        // A FrameLayout is flagged by default as drawing nothing itself; clearing the flag keeps
        // its own drawing from being skipped.
        setWillNotDraw(false);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is built from the current size and radius each time, which is why
                // setRadius has to call invalidateOutline.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidateOutline();
        invalidate();
    }

    public float getRadius() {
        return radius;
    }

    /**
     * A width of 0 or a transparent colour draws no stroke.
     */
    public void setStroke(float width, int color) {
        strokeWidth = width;
        strokePaint.setStrokeWidth(width);
        strokePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the stroke lies over them rather than under.
        super.dispatchDraw(canvas);
        // Colour 0 is fully transparent, so drawing would show nothing.
        if (strokeWidth > 0f && strokePaint.getColor() != 0) {
            // A stroke is centred on its path, so the rect is inset by half the width to keep the
            // whole stroke inside the clip; width 4 on a 100x50 view gives a rect from (2,2) to
            // (98,48).
            float half = strokeWidth / 2f;
            strokeRect.set(half, half, getWidth() - half, getHeight() - half);
            canvas.drawRoundRect(strokeRect, radius, radius, strokePaint);
        }
    }
}
