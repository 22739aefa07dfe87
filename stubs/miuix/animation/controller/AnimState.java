// Stand-in for miuix.animation.controller.AnimState (vendor UI library, not served here): a tagged set of property target values.
package miuix.animation.controller;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import miuix.animation.property.FloatProperty;

public class AnimState {
    private static int sNextTag;

    private final Object mTag;
    private final Map<FloatProperty<?>, Double> mValues = new LinkedHashMap<>();

    public AnimState() {
        this(null);
    }

    /** A null tag gets a generated one. */
    public AnimState(Object tag) {
        if (tag == null) {
            synchronized (AnimState.class) {
                tag = "autoState" + (++sNextTag);
            }
        }
        mTag = tag;
    }

    public AnimState add(FloatProperty property, double value) {
        // A property given twice keeps its latest value, in its first position.
        for (FloatProperty<?> key : mValues.keySet()) {
            if (key.isSameAs(property)) {
                mValues.put(key, value);
                return this;
            }
        }
        mValues.put(property, value);
        return this;
    }

    public Object getTag() {
        return mTag;
    }

    public Map<FloatProperty<?>, Double> getValues() {
        return Collections.unmodifiableMap(mValues);
    }

    @Override
    public String toString() {
        return "AnimState{" + mTag + ", " + mValues.size() + " values}";
    }
}
