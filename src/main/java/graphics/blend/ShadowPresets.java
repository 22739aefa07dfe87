/*
 * Six presets stored as flat arrays of 21 floats, whose meaning is set by the code that reads
 * them. All share one layout and differ only at indices 5, 6, 13, 15, 16 and 20; index 6, for
 * example, is 3.5 in defaultShadow but 1.7 in lightShadow. The arrays are public and mutable, so
 * writing into one changes it for every reader.
 */
package graphics.blend;

public abstract class ShadowPresets {

    public static float[] defaultShadow = {
            0.8f,
            180f,
            1f,
            1f,
            1f,
            0.05f,
            3.5f,
            0.5f,
            0.5f,
            -0.5f,
            1f,
            1f,
            1f,
            0.3f,
            0.5f,
            0.6f,
            -0.5f,
            1f,
            1f,
            1f,
            0.2f
    };

    public static float[] softShadow = {0.8f, 180f, 1f, 1f, 1f, 0.05f, 2.8f, 0.5f, 0.5f, -0.5f, 1f, 1f, 1f, 0.4f, 0.5f, 0.8f, -0.5f, 1f, 1f, 1f, 0.25f};

    public static float[] mediumShadow = {0.8f, 180f, 1f, 1f, 1f, 0.05f, 2.6f, 0.5f, 0.5f, -0.5f, 1f, 1f, 1f, 0.6f, 0.5f, 0.95f, -0.5f, 1f, 1f, 1f, 0.35f};

    public static float[] lightShadow = {0.8f, 180f, 1f, 1f, 1f, 0.05f, 1.7f, 0.5f, 0.5f, -0.5f, 1f, 1f, 1f, 0.4f, 0.5f, 0.6f, -0.5f, 1f, 1f, 1f, 0.25f};

    public static float[] sharpShadow = {0.8f, 180f, 1f, 1f, 1f, 0.06f, 2.0f, 0.5f, 0.5f, -0.5f, 1f, 1f, 1f, 0.5f, 0.5f, 0.8f, -0.5f, 1f, 1f, 1f, 0.25f};

    public static float[] strongShadow = {0.8f, 180f, 1f, 1f, 1f, 0.08f, 2.3f, 0.5f, 0.5f, -0.5f, 1f, 1f, 1f, 0.6f, 0.5f, 0.95f, -0.36f, 1f, 1f, 1f, 0.25f};
}
