package graphics.blend;

/**
 * Blend modes of the layer stacks in BlendModeConfig. value is the number the renderer takes: for
 * the modes the platform has it is the ordinal of android.graphics.BlendMode (the same numbering
 * as the graphics engine). PLUS_LIGHTER is additive blending, which is the platform's PLUS;
 * PLUS_DARKER (1 - ((1 - src) + (1 - dst)), clamped) has no platform mode and takes the first
 * number after them.
 */
public enum BlendMode {
    SRC_OVER(android.graphics.BlendMode.SRC_OVER.ordinal()),
    PLUS_LIGHTER(android.graphics.BlendMode.PLUS.ordinal()),
    OVERLAY(android.graphics.BlendMode.OVERLAY.ordinal()),
    COLOR_DODGE(android.graphics.BlendMode.COLOR_DODGE.ordinal()),
    COLOR_BURN(android.graphics.BlendMode.COLOR_BURN.ordinal()),
    HARD_LIGHT(android.graphics.BlendMode.HARD_LIGHT.ordinal()),
    SOFT_LIGHT(android.graphics.BlendMode.SOFT_LIGHT.ordinal()),
    LUMINOSITY(android.graphics.BlendMode.LUMINOSITY.ordinal()),
    PLUS_DARKER(android.graphics.BlendMode.values().length);

    public final int value;

    BlendMode(int value) {
        this.value = value;
    }

    /**
     * The platform mode with this value, or null for PLUS_DARKER.
     */
    public android.graphics.BlendMode toPlatform() {
        android.graphics.BlendMode[] modes = android.graphics.BlendMode.values();
        return this.value < modes.length ? modes[this.value] : null;
    }
}
