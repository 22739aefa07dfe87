// Stand-in for miuix.animation.base.AnimConfig (vendor UI library, not served here): ease, delay, start speed, per-property settings and listeners of one animation.
package miuix.animation.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import miuix.animation.listener.TransitionListener;
import miuix.animation.property.FloatProperty;
import miuix.animation.utils.EaseManager;

public class AnimConfig {
    private EaseManager.EaseStyle mEase;
    private long mDelay;
    private float mFromSpeed = Float.NaN;
    private final Map<FloatProperty<?>, AnimSpecialConfig> mSpecials = new LinkedHashMap<>();
    private final List<TransitionListener> mListeners = new ArrayList<>();

    public AnimConfig() {
    }

    public AnimConfig setEase(EaseManager.EaseStyle ease) {
        mEase = ease;
        return this;
    }

    public AnimConfig setDelay(long delay) {
        mDelay = delay;
        return this;
    }

    /** Start speed, in the property's units per second. */
    public AnimConfig setFromSpeed(float fromSpeed) {
        mFromSpeed = fromSpeed;
        return this;
    }

    /** Gives {@code property} its own ease; a first extra value is its start speed. */
    public AnimConfig setSpecial(FloatProperty property, EaseManager.EaseStyle ease, float... fromSpeed) {
        AnimSpecialConfig special = new AnimSpecialConfig();
        special.setEase(ease);
        if (fromSpeed != null && fromSpeed.length > 0) {
            special.setFromSpeed(fromSpeed[0]);
        }
        return setSpecial(property, special);
    }

    public AnimConfig setSpecial(FloatProperty property, AnimSpecialConfig special) {
        mSpecials.put(property, special);
        return this;
    }

    public AnimConfig addListeners(TransitionListener... listeners) {
        if (listeners != null) {
            for (TransitionListener listener : listeners) {
                if (listener != null && !mListeners.contains(listener)) {
                    mListeners.add(listener);
                }
            }
        }
        return this;
    }

    public EaseManager.EaseStyle getEase() {
        return mEase;
    }

    public long getDelay() {
        return mDelay;
    }

    /** NaN while unset. */
    public float getFromSpeed() {
        return mFromSpeed;
    }

    /** The settings given for {@code property} (or an equal one), or null. */
    public AnimSpecialConfig getSpecialConfig(FloatProperty<?> property) {
        AnimSpecialConfig special = mSpecials.get(property);
        if (special == null) {
            for (Map.Entry<FloatProperty<?>, AnimSpecialConfig> entry : mSpecials.entrySet()) {
                if (entry.getKey().isSameAs(property)) {
                    return entry.getValue();
                }
            }
        }
        return special;
    }

    public List<TransitionListener> getListeners() {
        return Collections.unmodifiableList(mListeners);
    }
}
