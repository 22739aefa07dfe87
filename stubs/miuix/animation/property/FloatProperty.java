// Stand-in for miuix.animation.property.FloatProperty (vendor UI library, not served here): an android.util.FloatProperty read through getValue.
package miuix.animation.property;

/**
 * A named float attribute of a target. It is an {@link android.util.FloatProperty}, so Android's
 * own animators can drive it too.
 */
public abstract class FloatProperty<T> extends android.util.FloatProperty<T> {

    public FloatProperty(String name) {
        super(name);
    }

    public abstract float getValue(T target);

    @Override
    public Float get(T target) {
        return getValue(target);
    }

    /** Two properties stand for the same attribute when they are one object, or same-class and same-named. */
    public boolean isSameAs(FloatProperty<?> other) {
        return other == this || (other != null && other.getClass() == getClass()
                && String.valueOf(other.getName()).equals(String.valueOf(getName())));
    }
}
