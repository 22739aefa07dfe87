/*
 * Produces preview bitmaps for sharing in two ways: it decodes thumbnails of images and videos
 * from content URIs, or it fills a card layout and draws it offscreen into a bitmap. getThumbnail
 * and getThumbnailWithCallback walk a URI list and return the first image or video thumbnail that
 * decodes. getOneHopFileThumbnails yields one ThumbInfo per readable file up to a count, and falls
 * back to a rendered file card. createTapShareThumb, createTapShareWifiThumb and
 * createThumbsFromTapData pick a layout, and a ViewDecorator lambda binds data into it through
 * renderLayoutToBitmap. Video frames come from a worker thread whose result is awaited for at most
 * three seconds.
 */
package app.tap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.MimeTypeFilter;

import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.file.ThumbInfo;
import com.miui.mishare.tap.TapData;
import com.miui.mishare.tap.TapPreviewBean;
import com.miui.mishare.tap.TapSendData;

import app.mishare.category.FileCategoryIds;
import app.display.DimenUtils;
import app.fold.FoldableUtil;
import app.util2.BitmapUtil;
import app.util2.FileUtils;
import app.util2.MiShareLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Holds only static helpers and keeps no mutable state; being abstract, it can't be instantiated
 * directly.
 */
public abstract class ThumbnailUtil {

    private static final String TAG = "ThumbnailUtil";

    /**
     * Binds the file card used by getOneHopFileThumbnails: a white background, the category icon
     * chosen from the file name, the name itself and the formatted size.
     */
    private static void bindOneHopFileView(Context context, String fileName, long fileSize, View view) {
        view.setBackgroundColor(context.getColor(R.color.color_white));
        ImageView imageView = view.findViewById(R.id.iv_icon);
        TextView textView = view.findViewById(R.id.tv_title);
        TextView subtitleView = view.findViewById(R.id.tv_subtitle);
        textView.setTextColor(context.getColor(R.color.color_black));
        subtitleView.setTextColor(context.getColor(R.color.color_day_black_60));
        imageView.setImageDrawable(FileCategoryIds.getIcon(context, fileName));
        textView.setText(fileName);
        subtitleView.setText(MiShareUtils.formatSize(fileSize));
    }

