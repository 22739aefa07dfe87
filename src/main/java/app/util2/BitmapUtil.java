/*
 * Renders bitmaps for icons and previews. The three square builders share one routine: a new
 * square canvas is clipped to a plain or rounded square, and the source is center-cropped into it
 * with getScale and a centering translate. createAvatar and createBadgedIcon then add a corner
 * badge, and the avatar's badge comes from loadVectorBitmap. blurBottom blurs the lower band of an
 * image with RenderScript, and the builders overwrite the density of the bitmaps passed in.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

public abstract class BitmapUtil {
    /**
     * Shrinks so the shorter side equals size but never enlarges: 200x100 at size 48 gives 0.48,
     * while 30x20 at size 48 gives 1.0.
     */
    private static float getScale(Bitmap bitmap, int size) {
        int min = Math.min(bitmap.getWidth(), bitmap.getHeight());
        if (min < size) {
            return 1.0f;
        }
        return (((float) size) * 1.0f) / ((float) min);
    }

    private static int getMinSide(Bitmap bitmap) {
        return Math.min(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Mutates the caller's bitmap, so the display density stays set on it after the builder
     * returns.
     */
    private static void applyDensity(Context context, Bitmap bitmap) {
        bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
    }

    public static Bitmap createAvatar(Context context, Bitmap bitmap, int badgeResId, int size, boolean rounded) {
        applyDensity(context, bitmap);
        // Layout uses a 48-unit grid: the badge is 16/48 of size, e.g. 32 for size 96, rounded
        // down by integer division (size 50 gives 16).
        int badgeSize = (size * 16) / 48;
        Bitmap badge = loadVectorBitmap(context, badgeResId, badgeSize);
        if (badge != null) {
            applyDensity(context, badge);
        }
        Bitmap createBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(1);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setXfermode(null);
        Canvas canvas = new Canvas(createBitmap);
        // The clip is scoped by save/restore, so the badge drawn afterwards is not cut by the
        // rounded corners.
        canvas.save();
        if (rounded) {
            float radius = ((float) (size * 12)) / 48.0f;
            Path path = new Path();
            float side = (float) size;
            path.addRoundRect(0.0f, 0.0f, side, side, radius, radius, Path.Direction.CW);
            canvas.clipPath(path);
        } else {
            canvas.clipRect(0, 0, size, size);
        }
        // Example: a 200x100 source at size 48 becomes 96x48 and shifts by (48-96)/2 = -24
        // horizontally, so the side overflow is clipped; a smaller source stays 1:1 and is
        // centered with transparent margins.
        float scale = getScale(bitmap, size);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        float width = scale * ((float) bitmap.getWidth());
        float height = scale * ((float) bitmap.getHeight());
        float target = (float) size;
        matrix.postTranslate((target - width) / 2.0f, (target - height) / 2.0f);
        canvas.drawBitmap(bitmap, matrix, paint);
        canvas.restore();
        if (badge != null) {
            canvas.save();
            // loadVectorBitmap rendered the badge at exactly badgeSize, so badgeSide equals
            // badgeSize and the unscaled branch draws it.
            int badgeSide = getMinSide(badge);
            // The badge origin is (4/48, 28/48) of size, e.g. (8, 56) at size 96, so a 32 px badge
            // ends at 88 on both axes.
            canvas.translate(((float) (size * 4)) / 48.0f, ((float) (size * 28)) / 48.0f);
            if (badgeSize < badgeSide) {
                canvas.drawBitmap(badge, new Rect(0, 0, badgeSide, badgeSide), new Rect(0, 0, badgeSize, badgeSize), paint);
            } else {
                canvas.drawBitmap(badge, 0.0f, 0.0f, paint);
            }
            canvas.restore();
        }
        return createBitmap;
    }

    /**
     * The output is a (size + padding) square: the icon is clipped to the top-left size area and
     * the badge sits in the bottom-right corner, set into a hole cut from the icon.
     */
    public static Bitmap createBadgedIcon(Context context, Bitmap bitmap, Bitmap badge, int size, int padding, boolean rounded) {
        applyDensity(context, bitmap);
        applyDensity(context, badge);
        int total = size + padding;
        Bitmap createBitmap = Bitmap.createBitmap(total, total, bitmap.getConfig());
        Paint paint = new Paint();
        Canvas canvas = new Canvas(createBitmap);
        canvas.save();
        if (rounded) {
            float radius = ((float) (size * 12)) / 44.0f;
            Path path = new Path();
            float side = (float) size;
            path.addRoundRect(0.0f, 0.0f, side, side, radius, radius, Path.Direction.CW);
            canvas.clipPath(path);
        } else {
            canvas.clipRect(0, 0, size, size);
        }
        float scale = getScale(bitmap, size);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        float width = scale * ((float) bitmap.getWidth());
        float height = scale * ((float) bitmap.getHeight());
        float target = (float) size;
        matrix.postTranslate((target - width) / 2.0f, (target - height) / 2.0f);
        canvas.drawBitmap(bitmap, matrix, paint);
        canvas.restore();
        // This method uses a 44-unit grid: size 88 and padding 8 give total 96, badgeSize 32 and
        // badge origin (64, 64), so the badge overlaps the icon by 24 px.
        int badgeSize = (size * 16) / 44;
        int badgeSide = getMinSide(badge);
        float offset = (float) (total - badgeSize);
        canvas.translate(offset, offset);
        // Below size 14 the badge is 4 px or less and no hole is cut, so the badge only shows
        // where the icon is transparent.
        if (badgeSize > 4) {
            // cut a rounded hole under the badge
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            float badgeExtent = (float) badgeSize;
            float corner = badgeExtent / 4.0f;
            canvas.drawRoundRect(0.0f, 0.0f, badgeExtent, badgeExtent, corner, corner, paint);
        }
        // DST_OVER paints the badge beneath the existing pixels, so it appears through the DST_OUT
        // hole and the padding but never over icon pixels left in place.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        // A badge larger than badgeSize is scaled from its top-left badgeSide square down to
        // badgeSize; otherwise it is drawn at its natural size.
        if (badgeSize < badgeSide) {
            canvas.drawBitmap(badge, new Rect(0, 0, badgeSide, badgeSide), new Rect(0, 0, badgeSize, badgeSize), paint);
        } else {
            canvas.drawBitmap(badge, 0.0f, 0.0f, paint);
        }
        return createBitmap;
    }

    public static Bitmap createSquareIcon(Context context, Bitmap bitmap, int size, boolean rounded) {
        applyDensity(context, bitmap);
        Bitmap createBitmap = Bitmap.createBitmap(size, size, bitmap.getConfig());
        Paint paint = new Paint();
        Canvas canvas = new Canvas(createBitmap);
        canvas.save();
        if (rounded) {
            float radius = ((float) (size * 12)) / 48.0f;
            Path path = new Path();
            float side = (float) size;
            path.addRoundRect(0.0f, 0.0f, side, side, radius, radius, Path.Direction.CW);
            canvas.clipPath(path);
        } else {
            canvas.clipRect(0, 0, size, size);
        }
        float scale = getScale(bitmap, size);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        float width = scale * ((float) bitmap.getWidth());
        float height = scale * ((float) bitmap.getHeight());
        float target = (float) size;
        matrix.postTranslate((target - width) / 2.0f, (target - height) / 2.0f);
        canvas.drawBitmap(bitmap, matrix, paint);
        canvas.restore();
        return createBitmap;
    }

    /**
     * A BitmapDrawable hands back its own bitmap directly. Other drawables are painted at their
     * intrinsic size, and a drawable reporting -1 makes createBitmap throw.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap createBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return createBitmap;
    }

    /**
     * Returns null when VectorDrawableCompat.create does; otherwise the vector is stretched to
     * fill a size x size bitmap.
     */
    public static Bitmap loadVectorBitmap(Context context, int resId, int size) {
        Drawable drawable = VectorDrawableCompat.create(context.getResources(), resId, context.getTheme());
        if (drawable == null) {
            return null;
        }
        Bitmap createBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        return createBitmap;
    }

    /**
     * Returns a new image equal to the source, except that the band from startRatio of the height
     * down to the bottom is blurred. ScriptIntrinsicBlur accepts a radius only above 0 and up to
     * 25.
     */
    public static Bitmap blurBottom(Context context, Bitmap bitmap, float startRatio, int radius) {
        // Example: height 1000 and startRatio 0.7 give a 300 px band starting at y=700; startRatio
        // 1 gives zero height, which createBitmap rejects.
        Rect rect = new Rect(0, (int) (((float) bitmap.getHeight()) * startRatio), bitmap.getWidth(), bitmap.getHeight());
        Bitmap createBitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
        RenderScript create = RenderScript.create(context);
        Allocation createFromBitmap = Allocation.createFromBitmap(create, createBitmap);
        Allocation createTyped = Allocation.createTyped(create, createFromBitmap.getType());
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(create, Element.U8_4(create));
        blur.setRadius((float) radius);
        blur.setInput(createFromBitmap);
        blur.forEach(createTyped);
        createTyped.copyTo(createBitmap);
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // The source is drawn first and the blurred band goes on top at its own offset, so only
        // the lower band changes.
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        canvas.drawBitmap(createBitmap, (float) rect.left, (float) rect.top, paint);
        create.destroy();
        return result;
    }
}
