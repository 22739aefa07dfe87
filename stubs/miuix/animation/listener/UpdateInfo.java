// Stand-in for miuix.animation.listener.UpdateInfo (vendor UI library, not served here): a property and its current value in an update.
package miuix.animation.listener;

import java.util.Collection;

import miuix.animation.property.FloatProperty;

public class UpdateInfo {
    public final FloatProperty<?> property;
    private final float mValue;

    public UpdateInfo(FloatProperty<?> property, float value) {
        this.property = property;
        mValue = value;
    }

    /** The entry for {@code property} (or an equal one), or null when the list has none. */
    public static UpdateInfo findBy(Collection<UpdateInfo> updateList, FloatProperty property) {
        if (updateList == null || property == null) {
            return null;
        }
        for (UpdateInfo info : updateList) {
            if (info.property == property) {
                return info;
            }
        }
        for (UpdateInfo info : updateList) {
            if (info.property != null && info.property.isSameAs(property)) {
                return info;
            }
        }
        return null;
    }

    public float getFloatValue() {
        return mValue;
    }
}
