/*
 * Holds fixed gradient settings (colors, positions and strength) built by a nested builder that
 * orders a set palette around a base color using the isLight test.
 */
package miuix.colorful.texteffect;

import android.graphics.Color;

public class TextEffectGradient {
    public final int[] colors;
    public final int[] positions;
    public final int strength;

    public static class Builder {
        private int[] colors;
        private int[] positions;
        private int strength;

        /**
         * A light base color gets the three fixed colors in one order and a dark one gets them
         * reversed, with the base color last in both cases.
         */
        public Builder(int baseColor) {
            if (TextEffectGradient.isLight(baseColor)) {
                this.colors = new int[]{-11045895, -6900225, -18037, baseColor};
            } else {
                this.colors = new int[]{-18037, -6900225, -11045895, baseColor};
            }
            this.strength = 40;
            this.positions = new int[]{0, 255};
        }

        public TextEffectGradient build() {
            return new TextEffectGradient(this.strength, this.positions, this.colors);
        }
    }

    TextEffectGradient(int strength, int[] position, int[] colors) {
        this.strength = strength;
        this.positions = position;
        this.colors = colors;
    }

    public static boolean isLight(int color) {
        // squared offset luminance compared against a fixed threshold
        double luminance = ((double) Color.luminance(color)) + 0.05d;
        // Luminance 0 gives 0.0025 and counts as dark, while 1 gives 1.1025 and counts as light;
        // the cut lies near luminance 0.18.
        double d = luminance * luminance;
        return d > 0.0525d;
    }
}