    /**
     * Any view that draws itself works here, because it is measured and laid out by hand and never
     * attached to a window; the decorator runs before sizing, so data it binds can affect the
     * result.
     */
    public static Bitmap renderLayoutToBitmap(Context context, int layoutId, boolean hasAlpha, ViewDecorator decorator) {
        FrameLayout frameLayout = new FrameLayout(context);
        // Inflating against a throwaway parent without attaching gives the root real layout params
        // from the XML, which the size logic below and calculateBlurTop both read.
        View view = LayoutInflater.from(context).inflate(layoutId, frameLayout, false);
        if (decorator != null) {
            decorator.apply(view);
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT are negative, so they clamp to 0 and take the fallback;
        // e.g. heightPixels 2400, bars 100 and 130, 50dp = 150 gives height 2020 and width
        // (int)(2020*0.69) = 1393.
        int width = Math.max(layoutParams.width, 0);
        int height = Math.max(layoutParams.height, 0);
        if (width == 0 || height == 0) {
            // Fall back to the usable screen height and a fixed aspect ratio
            height = context.getResources().getDisplayMetrics().heightPixels - DimenUtils.getStatusBarHeight(context)
                    - DimenUtils.getNavigationBarHeight(context) - DimenUtils.dp(context, 50.0f);
            width = (int) (height * 0.69);
        }
        // The view gets exactly width by height whatever its content.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Without layout, getWidth and getHeight stay 0 and createBitmap below would throw.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // RGB_565 halves memory but drops transparency, so only opaque cards pass hasAlpha false.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), hasAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Returns a power-of-two decode divisor, rounded down, from bounds already read into options;
     * an image inside the limits, or a failed bounds pass with -1 sizes, gives 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        if (outHeight <= maxHeight && outWidth <= maxWidth) {
            return 1;
        }
        // E.g. 4000x3000 against 640x1280: ceil(3000/1280)=3 and ceil(4000/640)=7, so max is 7 and
        // highestOneBit gives 4, decoding to 1000x750, which can exceed a limit by less than
        // double.
        int max = Math.max((int) Math.ceil((float) outHeight / maxHeight), (int) Math.ceil((float) outWidth / maxWidth));
        int highestOneBit = Integer.highestOneBit(max);
        MiShareLogger.info(TAG, "inSampleSize:".concat(String.valueOf(highestOneBit)));
        return highestOneBit;
    }

    /**
     * Shrinks to fit within maxWidth by maxHeight while keeping the aspect ratio and never
     * enlarging; e.g. 1920x1080 into 213x426 gives width min(1920, 757, 213)=213 and height
     * min(1080, 119, 426)=119.
     */
    private static Bitmap scaleThumbnail(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        double ratio = (double) width / height;
        return ThumbnailUtils.extractThumbnail(bitmap, Math.min(Math.min(width, (int) (maxHeight * ratio)), maxWidth),
                Math.min(Math.min(height, (int) (maxWidth / ratio)), maxHeight));
    }

    /**
     * Images are always bounded by 640x1280 through sampling; large only picks the video target
     * size, and any type other than image or video, or any failure, yields null.
     */
    private static Bitmap getImageOrVideoThumbnail(Context context, Uri uri, String mimeType, boolean large) {
        Matrix matrix;
        if (MimeTypeFilter.matches(mimeType, "image/*")) {
            Bitmap bitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                if (inputStream != null) {
                    if (!inputStream.markSupported()) {
                        inputStream = new BufferedInputStream(inputStream);
                    }
                    // The mark limit lets the buffered stream keep every byte read, so the stream
                    // can be rewound for the second decode and the EXIF read, at the cost of
                    // possibly holding the whole file in memory.
                    inputStream.mark(Integer.MAX_VALUE);
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(inputStream, null, options);
                    options.inSampleSize = calculateInSampleSize(options, 640, 1280);
                    // Reset is needed because the bounds pass consumed the stream.
                    inputStream.reset();
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.reset();
                    // Read after a second reset, so the EXIF parser starts from the file header.
                    int attributeInt = new ExifInterface(inputStream).getAttributeInt("Orientation", 0);
                    // Only orientations 3, 6 and 8 map to rotations of 180, 90 and 270 degrees;
                    // any other value, including the default 0, leaves the bitmap as decoded.
                    if (attributeInt != 3) {
                        if (attributeInt != 6) {
                            if (attributeInt != 8) {
                                matrix = null;
                            } else {
                                matrix = new Matrix();
                                matrix.postRotate(270.0f);
                            }
                        } else {
                            matrix = new Matrix();
                            matrix.postRotate(90.0f);
                        }
                    } else {
                        matrix = new Matrix();
                        matrix.postRotate(180.0f);
                    }
                    if (!(bitmap == null || matrix == null)) {
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                    return bitmap;
                }
                return null;
            } catch (Exception e) {
                MiShareLogger.errorWithThrowable(TAG, "getImageOrVideoThumbnail error", e);
                return null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } else if (!MimeTypeFilter.matches(mimeType, "video/*")) {
            return null;
        } else {
            try {
                // The frame is pulled on a fresh single-thread executor; shutdown lets that thread
                // end once the task finishes.
                FutureTask videoThumbTask = createVideoThumbTask(context, uri, getThumbSize(large));
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(videoThumbTask);
                executor.shutdown();
                // After 3000 ms, get throws TimeoutException and the method returns null, while
                // the task itself is not cancelled and runs to completion.
                return (Bitmap) videoThumbTask.get(3000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                MiShareLogger.errorWithThrowable(TAG, "getImageOrVideoThumbnail error", e);
                return null;
            }
        }
    }

    /**
     * Returns null when there is no URI and either both texts are empty or there is no icon;
     * otherwise a card with alpha for the two Wi-Fi packages or other apps, or an opaque card with
     * a blurred image when a URI is given.
     */
    public static ThumbInfo createTapShareThumb(Context context, Uri uri, Drawable icon, String title, String subtitle, String packageName) {
        MiShareLogger.debug(TAG, "previewUri:" + uri);
        Bitmap bitmap;
        if (uri == null) {
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(subtitle)) {
                return null;
            }
            if (icon == null) {
                return null;
            }
            if ("com.android.settings.wifi.list".equals(packageName) || "com.android.settings.wifi.dialog".equals(packageName)) {
                bitmap = renderLayoutToBitmap(context, R.layout.view_tapshare_thumb_wifi_fold_land, true, v -> bindWifiDialogView(title, v));
            } else {
                bitmap = renderLayoutToBitmap(context, R.layout.view_tapshare_thumb_style1, true, v -> bindSystemAppView(packageName, icon, title, subtitle, v));
            }
        } else {
            bitmap = renderLayoutToBitmap(context, R.layout.view_tapshare_thumb_style2, false, v -> bindBlurredBackground(icon, packageName, title, subtitle, context, uri, v));
        }
        return new ThumbInfo(bitmap, MimeTypeUtils.getPackageMimeFilter(packageName), 0);
    }

    /**
     * Collects one thumb per preview bean, leaving out beans for which createTapShareThumb returns
     * null, so the list can be shorter than the previews.
     */
    public static List createThumbsFromTapData(Context context, TapSendData tapSendData) {
        ArrayList thumbs = new ArrayList();
        boolean isContact = TapDataUtil.isContact(tapSendData);
        tapSendData.getPreviews().forEach(bean -> addTapPreviewThumb(isContact, context, tapSendData, thumbs, bean));
        return thumbs;
    }

    /**
     * A folded device gets the fold landscape layout.
     */
    public static ThumbInfo createTapShareWifiThumb(Context context, String title, String packageName) {
        MiShareLogger.debug(TAG, "getTapShareWifiThumb title:" + title);
        Bitmap bitmap = renderLayoutToBitmap(context,
                FoldableUtil.isFolded(context) ? R.layout.view_tapshare_thumb_wifi_fold_land : R.layout.view_tapshare_thumb_wifi, true, v -> bindWifiView(title, v));
        return new ThumbInfo(bitmap, MimeTypeUtils.getPackageMimeFilter(packageName), 0);
    }

    /**
     * Target sizes for video frames only; images are sized by calculateInSampleSize instead.
     */
    private static Size getThumbSize(boolean large) {
        if (large) {
            return new Size(640, 1280);
        }
        return new Size(213, 426);
    }

    /**
     * Returns an image ThumbInfo's own bitmap; otherwise the TapData app icon, except for the
     * listed file manager packages or a null icon, where the category icon for the file name is
     * used.
     */
    public static Bitmap getOneHopThumbnail(Context context, String fileName, ThumbInfo thumbInfo, TapData tapData) {
        MiShareLogger.info(TAG, "getThumbnail from onehop:" + fileName);
        if (thumbInfo != null) {
            MiShareLogger.info(TAG, "isSupport:" + thumbInfo.isImage());
        }
        if (thumbInfo != null && thumbInfo.isImage()) {
            return thumbInfo.getBitmap();
        }
        Drawable drawable;
        if (tapData != null) {
            MiShareLogger.info(TAG, "tapData != null, pkg:" + tapData.getPackageName());
            if (!fileManagerPackages.contains(tapData.getPackageName())) {
                drawable = tapData.getIcon();
            } else {
                drawable = null;
            }
        } else {
            drawable = null;
        }
        return BitmapUtil.drawableToBitmap(drawable == null ? FileCategoryIds.getIcon(context, fileName) : drawable);
    }

    /**
     * Captures the application context instead of the caller's, so a task still running after the
     * wait times out holds no reference to a shorter-lived context.
     */
    private static FutureTask createVideoThumbTask(Context context, Uri uri, Size size) {
        Context applicationContext = context.getApplicationContext();
        return new FutureTask(() -> extractVideoFrame(applicationContext, uri, size));
    }

    /**
     * Same as getThumbnailWithCallback with no callback.
     */
    public static Bitmap getThumbnail(Context context, List uris, boolean compress) {
        return getThumbnailWithCallback(context, uris, compress, null);
    }

    /**
     * URIs without file params or with a MIME type other than image or video are skipped; an
     * exception ends the loop and whatever bitmap holds at that point is returned.
     */
    public static Bitmap getThumbnailWithCallback(Context context, List uris, boolean compress, Consumer consumer) {
        Bitmap bitmap = null;
        try {
            Iterator it = uris.iterator();
            while (it.hasNext()) {
                Uri uri = (Uri) it.next();
                FileUtils.FileParams fileParams = FileUtils.getFileParams(context, uri);
                if (fileParams == null) {
                    continue;
                }
                String name = fileParams.name;
                long size = fileParams.size;
                String mimeType = MimeTypeUtils.getMimeType(context, uri);
                MiShareLogger.info(TAG, "start process file name " + name + " file length " + size + " mimeType " + mimeType);
                if (!MimeTypeUtils.isImageOrVideoType(mimeType)) {
                    continue;
                }
                bitmap = getImageOrVideoThumbnail(context, uri, mimeType, true);
                if (consumer != null) {
                    // Called with the MIME type of every image or video tried, before it is known
                    // whether its thumbnail decoded.
                    consumer.accept(mimeType);
                }
                if (bitmap != null) {
                    if (compress) {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // The quality-50 JPEG round trip returns a new bitmap carrying the
                        // compression loss; the uncompressed one is not recycled here.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                    }
                    return bitmap;
                }
            }
        } catch (Exception e) {
            MiShareLogger.warnWithThrowable(TAG, "getThumbnail ", e);
        }
        MiShareLogger.info(TAG, new StringBuilder("getThumbnail bitmap is null: ").append(bitmap == null).toString());
        return bitmap;
    }

    /**
     * Each processed file adds exactly one ThumbInfo: a decoded image or video marked 1, or else a
     * rendered file card marked 0; an exception returns the partial list.
     */
    public static List getOneHopFileThumbnails(Context context, List uris, int maxCount) {
        ArrayList thumbs = new ArrayList();
        try {
            Iterator it = uris.iterator();
            int index = 0;
            while (it.hasNext()) {
                Uri uri = (Uri) it.next();
                FileUtils.FileParams fileParams = FileUtils.getFileParams(context, uri);
                if (fileParams != null) {
                    String name = fileParams.name;
                    long size = fileParams.size;
                    String mimeType = MimeTypeUtils.getMimeType(context, uri);
                    MiShareLogger.info(TAG, "start process file name " + name + " file length " + size + " mimeType " + mimeType);
                    // Only the first file gets a full-size thumbnail
                    boolean isFirst = index == 0;
                    // Counts only files whose params could be read, so an unreadable first URI
                    // passes the large thumbnail to the next one.
                    index++;
                    Bitmap bitmap;
                    if (MimeTypeUtils.isImageOrVideoType(mimeType)) {
                        bitmap = getImageOrVideoThumbnail(context, uri, mimeType, isFirst);
                        if (bitmap != null) {
                            thumbs.add(new ThumbInfo(bitmap, mimeType, 1));
                        } else {
                            MiShareLogger.debug(TAG, "image or video generate thumb file: " + uri);
                        }
                    } else {
                        bitmap = null;
                    }
                    if (bitmap == null) {
                        MiShareLogger.debug(TAG, " getOneHopFileThumbnail");
                        Bitmap fileBitmap = renderLayoutToBitmap(context, R.layout.view_tapshare_thumb_style3, false, v -> bindOneHopFileView(context, name, size, v));
                        thumbs.add(new ThumbInfo(fileBitmap, mimeType, 0));
                    }
                    // With maxCount 3, the files go 3→2, 2→1, then stop at 1, giving three
                    // entries; 0 or a negative value still processes one file.
                    if (maxCount <= 1) {
                        break;
                    }
                    maxCount--;
                }
            }
        } catch (Exception e) {
            MiShareLogger.warnWithThrowable(TAG, "getThumbnail ", e);
        }
        MiShareLogger.info(TAG, "getThumbnail bitmap count: " + thumbs.size());
        return thumbs;
    }

    // Fraction of the bitmap height from which the bottom blur starts
    private static float calculateBlurTop(View view, Bitmap bitmap) {
        // Throws when the bitmap or the layout sizes are zero or not fixed; the caller catches
        // this and leaves the background empty.
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        View detailView = view.findViewById(R.id.thumb_detail);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (height == 0 || width == 0 || layoutParams == null || layoutParams.height <= 0 || layoutParams.width <= 0 || detailView.getLayoutParams() == null || detailView.getLayoutParams().height <= 0) {
            throw new IllegalArgumentException("layout illegal");
        }
        int layoutHeight = layoutParams.height;
        int layoutWidth = layoutParams.width;
        int detailHeight = detailView.getLayoutParams().height;
        int scaledArea = height * layoutWidth;
        // Comparing cross products avoids division: the bitmap is relatively wider than the
        // layout, e.g. 2000x1000 against 1000x1500 with detail 300 gives 1 - 300/1500 = 0.8.
        if (scaledArea < width * layoutHeight) {
            return 1.0f - ((float) detailHeight * 1.0f) / (float) layoutHeight;
        }
        int scaledHeight = scaledArea / width;
        // Matches an image scaled to the layout width and centred vertically: its visible bottom
        // edge is (layoutHeight+scaledHeight)/2; e.g. 1000x2000 in 1000x1500 with detail 300 gives
        // (1750-300)/2000 = 0.725.
        return (((float) (layoutHeight + scaledHeight)) / 2.0f - (float) detailHeight) / (float) scaledHeight;
    }

    private static void addTapPreviewThumb(boolean isContact, Context context, TapSendData data, List thumbs, TapPreviewBean bean) {
        Uri uri = null;
        Drawable drawable = null;
        // For a contact with a URI, the URI becomes the icon through getThumbnail and is not
        // passed on, so a no-URI layout is used; a null thumbnail still yields a non-null
        // drawable, which passes the icon check.
        if (!isContact || bean.getUri() == null) {
            uri = bean.getUri();
            drawable = data.getDisplayIcon();
        } else {
            List uris = Collections.singletonList(bean.getUri());
            drawable = new BitmapDrawable(getThumbnail(context, uris, false));
        }
        ThumbInfo thumbInfo = createTapShareThumb(context, uri, drawable, bean.getTitle(), bean.getSubtitle(), data.getPackageName());
        if (thumbInfo != null) {
            thumbs.add(thumbInfo);
        }
    }

    /**
     * Shows the Wi-Fi icon and sets the title; used for the two Wi-Fi settings packages.
     */
    private static void bindWifiDialogView(String title, View view) {
        view.findViewById(R.id.iv_wifi).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
    }

    /**
     * The contacts, notes and sound recorder packages get a single ellipsized title line.
     */
    private static void bindSystemAppView(String packageName, Drawable icon, String title, String subtitle, View view) {
        ImageView imageView = view.findViewById(R.id.iv_icon);
        TextView textView = view.findViewById(R.id.tv_title);
        if ("com.android.contacts".equals(packageName) || "com.miui.notes".equals(packageName) || "com.android.soundrecorder".equals(packageName)) {
            textView.setSingleLine();
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        TextView subtitleView = view.findViewById(R.id.tv_subtitle);
        imageView.setImageDrawable(icon);
        textView.setText(title);
        subtitleView.setText(subtitle);
    }

    /**
     * With no icon, the icon view is hidden instead of left empty; the background is decoded at
     * full size with no sampling.
     */
    private static void bindBlurredBackground(Drawable icon, String packageName, String title, String subtitle, Context context, Uri uri, View view) {
        ImageView imageView = view.findViewById(R.id.iv_icon);
        TextView textView = view.findViewById(R.id.tv_title);
        TextView subtitleView = view.findViewById(R.id.tv_subtitle);
        ImageView backgroundView = view.findViewById(R.id.iv_bg);
        if (icon == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageDrawable(icon);
        }
        if ("com.miui.notes".equals(packageName)) {
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        textView.setText(title);
        subtitleView.setText(subtitle);
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            Bitmap background = BitmapFactory.decodeStream(inputStream);
            // A null decode fails at getHeight here, and like any other failure it is only logged,
            // so the card still renders, only with no background.
            float blurTop = calculateBlurTop(view, background);
            MiShareLogger.info(TAG, "layoutToBitmap| set blur top:" + blurTop);
            backgroundView.setImageBitmap(BitmapUtil.blurBottom(context, background, blurTop, 20));
        } catch (Throwable t) {
            MiShareLogger.errorWithThrowable(TAG, "load bitmap error", t);
        }
    }

    /**
     * Same binding as bindWifiDialogView, applied by createTapShareWifiThumb.
     */
    private static void bindWifiView(String title, View view) {
        view.findViewById(R.id.iv_wifi).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
    }

    /**
     * Returns null on any failure; release runs in all cases, and its own errors are ignored.
     */
    private static Bitmap extractVideoFrame(Context context, Uri uri, Size size) {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(context, uri);
            // From O_MR1 on, the retriever scales the frame itself, and R and later also ask for
            // RGB_565; earlier versions fall back to a full frame scaled by scaleThumbnail.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    MediaMetadataRetriever.BitmapParams newBitmapParams = BitmapParamsFactory.newBitmapParams();
                    newBitmapParams.setPreferredConfig(Bitmap.Config.RGB_565);
                    bitmap = mediaMetadataRetriever.getScaledFrameAtTime(0, 2, size.getWidth(), size.getHeight(), newBitmapParams);
                } else {
                    bitmap = mediaMetadataRetriever.getScaledFrameAtTime(0, 2, size.getWidth(), size.getHeight());
                }
            } else {
                Bitmap frameAtTime = mediaMetadataRetriever.getFrameAtTime(0, 2);
                if (frameAtTime != null) {
                    bitmap = scaleThumbnail(frameAtTime, size.getWidth(), size.getHeight());
                    // The full-size frame is recycled because only the scaled copy is returned.
                    frameAtTime.recycle();
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {
            }
        }
        return bitmap;
    }

    /**
     * Apps whose icon getOneHopThumbnail replaces with the category icon for the file.
     */
    private static final List fileManagerPackages = ObjectLists.listOfThree("com.android.fileexplorer", "com.mi.android.globalFileexplorer", "com.miui.securitycenter");

    /**
     * Callback that binds data into the inflated root before renderLayoutToBitmap measures and
     * draws it.
     */
    public interface ViewDecorator {
        void apply(View view);
    }
}
