// Part of the stand-in for miuix.animation.Folme (vendor UI library, not served here): the per-target driver behind use()/useValue(); not a library name.
package miuix.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import miuix.animation.base.AnimConfig;
import miuix.animation.base.AnimSpecialConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.property.FloatProperty;
import miuix.animation.property.ValueProperty;
import miuix.animation.property.ViewProperty;
import miuix.animation.utils.EaseManager;

/**
 * Keeps the running transitions of one target. A transition is one {@link ValueAnimator} that
 * drives all of its properties, each with its own delay and ease; starting a new transition on a
 * property takes that property away from the older one, and a transition left with no property
 * is cancelled.
 */
final class FolmeTarget implements IFolme {
    private static final EaseManager.EaseStyle DEFAULT_EASE = FolmeEase.spring(0.95f, 0.35f);
    /** Press tint used until setTint is called: 8% black. */
    private static final int DEFAULT_TINT = 0x14000000;
    private static int sAutoTag;

    private final WeakReference<Object> mTargetRef;
    private final List<Transition> mRunning = new ArrayList<>();
    private final StateStyle mState = new StateStyle();
    private TouchStyle mTouch;
    private VisibleStyle mVisible;

    FolmeTarget(Object target) {
        mTargetRef = new WeakReference<>(target);
    }

    @Override
    public IStateStyle state() {
        return mState;
    }

    @Override
    public synchronized ITouchStyle touch() {
        if (mTouch == null) {
            mTouch = new TouchStyle();
        }
        return mTouch;
    }

    @Override
    public synchronized IVisibleStyle visible() {
        if (mVisible == null) {
            mVisible = new VisibleStyle();
        }
        return mVisible;
    }

    void cancelAll() {
        runOnMain(() -> {
            for (Transition transition : new ArrayList<>(mRunning)) {
                transition.cancel();
            }
        });
    }

    private static void runOnMain(Runnable runnable) {
        Looper main = Looper.getMainLooper();
        if (Looper.myLooper() == main) {
            runnable.run();
        } else {
            new Handler(main).post(runnable);
        }
    }

    // ---- arguments ----

    /** One property target: the property, its end value and an optional start speed. */
    private static final class Entry {
        final FloatProperty<Object> property;
        float value;
        float speed = Float.NaN;

        Entry(FloatProperty<Object> property, float value) {
            this.property = property;
            this.value = value;
        }
    }

    private static final class Parsed {
        Object tag;
        final List<Entry> entries = new ArrayList<>();
        final List<AnimConfig> configs = new ArrayList<>();

        Entry put(FloatProperty<Object> property, float value) {
            for (Entry entry : entries) {
                if (entry.property.isSameAs(property)) {
                    entry.value = value;
                    return entry;
                }
            }
            Entry entry = new Entry(property, value);
            entries.add(entry);
            return entry;
        }
    }

