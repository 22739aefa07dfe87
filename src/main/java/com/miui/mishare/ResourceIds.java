/*
 * Holds three fixed integer ids as public constants, assigned once in a static initializer.
 */
package com.miui.mishare;

public abstract class ResourceIds {
    public static final int resIdFirst;
    public static final int resIdSecond;
    public static final int resIdThird;

    static {
        resIdFirst = 2131558655;
        resIdSecond = 2131558656;
        resIdThird = 2131558659;
    }
}
