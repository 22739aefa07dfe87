// Stand-in for miuix.miuixbasewidget.widget.PageIndicator (vendor UI library, not served here): a row of page dots; the current page (with its scroll offset) is highlighted and a tap on a dot reports that page.
package miuix.miuixbasewidget.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class PageIndicator extends View {

    public interface OnPageChangeListener {
        void onPageChanged(int position);
    }

    private static final float DOT_RADIUS_DP = 3f;
    private static final float DOT_GAP_DP = 8f;
    private static final float PADDING_DP = 8f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;
    private final float mPadding;
    private int mCount;
    private int mPosition;
    private float mOffset;
    private OnPageChangeListener mListener;

    public PageIndicator(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = DOT_RADIUS_DP * density;
        mGap = DOT_GAP_DP * density;
        mPadding = PADDING_DP * density;
    }

    public void setIndicatorCount(int count) {
        mCount = Math.max(0, count);
        mPosition = Math.min(mPosition, Math.max(0, mCount - 1));
        requestLayout();
        invalidate();
    }

    public void setCurrentPosition(int position) {
        if (position >= 0 && position < mCount && position != mPosition) {
            mPosition = position;
            invalidate();
        }
    }

    /** How far (0..1) the pager has moved from the current page towards the next. */
    public void setCurrentPositionOffset(float offset) {
        float clamped = Math.max(0f, Math.min(1f, offset));
        if (clamped != mOffset) {
            mOffset = clamped;
            invalidate();
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    private float rowWidth() {
        return mCount == 0 ? 0f : mCount * 2 * mRadius + (mCount - 1) * mGap;
    }

    private float dotCenterX(int index) {
        float start = (getWidth() - rowWidth()) / 2f;
        return start + mRadius + index * (2 * mRadius + mGap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(rowWidth() + 2 * mPadding + getPaddingLeft() + getPaddingRight());
        int height = (int) Math.ceil(2 * mRadius + 2 * mPadding + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        for (int i = 0; i < mCount; i++) {
            // The current dot fades out as the pager moves on, the next one fades in.
            float weight = i == mPosition ? 1f - mOffset : i == mPosition + 1 ? mOffset : 0f;
            int alpha = (int) (76 + (255 - 76) * weight);
            mPaint.setColor(Color.argb(alpha, 128, 128, 128));
            canvas.drawCircle(dotCenterX(i), cy, mRadius, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCount == 0) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int nearest = 0;
            float best = Float.MAX_VALUE;
            for (int i = 0; i < mCount; i++) {
                float distance = Math.abs(event.getX() - dotCenterX(i));
                if (distance < best) {
                    best = distance;
                    nearest = i;
                }
            }
            if (nearest != mPosition) {
                mPosition = nearest;
                mOffset = 0f;
                invalidate();
                if (mListener != null) {
                    mListener.onPageChanged(nearest);
                }
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
