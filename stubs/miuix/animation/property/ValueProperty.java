// Stand-in for miuix.animation.property.ValueProperty (vendor UI library, not served here): a named float kept per target object.
package miuix.animation.property;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A value with no view counterpart. Each target keeps its own value per name, so two properties
 * with the same name on one target share it. Unset values read as 0.
 */
public class ValueProperty extends FloatProperty<Object> {
    private static final Map<Object, Map<String, Float>> VALUES = new WeakHashMap<>();

    private final float mMinVisibleChange;

    public ValueProperty(String name, float minVisibleChange) {
        super(name);
        mMinVisibleChange = minVisibleChange;
    }

    /** The smallest change worth reporting for this value. */
    public float getMinVisibleChange() {
        return mMinVisibleChange;
    }

    @Override
    public float getValue(Object target) {
        synchronized (VALUES) {
            Map<String, Float> values = VALUES.get(target);
            Float value = values == null ? null : values.get(getName());
            return value == null ? 0f : value;
        }
    }

    @Override
    public void setValue(Object target, float value) {
        synchronized (VALUES) {
            Map<String, Float> values = VALUES.get(target);
            if (values == null) {
                values = new HashMap<>();
                VALUES.put(target, values);
            }
            values.put(getName(), value);
        }
    }

    @Override
    public boolean isSameAs(FloatProperty<?> other) {
        return other instanceof ValueProperty && String.valueOf(other.getName()).equals(String.valueOf(getName()));
    }
}
