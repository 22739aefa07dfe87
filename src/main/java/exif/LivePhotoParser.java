/*
 * Turns the XMP of a photo into a LivePhotoInfo that describes an embedded video, or null. parse
 * first looks for the micro-video flag in each camera namespace, then for the motion-photo flag.
 * It reads the version and presentation timestamp through helpers that give zero for a missing
 * property. For the motion-photo form the offset comes from the container directory rather than a
 * camera property. Any XMP error abandons the whole parse and gives null.
 */
package exif;

import android.util.Log;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;

import livephoto.LivePhotoInfo;

/**
 * Reads how a motion photo embeds its video from the photo's XMP. Type 1 is the micro-video form
 * (camera namespace MicroVideo, MicroVideoOffset = bytes of video at the end of the file);
 * type 2 is the container form (MotionPhoto, with the video as a Container:Directory item whose
 * Item:Length gives its size at the end of the file).
 */
public final class LivePhotoParser {
    private static final String TAG = "LivePhotoParser";
    private static final String[] CAMERA_NAMESPACES = {
            "http://ns.google.com/photos/1.0/camera/",
            "http://ns.xiaomi.com/photos/1.0/camera/"
    };
    private static final String CONTAINER_NS = "http://ns.google.com/photos/1.0/container/";

    public static final int TYPE_MICRO_VIDEO = 1;
    public static final int TYPE_MOTION_PHOTO = 2;

    private LivePhotoParser() {
    }

    /**
     * Null when the XMP describes no embedded video.
     */
    public static LivePhotoInfo parse(XMPMeta xmpMeta) {
        if (xmpMeta == null) {
            return null;
        }
        try {
            for (String ns : CAMERA_NAMESPACES) {
                // Both namespaces are checked for MicroVideo before either is checked for
                // MotionPhoto, so a photo flagged both ways is reported as type 1.
                if (isOne(xmpMeta, ns, "MicroVideo")) {
                    LivePhotoInfo info = new LivePhotoInfo();
                    info.setType(TYPE_MICRO_VIDEO);
                    info.setHasVideo(true);
                    // Each number is read from the same namespace that carried the flag and falls
                    // back to 0 when absent.
                    info.setVersion(intOrZero(xmpMeta, ns, "MicroVideoVersion"));
                    info.setVideoOffset(intOrZero(xmpMeta, ns, "MicroVideoOffset"));
                    info.setVideoPresentationTimestampUs(longOrZero(xmpMeta, ns, "MicroVideoPresentationTimestampUs"));
                    return info;
                }
            }
            for (String ns : CAMERA_NAMESPACES) {
                if (isOne(xmpMeta, ns, "MotionPhoto")) {
                    LivePhotoInfo info = new LivePhotoInfo();
                    info.setType(TYPE_MOTION_PHOTO);
                    info.setVersion(intOrZero(xmpMeta, ns, "MotionPhotoVersion"));
                    info.setVideoPresentationTimestampUs(longOrZero(xmpMeta, ns, "MotionPhotoPresentationTimestampUs"));
                    // For this form the video size comes from the container directory and is
                    // stored as the offset, matching the type 1 meaning of bytes of video at the
                    // end of the file.
                    int videoLength = containerVideoLength(xmpMeta);
                    // A MotionPhoto flag with no usable directory item still yields an info, with
                    // hasVideo false and offset 0, rather than null.
                    info.setHasVideo(videoLength > 0);
                    info.setVideoOffset(videoLength);
                    return info;
                }
            }
        } catch (XMPException e) {
            Log.w(TAG, "parse xmp failed: " + e.getMessage());
        }
        return null;
    }

    private static boolean isOne(XMPMeta meta, String ns, String name) throws XMPException {
        // Only the exact text "1" counts as set, after trimming; "0", "true" or an empty value do
        // not.
        return meta.doesPropertyExist(ns, name) && "1".equals(meta.getPropertyString(ns, name).trim());
    }

    private static int intOrZero(XMPMeta meta, String ns, String name) throws XMPException {
        // Checked for existence first, so an absent property yields 0.
        if (!meta.doesPropertyExist(ns, name)) {
            return 0;
        }
        Integer value = meta.getPropertyInteger(ns, name);
        return value == null ? 0 : value;
    }

    private static long longOrZero(XMPMeta meta, String ns, String name) throws XMPException {
        // Long variant of intOrZero, used for the presentation timestamps in microseconds.
        if (!meta.doesPropertyExist(ns, name)) {
            return 0L;
        }
        Long value = meta.getPropertyLong(ns, name);
        return value == null ? 0L : value;
    }

    /**
     * The length of the directory item whose semantic is MotionPhoto; 0 when there is none.
     */
    private static int containerVideoLength(XMPMeta meta) throws XMPException {
        if (!meta.doesPropertyExist(CONTAINER_NS, "Directory")) {
            return 0;
        }
        // XMP array items are numbered from 1, so the loop runs from 1 through the count
        // inclusive.
        int items = meta.countArrayItems(CONTAINER_NS, "Directory");
        for (int i = 1; i <= items; i++) {
            String semanticPath = "Directory[" + i + "]/Container:Item/Item:Semantic";
            String lengthPath = "Directory[" + i + "]/Container:Item/Item:Length";
            // The first item whose semantic is MotionPhoto and that has a length wins; an item
            // with that semantic but no length is passed over and the search goes on.
            if (meta.doesPropertyExist(CONTAINER_NS, semanticPath)
                    && "MotionPhoto".equals(meta.getPropertyString(CONTAINER_NS, semanticPath))
                    && meta.doesPropertyExist(CONTAINER_NS, lengthPath)) {
                Integer length = meta.getPropertyInteger(CONTAINER_NS, lengthPath);
                // E.g. an item with Item:Length 2500000 yields 2500000, meaning the last 2,500,000
                // bytes of the file are the video.
                return length == null ? 0 : length;
            }
        }
        return 0;
    }
}
