/*
 * Describes a set of files to share: display name, item count, merged MIME type, total byte size,
 * an optional PNG thumbnail and the item URIs. fromClipData builds it from a ClipData. It queries
 * each content or file URI for size and name and folds the per-item MIME types into one value. It
 * then decodes, scales and rotates a small thumbnail from the first item when the selection is all
 * images or videos. Content queries and video frame grabs run as FutureTasks on a shared cached
 * thread pool while the calling thread waits for them.
 */
package com.miui.mishare;

import android.content.ClipData;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.MimeTypeFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class FileTransferConfig implements Parcelable {
    public static final Creator<FileTransferConfig> CREATOR = new Creator<FileTransferConfig>() {

        @Override // android.os.Parcelable.Creator
        public FileTransferConfig createFromParcel(Parcel parcel) {
            return new FileTransferConfig(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public FileTransferConfig[] newArray(int size) {
            return new FileTransferConfig[size];
        }
    };
    private static final String TAG = "FileTransferConfig";
    /**
     * Upper bounds for the thumbnail's width and height before rotation; fromClipData scales
     * within them while keeping the source aspect ratio and never enlarging.
     */
    public static final int THUMBNAIL_MAX_HEIGHT = 1280;
    public static final int THUMBNAIL_MAX_WIDTH = 640;
    /**
     * Shared by every fromClipData call; a cached pool creates threads on demand and reuses idle
     * ones, so concurrent calls do not queue behind one another.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private ClipData mClipData;
    private int mCount;
    private boolean mDelayClipData;
    private String mMimeType;
    private String mName;
    /**
     * PNG-encoded thumbnail bytes, with mTbWidth and mTbHeight giving its pixel size; they stay
     * null and zero when no thumbnail was set.
     */
    private byte[] mTbBytes;
    private int mTbHeight;
    private int mTbWidth;
    private long mTotalSize;
    private Uri[] mUris;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public ClipData getClipData() {
        return this.mClipData;
    }

    public int getCount() {
        return this.mCount;
    }

    public boolean getDelayClipData() {
        return this.mDelayClipData;
    }

    public String getMimeType() {
        return this.mMimeType;
    }

    public String getName() {
        return this.mName;
    }

    public int getTbHeight() {
        return this.mTbHeight;
    }

    public int getTbWidth() {
        return this.mTbWidth;
    }

    public byte[] getThumbnail() {
        return this.mTbBytes;
    }

    public long getTotalSize() {
        return this.mTotalSize;
    }

    public Uri[] getUris() {
        return this.mUris;
    }

    public static boolean isVideoMimeType(String mimeType) {
        if ("*/*".equalsIgnoreCase(mimeType)) {
            return false;
        }
        return MimeTypeFilter.matches(mimeType, "video/*");
    }

    public static boolean isImageOrVideoMimeType(String mimeType) {
        if ("*/*".equalsIgnoreCase(mimeType)) {
            return false;
        }
        return MimeTypeFilter.matches(mimeType, "image/*") || MimeTypeFilter.matches(mimeType, "video/*");
    }

    private FileTransferConfig(String name, int count, String mimeType, long totalSize, int tbWidth, int tbHeight, byte[] tbBytes, Uri[] uris, boolean delayClipData, ClipData clipData) {
        this.mName = name;
        this.mCount = count;
        this.mMimeType = mimeType;
        this.mTotalSize = totalSize;
        this.mTbWidth = tbWidth;
        this.mTbHeight = tbHeight;
        this.mTbBytes = tbBytes;
        this.mUris = uris;
        this.mDelayClipData = delayClipData;
        this.mClipData = clipData;
    }

    /**
     * Reads fields in writeToParcel order; mDelayClipData and mClipData are not read, so an
     * unparceled copy has false and null there.
     */
    protected FileTransferConfig(Parcel parcel) {
        this.mName = parcel.readString();
        this.mCount = parcel.readInt();
        this.mMimeType = parcel.readString();
        this.mTotalSize = parcel.readLong();
        this.mTbWidth = parcel.readInt();
        this.mTbHeight = parcel.readInt();
        this.mTbBytes = parcel.createByteArray();
        this.mUris = parcel.createTypedArray(Uri.CREATOR);
    }

    /**
     * Writes in the order the Parcel constructor reads; the delay flag and ClipData stay local.
     */
    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.mName);
        parcel.writeInt(this.mCount);
        parcel.writeString(this.mMimeType);
        parcel.writeLong(this.mTotalSize);
        parcel.writeInt(this.mTbWidth);
        parcel.writeInt(this.mTbHeight);
        parcel.writeByteArray(this.mTbBytes);
        parcel.writeTypedArray(this.mUris, flags);
    }

    public static final class FileTransferConfigBuilder {
        private int count;
        private String mimeType;
        private String name;
        private byte[] thumbnailBytes;
        private int tbHeight;
        private int tbWidth;
        private long totalSize;
        /**
         * Starts empty so build() yields an empty array when setUris is never called; setUris
         * replaces this list reference rather than copying it.
         */
        private ArrayList<Uri> uris = new ArrayList<>();
        private boolean delayClipData;
        private ClipData clipData;

        public FileTransferConfigBuilder setName(String fileName) {
            this.name = fileName;
            return this;
        }

        public FileTransferConfigBuilder setCount(int itemCount) {
            this.count = itemCount;
            return this;
        }

        public FileTransferConfigBuilder setMimeType(String type) {
            this.mimeType = type;
            return this;
        }

        public FileTransferConfigBuilder setTotalSize(long size) {
            this.totalSize = size;
            return this;
        }

        /**
         * Encodes the bitmap as PNG in memory and records its pixel size; PNG is lossless, so the
         * quality argument 0 has no effect.
         */
        public FileTransferConfigBuilder setThumbnail(Bitmap bitmap) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
            this.tbWidth = bitmap.getWidth();
            this.tbHeight = bitmap.getHeight();
            this.thumbnailBytes = byteArrayOutputStream.toByteArray();
            return this;
        }

        public FileTransferConfigBuilder setUris(ArrayList<Uri> uriList) {
            this.uris = uriList;
            return this;
        }

        public FileTransferConfigBuilder setDelayClipData(boolean delay, ClipData clip) {
            this.delayClipData = delay;
            this.clipData = clip;
            return this;
        }

        public FileTransferConfig build() {
            // The URI list is copied into a new array here, so later changes to the builder's list
            // do not reach the built config.
            return new FileTransferConfig(this.name, this.count, this.mimeType, this.totalSize, this.tbWidth, this.tbHeight, this.thumbnailBytes, this.uris.toArray(new Uri[this.uris.size()]), this.delayClipData, this.clipData);
        }
    }

    /**
     * Items with no URI or no scheme are skipped outright, and content or file URIs that cannot be
     * resolved are skipped before counting. As a result count, uris and totalSize cover only
     * resolved items, and name comes from the first of them.
     */
    public static FileTransferConfig fromClipData(Context context, ClipData clipData) {
        FileTransferConfigBuilder fileTransferConfigBuilder = new FileTransferConfigBuilder();
        ArrayList<Uri> uris = new ArrayList<>();
        long totalSize = 0L;
        int count = 0;
        // First image or video item; cleared once the items are not all images or videos
        Uri thumbnailUri = null;
        String mimeType = null;
        String name = null;
        for (int i = 0; i < clipData.getItemCount(); i++) {
            Uri uri = clipData.getItemAt(i).getUri();
            if (uri == null || TextUtils.isEmpty(uri.getScheme())) {
                continue;
            }
            String type;
            // Content URIs are queried on the shared pool for size and display name; get() has no
            // timeout, so the caller blocks until the query returns, and a query that throws or
            // returns null skips the item.
            if (uri.getScheme().startsWith("content")) {
                FutureTask<Cursor> queryTask = new FutureTask<>(() -> context.getContentResolver()
                        .query(uri, new String[]{"_size", "_display_name"}, null, null, null));
                executor.execute(queryTask);
                Cursor cursor;
                try {
                    cursor = queryTask.get();
                } catch (Exception e) {
                    e.printStackTrace();
                    queryTask.cancel(true);
                    cursor = null;
                }
                if (cursor == null) {
                    continue;
                }
                // Only the first row is used; an empty result is closed and the item is skipped
                // without being counted.
                if (!cursor.moveToNext()) {
                    cursor.close();
                    continue;
                }
                count++;
                uris.add(uri);
                totalSize += cursor.getLong(cursor.getColumnIndex("_size"));
                if (name == null) {
                    name = cursor.getString(cursor.getColumnIndex("_display_name"));
                }
                // The MIME type comes from the content resolver rather than the cursor, and the
                // cursor is closed only after both columns have been read.
                type = context.getContentResolver().getType(uri);
                cursor.close();
            } else if (uri.getScheme().startsWith("file")) {
                // A file URI must exist on disk; its size comes from File.length and its type from
                // the lowercased extension in the URI string, so IMG.JPG is looked up as jpg.
                File file = new File(uri.getPath());
                if (!file.exists()) {
                    continue;
                }
                count++;
                uris.add(uri);
                totalSize += file.length();
                if (name == null) {
                    name = file.getName();
                }
                type = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase());
            } else {
                // Other schemes are neither counted nor added, but they still pass through the
                // type merge below with a null type.
                type = null;
            }
            if (!"*/*".equalsIgnoreCase(mimeType)) {
                if (mimeType == null) {
                    if (isImageOrVideoMimeType(type)) {
                        thumbnailUri = uri;
                    }
                    mimeType = type;
                } else if (!isImageOrVideoMimeType(mimeType) || !isImageOrVideoMimeType(type)) {
                    mimeType = "*/*";
                    thumbnailUri = null;
                }
            }
        }
        if (thumbnailUri != null) {
            Bitmap bitmap = null;
            Matrix matrix = null;
            // Whenever thumbnailUri is set, mimeType still holds that item's own type, because the
            // merge sets both together and clears the URI whenever it changes the type.
            if (MimeTypeFilter.matches(mimeType, "image/*")) {
                InputStream inputStream = null;
                try {
                    // Decodes the full image from a content-resolver stream; any failure is logged
                    // and leaves bitmap null, so no thumbnail is added.
                    inputStream = context.getContentResolver().openInputStream(thumbnailUri);
                    if (inputStream != null) {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Log.e(TAG, "", e);
                        }
                    }
                }
                if (bitmap != null) {
                    InputStream exifStream = null;
                    try {
                        // A second stream is needed because decoding consumed the first. EXIF
                        // orientations 3, 6 and 8 become 180, 90 and 270 degree rotations. Any
                        // other value, including the default 0 when the tag is absent, leaves the
                        // matrix null, so no rotation is applied.
                        exifStream = context.getContentResolver().openInputStream(thumbnailUri);
                        if (exifStream != null) {
                            switch (new ExifInterface(exifStream).getAttributeInt("Orientation", 0)) {
                                case 3:
                                    matrix = new Matrix();
                                    matrix.postRotate(180.0f);
                                    break;
                                case 6:
                                    matrix = new Matrix();
                                    matrix.postRotate(90.0f);
                                    break;
                                case 8:
                                    matrix = new Matrix();
                                    matrix.postRotate(270.0f);
                                    break;
                            }
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "", e);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    } finally {
                        if (exifStream != null) {
                            try {
                                exifStream.close();
                            } catch (IOException e) {
                                Log.e(TAG, "", e);
                            }
                        }
                    }
                }
            } else if (MimeTypeFilter.matches(mimeType, "video/*")) {
                try {
                    // Grabs the frame at time 0 on the shared pool and waits at most 1000 ms; a
                    // timeout or any error is logged and leaves no thumbnail.
                    Context applicationContext = context.getApplicationContext();
                    Uri videoUri = thumbnailUri;
                    FutureTask<Bitmap> frameTask = new FutureTask<>(() -> {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        Bitmap frameAtTime;
                        try {
                            retriever.setDataSource(applicationContext, videoUri);
                            frameAtTime = retriever.getFrameAtTime(0L);
                        } finally {
                            try {
                                // Runs in finally, so the retriever is released even when
                                // setDataSource or the frame grab throws.
                                retriever.release();
                            } catch (IOException e) {
                                Log.e(TAG, "", e);
                            }
                        }
                        return frameAtTime;
                    });
                    executor.execute(frameTask);
                    bitmap = frameTask.get(1000L, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    bitmap = null;
                }
            }
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                double aspectRatio = ((double) width) / ((double) height);
                // Fits within 640 by 1280 at the source aspect ratio without enlarging. A
                // 4000x3000 image (ratio 1.333) gives width min(4000, 1706, 640) = 640 and height
                // min(3000, 480, 1280) = 480. A 3000x4000 image gives 640x853. A 300x200 image
                // stays 300x200.
                Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, Math.min(Math.min(width, (int) (aspectRatio * THUMBNAIL_MAX_HEIGHT)), THUMBNAIL_MAX_WIDTH), Math.min(Math.min(height, (int) (THUMBNAIL_MAX_WIDTH / aspectRatio)), THUMBNAIL_MAX_HEIGHT));
                // Rotation is applied after scaling, so a 90-degree turn makes a 640x480 thumbnail
                // 480x640, and setThumbnail records the rotated size.
                fileTransferConfigBuilder.setThumbnail(Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true));
            }
        }
        // Fields left untouched keep their defaults: with no resolved items name and mimeType are
        // null, count and totalSize are 0 and the URI array is empty, and without a thumbnail its
        // bytes are null and its size is 0.
        return fileTransferConfigBuilder.setName(name).setCount(count).setMimeType(mimeType).setTotalSize(totalSize).setUris(uris).build();
    }

}
