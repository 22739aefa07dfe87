/*
 * Copies an array into a read-only list, and throws a NullPointerException at the first null
 * element so no list is returned.
 */
package app.tap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ArrayLists {

    public static List unmodifiableList(Object[] elements) {
        ArrayList list = new ArrayList(elements.length);
        for (Object element: elements) {
            Objects.requireNonNull(element);
            list.add(element);
        }
        return Collections.unmodifiableList(list);
    }
}
