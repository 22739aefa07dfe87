package app.tap;

import java.util.List;

public abstract class ObjectLists {

    /**
     * Any null argument throws NullPointerException; the result cannot be modified.
     */
    public static List listOfThree(Object obj, Object obj2, Object obj3)  {
        return ArrayLists.unmodifiableList(new Object[]{obj, obj2, obj3});
    }
}