    @SuppressWarnings("unchecked")
    private static Parsed parse(Object[] args) {
        Parsed parsed = new Parsed();
        if (args == null) {
            return parsed;
        }
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof AnimState) {
                AnimState state = (AnimState) arg;
                parsed.tag = state.getTag();
                for (Map.Entry<FloatProperty<?>, Double> value : state.getValues().entrySet()) {
                    parsed.put((FloatProperty<Object>) value.getKey(), value.getValue().floatValue());
                }
            } else if (arg instanceof AnimConfig) {
                parsed.configs.add((AnimConfig) arg);
            } else if (arg instanceof AnimConfig[]) {
                for (AnimConfig config : (AnimConfig[]) arg) {
                    if (config != null) {
                        parsed.configs.add(config);
                    }
                }
            } else if (arg instanceof FloatProperty || arg instanceof String) {
                FloatProperty<Object> property = arg instanceof String
                        ? new FieldProperty((String) arg) : (FloatProperty<Object>) arg;
                if (i + 1 < args.length && args[i + 1] instanceof Number) {
                    Entry entry = parsed.put(property, ((Number) args[++i]).floatValue());
                    // A second number after the value is the property's start speed.
                    if (i + 1 < args.length && args[i + 1] instanceof Number) {
                        entry.speed = ((Number) args[++i]).floatValue();
                    }
                }
            }
        }
        return parsed;
    }

    private static synchronized Object autoTag() {
        return "autoState" + (++sAutoTag);
    }

    // ---- running ----

    /** Takes {@code property} out of running transitions; those left empty are cancelled. */
    private void interrupt(FloatProperty<Object> property) {
        for (Transition transition : new ArrayList<>(mRunning)) {
            if (transition.release(property) && transition.activeCount() == 0) {
                transition.cancel();
            }
        }
    }

    private void applyNow(Parsed parsed) {
        Object target = mTargetRef.get();
        if (target == null) {
            return;
        }
        for (Entry entry : parsed.entries) {
            interrupt(entry.property);
            entry.property.setValue(target, entry.value);
        }
    }

    private void animate(Parsed parsed) {
        Object target = mTargetRef.get();
        if (target == null) {
            return;
        }
        EaseManager.EaseStyle ease = null;
        long delay = 0;
        float speed = Float.NaN;
        List<TransitionListener> listeners = new ArrayList<>();
        for (AnimConfig config : parsed.configs) {
            if (config.getEase() != null) {
                ease = config.getEase();
            }
            delay = Math.max(delay, config.getDelay());
            if (!Float.isNaN(config.getFromSpeed())) {
                speed = config.getFromSpeed();
            }
            for (TransitionListener listener : config.getListeners()) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
        List<PropertyAnim> anims = new ArrayList<>();
        for (Entry entry : parsed.entries) {
            interrupt(entry.property);
            AnimSpecialConfig special = null;
            for (AnimConfig config : parsed.configs) {
                AnimSpecialConfig found = config.getSpecialConfig(entry.property);
                if (found != null) {
                    special = found;
                }
            }
            PropertyAnim anim = new PropertyAnim(entry.property, entry.property.getValue(target), entry.value);
            anim.ease = special != null && special.getEase() != null ? special.getEase()
                    : ease != null ? ease : DEFAULT_EASE;
            anim.delay = delay + (special != null ? special.getDelay() : 0);
            float fromSpeed = !Float.isNaN(entry.speed) ? entry.speed
                    : special != null && !Float.isNaN(special.getFromSpeed()) ? special.getFromSpeed() : speed;
            float distance = anim.to - anim.from;
            anim.velocity = Float.isNaN(fromSpeed) || distance == 0f ? 0f : fromSpeed / distance;
            anims.add(anim);
        }
        Transition transition = new Transition(parsed.tag != null ? parsed.tag : autoTag(), target, listeners, anims);
        mRunning.add(transition);
        transition.start();
    }

    private static final class PropertyAnim {
        final FloatProperty<Object> property;
        final float from;
        final float to;
        EaseManager.EaseStyle ease;
        long delay;
        float velocity;
        boolean active = true;

        PropertyAnim(FloatProperty<Object> property, float from, float to) {
            this.property = property;
            this.from = from;
            this.to = to;
        }

        long end() {
            return delay + ease.getDuration();
        }
    }

    private final class Transition extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {
        final Object tag;
        final Object target;
        final List<TransitionListener> listeners;
        final List<PropertyAnim> anims;
        final long total;
        ValueAnimator driver;
        boolean finished;

        Transition(Object tag, Object target, List<TransitionListener> listeners, List<PropertyAnim> anims) {
            this.tag = tag;
            this.target = target;
            this.listeners = listeners;
            this.anims = anims;
            long longest = 1;
            for (PropertyAnim anim : anims) {
                longest = Math.max(longest, anim.end());
            }
            this.total = longest;
        }

        void start() {
            driver = ValueAnimator.ofFloat(0f, 1f);
            driver.setDuration(total);
            driver.setInterpolator(new LinearInterpolator());
            driver.addUpdateListener(this);
            driver.addListener(this);
            driver.start();
        }

        boolean release(FloatProperty<Object> property) {
            boolean released = false;
            for (PropertyAnim anim : anims) {
                if (anim.active && anim.property.isSameAs(property)) {
                    anim.active = false;
                    released = true;
                }
            }
            return released;
        }

        int activeCount() {
            int count = 0;
            for (PropertyAnim anim : anims) {
                if (anim.active) {
                    count++;
                }
            }
            return count;
        }

        void cancel() {
            if (driver != null && !finished) {
                driver.cancel();
            }
        }

        private void step(long elapsed, boolean atEnd) {
            List<UpdateInfo> infos = new ArrayList<>(anims.size());
            for (PropertyAnim anim : anims) {
                float value;
                long local = elapsed - anim.delay;
                if (!anim.active) {
                    value = anim.property.getValue(target);
                } else if (atEnd) {
                    value = anim.to;
                    anim.property.setValue(target, value);
                } else if (local < 0) {
                    value = anim.from;
                } else {
                    float progress = anim.ease.getProgress(local, anim.velocity);
                    value = anim.from + (anim.to - anim.from) * progress;
                    anim.property.setValue(target, value);
                }
                infos.add(new UpdateInfo(anim.property, value));
            }
            Collection<UpdateInfo> update = Collections.unmodifiableList(infos);
            for (TransitionListener listener : listeners) {
                listener.onUpdate(tag, update);
            }
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (!finished) {
                step((long) (animation.getAnimatedFraction() * total), false);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (finished) {
                return;
            }
            finished = true;
            mRunning.remove(this);
            step(total, true);
            for (TransitionListener listener : listeners) {
                listener.onComplete(tag);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            if (finished) {
                return;
            }
            finished = true;
            mRunning.remove(this);
            for (TransitionListener listener : listeners) {
                listener.onCancel(tag);
            }
        }
    }

    // ---- styles ----

    private final class StateStyle implements IStateStyle {
        @Override
        public IStateStyle setTo(Object... args) {
            Parsed parsed = parse(args);
            runOnMain(() -> applyNow(parsed));
            return this;
        }

        @Override
        public IStateStyle to(Object... args) {
            Parsed parsed = parse(args);
            runOnMain(() -> animate(parsed));
            return this;
        }

        @Override
        public IStateStyle fromTo(Object from, Object to, AnimConfig... configs) {
            setTo(from);
            List<Object> args = new ArrayList<>();
            args.add(to);
            if (configs != null) {
                args.addAll(Arrays.asList(configs));
            }
            return to(args.toArray());
        }

        @Override
        public void cancel() {
            cancelAll();
        }
    }

    private final class TouchStyle implements ITouchStyle, View.OnTouchListener {
        private float mDownScale = 0.9f;
        private float mUpScale = 1.0f;
        private int mTint = DEFAULT_TINT;
        private AnimConfig[] mConfigs = new AnimConfig[0];
        private Drawable mSavedForeground;
        private boolean mPressed;

        @Override
        public ITouchStyle setScale(float scale, TouchType... types) {
            if (types == null || types.length == 0) {
                mDownScale = scale;
            } else {
                for (TouchType type : types) {
                    if (type == TouchType.DOWN) {
                        mDownScale = scale;
                    } else {
                        mUpScale = scale;
                    }
                }
            }
            return this;
        }

        @Override
        public ITouchStyle setTint(int color) {
            mTint = color;
            return this;
        }

        @Override
        public void handleTouchOf(View view, boolean clickable, AnimConfig... configs) {
            mConfigs = configs == null ? new AnimConfig[0] : configs.clone();
            if (clickable) {
                view.setClickable(true);
            }
            view.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    press(view, true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    press(view, false);
                    break;
                default:
                    break;
            }
            // The view still handles the event (clicks, long clicks).
            return false;
        }

        private void press(View view, boolean down) {
            if (mPressed == down) {
                return;
            }
            mPressed = down;
            if (mTargetRef.get() instanceof View) {
                float scale = down ? mDownScale : mUpScale;
                mState.to(ViewProperty.SCALE_X, scale, ViewProperty.SCALE_Y, scale, mConfigs);
            }
            if (mTint != 0) {
                if (down) {
                    mSavedForeground = view.getForeground();
                    view.setForeground(new ColorDrawable(mTint));
                } else {
                    view.setForeground(mSavedForeground);
                    mSavedForeground = null;
                }
            }
        }
    }

    private final class VisibleStyle implements IVisibleStyle {
        private float mShowAlpha = 1f;
        private float mHideAlpha = 0f;

        @Override
        public IVisibleStyle setAlpha(float alpha, VisibleType... types) {
            if (types == null || types.length == 0) {
                mShowAlpha = alpha;
            } else {
                for (VisibleType type : types) {
                    if (type == VisibleType.SHOW) {
                        mShowAlpha = alpha;
                    } else {
                        mHideAlpha = alpha;
                    }
                }
            }
            return this;
        }

        @Override
        public void show(AnimConfig... configs) {
            Object target = mTargetRef.get();
            if (target instanceof View) {
                View view = (View) target;
                if (view.getVisibility() != View.VISIBLE) {
                    // A hidden view fades in from the hidden alpha.
                    view.setAlpha(mHideAlpha);
                    view.setVisibility(View.VISIBLE);
                }
            }
            fade(mShowAlpha, configs);
        }

        @Override
        public void hide(AnimConfig... configs) {
            fade(mHideAlpha, configs);
        }

        private void fade(float alpha, AnimConfig[] configs) {
            mState.to(ViewProperty.AUTO_ALPHA, alpha, configs == null ? new AnimConfig[0] : configs);
        }
    }

    /**
     * A value addressed by name (useValue(target).to("name", v)): the target's numeric field of
     * that name when it has one, else a ValueProperty value kept for the target.
     */
    private static final class FieldProperty extends FloatProperty<Object> {
        private final ValueProperty mFallback;

        FieldProperty(String name) {
            super(name);
            mFallback = new ValueProperty(name, 0f);
        }

        private Field field(Object target) {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(getName());
                    Class<?> kind = field.getType();
                    if (kind == float.class || kind == double.class || kind == int.class || kind == long.class) {
                        field.setAccessible(true);
                        return field;
                    }
                    return null;
                } catch (NoSuchFieldException e) {
                    // Look in the superclass.
                } catch (RuntimeException e) {
                    return null;
                }
            }
            return null;
        }

        @Override
        public float getValue(Object target) {
            Field field = field(target);
            if (field != null) {
                try {
                    return ((Number) field.get(target)).floatValue();
                } catch (IllegalAccessException e) {
                    // Falls back to the kept value.
                }
            }
            return mFallback.getValue(target);
        }

        @Override
        public void setValue(Object target, float value) {
            Field field = field(target);
            if (field != null) {
                try {
                    Class<?> kind = field.getType();
                    if (kind == float.class) {
                        field.setFloat(target, value);
                    } else if (kind == double.class) {
                        field.setDouble(target, value);
                    } else if (kind == int.class) {
                        field.setInt(target, Math.round(value));
                    } else {
                        field.setLong(target, Math.round((double) value));
                    }
                    return;
                } catch (IllegalAccessException e) {
                    // Falls back to the kept value.
                }
            }
            mFallback.setValue(target, value);
        }
    }
}
