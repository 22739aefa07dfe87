/*
 * Provides a static warm-up hook whose body does no work.
 */
package com.miui.mishare.view.cardeffect;

public abstract class ShaderWarmup {
    public static void warmUp() {
    }
}
