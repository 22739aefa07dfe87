/*
 * Decides whether an image URI points to a live (motion) photo. isLivePhoto first asks the content
 * resolver for the row's xmp blob and decides by a substring test. Only when no row is read does
 * it open the image itself, parse its metadata with ExifParser, check the livePhoto and
 * motionPhoto flags, and finally ask LivePhotoParser for an embedded video offset. The static
 * block registers two XMP namespace prefixes before any parsing, and isLivePhoto catches
 * exceptions on both paths instead of throwing them.
 */
package livephoto;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;

import exif.ExifAttribute;
import exif.ExifParser;
import exif.LivePhotoParser;

/**
 * Detects live (motion) photos.
 */
public abstract class LivePhotoDetector {

    static {
        // Runs once at class load. An XMPException from the first call skips the second
        // registration. It is caught and only logged, so loading still succeeds.
        try {
            XMPMetaFactory.getSchemaRegistry()
                    .registerNamespace("http://ns.google.com/photos/1.0/camera/", "GCamera");
            XMPMetaFactory.getSchemaRegistry()
                    .registerNamespace("http://ns.xiaomi.com/photos/1.0/camera/", "MiCamera");
        } catch (XMPException e) {
            Log.d("o", "Failed to register ns http://ns.google.com/photos/1.0/camera/: " + e);
        }
    }

    /**
     * Null-tolerant close called from a finally block, so the early returns on the cursor path
     * still release the cursor.
     */
    private static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Close errors are printed and swallowed so that they cannot replace the method's result.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when livePhoto reads as 1, otherwise when motionPhoto reads as 1; a missing or
     * non-numeric tag counts as 0. Example: livePhoto 0 with motionPhoto 1 gives true, while
     * livePhoto 1 returns true without reading motionPhoto.
     */
    private static boolean hasLivePhotoProperty(ExifParser xmpReader) {
        if (xmpReader == null) {
            return false;
        }
        int motionValue = 0;
        ExifAttribute livePhotoProperty = xmpReader.getAttribute("livePhoto");
        int value = 0;
        if (livePhotoProperty != null) {
            try {
                value = livePhotoProperty.getIntValue(xmpReader.byteOrder);
            } catch (NumberFormatException e) {
                // not a number: treated as 0
            }
        }
        if (value != 1) {
            ExifAttribute motionPhotoProperty = xmpReader.getAttribute("motionPhoto");
            if (motionPhotoProperty != null) {
                try {
                    motionValue = motionPhotoProperty.getIntValue(xmpReader.byteOrder);
                } catch (NumberFormatException e) {
                    // not a number: treated as 0
                }
            }
            // Overwrites the livePhoto value, so from here only motionPhoto decides.
            value = motionValue;
        }
        return value == 1;
    }

    /**
     * Checks the "xmp" column for "MicroVideo"; if the cursor yields nothing,
     * reads the livePhoto / motionPhoto tags and the embedded video offset from the file.
     *
     * @param context context
     * @param uri photo URI
     * @return true if the photo is a live photo
     */
    public static boolean isLivePhoto(Context context, Uri uri) {
        ExifParser xmpReader;

        boolean isLivePhoto = false;
        Cursor cursor = null;

        try {
            String[] projection = {"_id", "_data", "xmp"};

            // Query with no selection; only the first row is examined.
            cursor = context.getContentResolver().query(uri, projection, null,
                    null, null
            );

            // When a row exists, the xmp column alone decides. The file is opened only if the
            // cursor is null or empty, or if the query throws.
            if (cursor != null && cursor.moveToFirst()) {
                int xmpIdx = cursor.getColumnIndex(projection[2]);

                byte[] blob = cursor.getBlob(xmpIdx);
                // A null blob returns false at once, without trying the file.
                if (blob == null) {
                    return false;
                }
                // Decoded with the platform default charset, then searched for the marker text.
                String xmpStr = new String(blob);

                final String videoPrefix = "MicroVideo";

                isLivePhoto = xmpStr.contains(videoPrefix);

                return isLivePhoto;

            }
        } catch (Exception e) {
            // The exception is printed and control falls through to the file check below.
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        Log.w("LivePhotoImp", "isLivePhoto cursor not find, uri = " + uri);

        InputStream stream = null;
        try {

            // Can return null. Whatever ExifParser then throws is caught below, and the method
            // returns false.
            stream = openUriStream(context, uri);

            xmpReader = new ExifParser(stream);

            boolean hasLive = hasLivePhotoProperty(xmpReader);

            // Returning here still runs the finally block that closes the stream.
            if (hasLive) {
                return true;
            }

            XMPMeta xmpMeta = xmpReader.getXmpMeta();
            isLivePhoto = false;
            if (xmpMeta != null) {
                LivePhotoInfo livePhotoInfo = LivePhotoParser.parse(xmpMeta);
                if (livePhotoInfo != null) {
                    // Both conditions must hold: type 1 with offset 0 gives false, and so does
                    // offset 5000 with type 2.
                    isLivePhoto = livePhotoInfo.getVideoOffset() > 0 &&
                            livePhotoInfo.getType() == 1;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(stream);
        }
        return isLivePhoto;
    }

    private static InputStream openUriStream(Context context, Uri uri) {
        InputStream inputStream = null;
        // A null or empty URI, or a null context, yields null without logging.
        if (uri != null && !uri.toString().isEmpty() && context != null) {
            if (uri.toString().startsWith("content://")) {
                try {
                    inputStream = context.getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (uri.toString().startsWith("file://")) {
                try {
                    // Treats the URI path as a local file path.
                    inputStream = new FileInputStream(new File(uri.getPath()));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("TAG", "uriOpenInstream error uri =" + uri);
            }
        }
        return inputStream;
    }
}
