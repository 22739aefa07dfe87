// Stand-in for miuix.animation.styles.AlphaBlendingStateEffect (vendor UI library, not served here): picks an alpha per drawable state and eases to it.
package miuix.animation.styles;

import android.graphics.Canvas;
import android.os.SystemClock;

import miuix.animation.FolmeEase;
import miuix.animation.utils.EaseManager;

/**
 * The owner passes its drawable states in onStateChange and calls draw() from its own draw; each
 * new alpha is reported to the observer. With animation on, the alpha moves over a short ease,
 * one step per draw (the observer is expected to invalidate, which brings the next draw).
 */
public class AlphaBlendingStateEffect {
    private static final EaseManager.EaseStyle EASE = FolmeEase.sineOut(150L);

    public interface AlphaObserver {
        void onAlphaChanged(float alpha);
    }

    public float normalAlpha;
    public float pressedAlpha;
    public float hoveredAlpha;
    public float focusedAlpha;
    public float activatedAlpha;
    public float checkedAlpha;
    public float hoveredCheckedAlpha;

    private final AlphaObserver mObserver;
    private boolean mEnableAnim = true;
    private int[] mState = new int[0];
    private float mCurrentAlpha;
    private float mStartAlpha;
    private float mTargetAlpha;
    /** Start of the running ease, or -1 when none runs. */
    private long mStartTime = -1;

    public AlphaBlendingStateEffect(AlphaObserver observer) {
        mObserver = observer;
    }

    public void setEnableAnim(boolean enableAnim) {
        mEnableAnim = enableAnim;
        if (!enableAnim) {
            jumpToCurrentState();
        }
    }

    /** Re-reads the alpha fields and applies the alpha of the current state at once. */
    public void initStates() {
        mStartTime = -1;
        mTargetAlpha = alphaFor(mState);
        setAlpha(mTargetAlpha);
    }

    /** Returns true when the alpha changes, i.e. the owner must redraw. */
    public boolean onStateChange(int[] state) {
        mState = state == null ? new int[0] : state.clone();
        float target = alphaFor(mState);
        if (target == mTargetAlpha) {
            return false;
        }
        mTargetAlpha = target;
        if (mEnableAnim) {
            mStartAlpha = mCurrentAlpha;
            mStartTime = SystemClock.uptimeMillis();
        } else {
            mStartTime = -1;
            setAlpha(target);
        }
        return true;
    }

    public void jumpToCurrentState() {
        if (mStartTime >= 0 || mCurrentAlpha != mTargetAlpha) {
            mStartTime = -1;
            setAlpha(mTargetAlpha);
        }
    }

    /** Advances a running ease by the time passed since it started. */
    public void draw(Canvas canvas) {
        if (mStartTime < 0) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - mStartTime;
        if (elapsed >= EASE.getDuration()) {
            mStartTime = -1;
            setAlpha(mTargetAlpha);
        } else {
            setAlpha(mStartAlpha + (mTargetAlpha - mStartAlpha) * EASE.getProgress(elapsed, 0f));
        }
    }

    private void setAlpha(float alpha) {
        mCurrentAlpha = alpha;
        if (mObserver != null) {
            mObserver.onAlphaChanged(alpha);
        }
    }

    private float alphaFor(int[] state) {
        boolean pressed = false;
        boolean hovered = false;
        boolean focused = false;
        boolean activated = false;
        boolean checked = false;
        for (int s : state) {
            if (s == android.R.attr.state_pressed) {
                pressed = true;
            } else if (s == android.R.attr.state_hovered) {
                hovered = true;
            } else if (s == android.R.attr.state_focused) {
                focused = true;
            } else if (s == android.R.attr.state_activated) {
                activated = true;
            } else if (s == android.R.attr.state_checked) {
                checked = true;
            }
        }
        if (pressed) {
            return pressedAlpha;
        }
        if (hovered) {
            return checked ? hoveredCheckedAlpha : hoveredAlpha;
        }
        if (checked) {
            return checkedAlpha;
        }
        if (activated) {
            return activatedAlpha;
        }
        if (focused) {
            return focusedAlpha;
        }
        return normalAlpha;
    }
}
