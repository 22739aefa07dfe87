// Stand-in for lottie's LottieAnimationView (library not served here): an ImageView holding a LottieDrawable that keeps progress and repeat state and calls its listeners; it paints no frames.
package com.airbnb.lottie;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.JsonReader;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import animation.AnimationSpec;

public class LottieAnimationView extends ImageView {
    private static final String TAG = "LottieAnimationView";
    // Compositions by raw resource, as lottie caches them.
    private static final LruCache<Integer, AnimationSpec> CACHE = new LruCache<>(20);

    private final LottieDrawable lottieDrawable = new LottieDrawable();
    private boolean wasAnimatingWhenDetached;

    public LottieAnimationView(Context context) {
        super(context);
        init(null);
    }

    public LottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public LottieAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Reads the lottie_* layout attributes by name, so any namespace the layout uses works.
     */
    private void init(AttributeSet attrs) {
        setImageDrawable(lottieDrawable);
        if (attrs == null) {
            return;
        }
        boolean autoPlay = false;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if ("lottie_rawRes".equals(name)) {
                int resId = attrs.getAttributeResourceValue(i, 0);
                if (resId != 0) {
                    setAnimation(resId);
                }
            } else if ("lottie_loop".equals(name)) {
                if (attrs.getAttributeBooleanValue(i, false)) {
                    setRepeatCount(ValueAnimator.INFINITE);
                }
            } else if ("lottie_repeatCount".equals(name)) {
                setRepeatCount(attrs.getAttributeIntValue(i, 0));
            } else if ("lottie_autoPlay".equals(name)) {
                autoPlay = attrs.getAttributeBooleanValue(i, false);
            } else if ("lottie_progress".equals(name)) {
                setProgress(attrs.getAttributeFloatValue(i, 0f));
            }
        }
        if (autoPlay) {
            playAnimation();
        }
    }

    /**
     * Loads the composition header (in/out frame and frame rate) of a raw JSON animation. A
     * resource that is missing or not an animation leaves the view without a composition.
     */
    public void setAnimation(int rawRes) {
        // Loads on the calling thread, so getComposition() gives the new composition as soon as
        // this returns; lottie's own view loads a raw resource that is not cached in a background
        // task.
        AnimationSpec spec = CACHE.get(rawRes);
        if (spec == null) {
            try {
                spec = readComposition(getResources(), rawRes);
            } catch (Resources.NotFoundException | IOException | IllegalStateException
                    | NumberFormatException e) {
                // A failure is only logged here, while lottie reports it to a failure listener
                // whose default throws for anything but a network error.
                Log.w(TAG, "cannot load animation " + rawRes + ": " + e);
                return;
            }
            CACHE.put(rawRes, spec);
        }
        lottieDrawable.setComposition(spec);
        // Re-set so the ImageView measures the drawable again.
        setImageDrawable(null);
        setImageDrawable(lottieDrawable);
    }

    /**
     * Only the ip, op and fr keys are read, and every other value, layers and assets included, is
     * skipped; lottie parses the whole file into a composition it can render.
     */
    private static AnimationSpec readComposition(Resources resources, int rawRes) throws IOException {
        float inPoint = 0f;
        float outPoint = 0f;
        float frameRate = 0f;
        try (InputStream in = resources.openRawResource(rawRes);
             JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("ip".equals(name)) {
                    inPoint = (float) reader.nextDouble();
                } else if ("op".equals(name)) {
                    outPoint = (float) reader.nextDouble();
                } else if ("fr".equals(name)) {
                    frameRate = (float) reader.nextDouble();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        if (frameRate <= 0f || outPoint < inPoint) {
            throw new IllegalStateException("no frame range in animation " + rawRes);
        }
        return new AnimationSpec(inPoint, outPoint, frameRate);
    }

    public AnimationSpec getComposition() {
        return lottieDrawable.getComposition();
    }

    public void playAnimation() {
        lottieDrawable.playAnimation();
    }

    public void cancelAnimation() {
        wasAnimatingWhenDetached = false;
        lottieDrawable.cancelAnimation();
    }

    public void pauseAnimation() {
        wasAnimatingWhenDetached = false;
        lottieDrawable.pauseAnimation();
    }

    public void resumeAnimation() {
        lottieDrawable.resumeAnimation();
    }

    public boolean isAnimating() {
        return lottieDrawable.isAnimating();
    }

    public void setProgress(float progress) {
        lottieDrawable.setProgress(progress);
    }

    public float getProgress() {
        return lottieDrawable.getProgress();
    }

    public void setRepeatCount(int count) {
        lottieDrawable.setRepeatCount(count);
    }

    public int getRepeatCount() {
        return lottieDrawable.getRepeatCount();
    }

    public void setRepeatMode(int mode) {
        lottieDrawable.setRepeatMode(mode);
    }

    public long getDuration() {
        return lottieDrawable.getDuration();
    }

    public void addAnimatorListener(Animator.AnimatorListener listener) {
        lottieDrawable.addAnimatorListener(listener);
    }

    public void removeAnimatorListener(Animator.AnimatorListener listener) {
        lottieDrawable.removeAnimatorListener(listener);
    }

    public void addAnimatorUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
        lottieDrawable.addAnimatorUpdateListener(listener);
    }

    public void removeUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
        lottieDrawable.removeAnimatorUpdateListener(listener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes what a detach paused, as lottie does.
        if (wasAnimatingWhenDetached) {
            wasAnimatingWhenDetached = false;
            lottieDrawable.resumeAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (lottieDrawable.isAnimating()) {
            lottieDrawable.pauseAnimation();
            wasAnimatingWhenDetached = true;
        }
        super.onDetachedFromWindow();
    }
}
