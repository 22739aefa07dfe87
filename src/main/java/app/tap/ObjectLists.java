/*
 * Builds a read-only three-element list, throwing NullPointerException if any argument is null.
 */
package app.tap;

import java.util.List;

public abstract class ObjectLists {

    public static List listOfThree(Object first, Object second, Object third)  {
        return ArrayLists.unmodifiableList(new Object[]{first, second, third});
    }
}
