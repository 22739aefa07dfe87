/*
 * Compiles the given shader source into a new RuntimeShader on each call.
 */
package com.miui.mishare.view.cardeffect;

import android.graphics.RuntimeShader;

public abstract class ShaderFactory {
    public static RuntimeShader create(String source) {
        return new RuntimeShader(source);
    }
}
