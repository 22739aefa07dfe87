/*
 * Blurs a bitmap in place: it copies the pixels into an int array, runs three rounds of a
 * horizontal then a vertical box blur between that array and a scratch buffer, and writes the
 * result back into the same bitmap. Both arrays stay allocated and are reused across calls until
 * destroy().
 */
package blur;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Software blur: three box-blur passes in each direction, which together come close to a
 * Gaussian blur of the same radius. Works on ARGB_8888 bitmaps in place, so it needs no GPU or
 * script runtime.
 */
public class MiShareReceiver implements BlurAlgorithm {
    private static final int PASSES = 3;

    private final Context context;
    /**
     * Grown together, and only when a bitmap has more pixels than any earlier one, so they can be
     * longer than the current image; passes only touch the first width*height entries.
     */
    private int[] pixels;
    private int[] buffer;

    public MiShareReceiver(Context context) {
        this.context = context;
    }

    @Override
    public Bitmap blur(Bitmap bitmap, float radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each pass spreads by its radius; three passes of r/sqrt(3) give about the same spread
        // as one Gaussian of radius r.
        int passRadius = Math.max(1, Math.round(radius / (float) Math.sqrt(PASSES)));
        // With radius 8, the pass radius is round(8 / 1.732) = 5, giving an 11-pixel window; any
        // radius above zero blurs by at least 1.
        if (width == 0 || height == 0 || radius <= 0f) {
            return bitmap;
        }
        int size = width * height;
        if (pixels == null || pixels.length < size) {
            pixels = new int[size];
            buffer = new int[size];
        }
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Horizontal reads pixels into buffer and vertical reads buffer back into pixels, so after
        // every round the result is in pixels, ready for setPixels.
        for (int i = 0; i < PASSES; i++) {
            boxBlurHorizontal(pixels, buffer, width, height, passRadius);
            boxBlurVertical(buffer, pixels, width, height, passRadius);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static void boxBlurHorizontal(int[] in, int[] out, int width, int height, int radius) {
        // Each output channel is the window sum divided by the window and truncated; with radius 5
        // that is sum / 11.
        int window = radius * 2 + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0;
            int r = 0;
            int g = 0;
            int b = 0;
            // Seeds the sums with the window centred on the first pixel; clamped indices count
            // edge pixels more than once, so edges keep their own colour.
            for (int i = -radius; i <= radius; i++) {
                int p = in[row + clamp(i, width)];
                // The unsigned shift keeps alpha from going negative; the other channels are
                // masked to 0..255.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                // Writes the current average, then slides the window one pixel by removing the
                // pixel leaving on the left and adding the one entering on the right, so a row
                // costs the same whatever the radius.
                out[row + x] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int leaving = in[row + clamp(x - radius, width)];
                int entering = in[row + clamp(x + radius + 1, width)];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    /**
     * Same sliding sum as the horizontal pass, walking each column with a stride of width.
     */
    private static void boxBlurVertical(int[] in, int[] out, int width, int height, int radius) {
        int window = radius * 2 + 1;
        for (int x = 0; x < width; x++) {
            int a = 0;
            int r = 0;
            int g = 0;
            int b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[clamp(i, height) * width + x];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int y = 0; y < height; y++) {
                out[y * width + x] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int leaving = in[clamp(y - radius, height) * width + x];
                int entering = in[clamp(y + radius + 1, height) * width + x];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int index, int size) {
        // Indices below 0 map to 0 and those past the end to size - 1.
        return index < 0 ? 0 : (index >= size ? size - 1 : index);
    }

    @Override
    public void destroy() {
        // The arrays are regrown on the next blur if one is made.
        pixels = null;
        buffer = null;
    }

    @Override
    public boolean canModifyBitmap() {
        return true;
    }

    @Override
    public Bitmap.Config getSupportedBitmapConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    @Override
    public float scaleFactor() {
        // Denser screens can shrink more before the blur shows steps.
        float density = context.getResources().getDisplayMetrics().density;
        // Density 3 gives a factor of 6; density 1.5 gives 3, raised to the floor of 4.
        return Math.max(4f, 2f * density);
    }
}
