package blur;

import android.graphics.Bitmap;

/**
 * A way of blurring a bitmap, plugged into a blur view through BlurOptions.setBlurAlgorithm.
 */
public interface BlurAlgorithm {
    /**
     * Blurs the bitmap with the radius (in pixels of the bitmap) and returns the result, which is
     * the same bitmap when canModifyBitmap() is true.
     */
    Bitmap blur(Bitmap bitmap, float radius);

    /**
     * Frees what the algorithm holds; it is not used afterwards.
     */
    void destroy();

    /**
     * Whether blur writes into the bitmap it is given.
     */
    boolean canModifyBitmap();

    Bitmap.Config getSupportedBitmapConfig();

    /**
     * How much the caller should shrink the picture before blurring (larger is cheaper).
     */
    float scaleFactor();
}
