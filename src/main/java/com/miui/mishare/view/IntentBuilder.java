/*
 * Turns a received tap-share payload (TapRecvData plus zero or more FileInfo entries) into an
 * Intent that opens it, or returns null when nothing fits. buildShareIntent is the main entry
 * point. It branches on file count and tries a link-based intent first. It then picks a handler by
 * extension from the static image, video and vcard sets, and checks the result with the package
 * manager. When the chosen intent cannot be resolved, buildExplorerIntent supplies a file-manager
 * intent or null. buildFileIntent and buildVcardImportIntent are narrower entry points that also
 * fall back when their first choice does not resolve, and the only shared state is the fixed
 * extension sets built once in the static initializer.
 */
package com.miui.mishare.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import app.tap.TapDataUtil;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.file.FileDirs;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.tap.TapRecvData;

import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class IntentBuilder {

    private static final String TAG = "IntentBuilder";
    /**
     * Extension sets hold lowercase keys without the dot; they are filled in the static block at
     * the end and wrapped unmodifiable, and a null extension simply fails the contains lookup.
     */
    private static final Set imageExtensions;
    private static final Set videoExtensions;
    private static final Set documentExtensions;
    private static final Set vcardExtensions;


    /**
     * Predicate over an extension string, bound by method reference in the multi-file branch of
     * buildShareIntent to switch between image-only and image-or-video matching.
     */
    interface ExtensionMatcher {
        boolean matches(String extension);
    }

    /**
     * Wraps one URI in a single-element list so the gallery extras give it position 0; also reused
     * by the video review path.
     */
    private static void applyGallerySingleImage(Intent intent, Uri uri, TapRecvData tapData) {
        List<Uri> uriList = new ArrayList<>(1);
        uriList.add(uri);
        applyGalleryExtras(intent, (ArrayList<Uri>)uriList, tapData);
        MiShareLogger.info(TAG, "open one file by gallery!");
    }

    /**
     * Pins the intent to the gallery package and adds the photo list, a back-to-main flag and
     * new-task plus clear-task flags; the subtitle extra is added only when tapData has a
     * non-empty subtitle.
     */
    private static void applyGalleryExtras(Intent intent, ArrayList<Uri> uri, TapRecvData tapData) {
        if (tapData != null && !TextUtils.isEmpty(tapData.getSubtitle())) {
            intent.putExtra("tap_share_extendParam", tapData.getSubtitle());
        }

        // Position selects the last URI: with three URIs it is 2, so the gallery opens on the
        // final item.
        int position = uri.size() - 1;
        intent.setPackage("com.miui.gallery");
        intent.putExtra("position", position);
        intent.putParcelableArrayListExtra("com.miui.gallery.extra.photo_items", uri);
        intent.putExtra("key_back_to_main", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * Builds a VIEW intent on the parsed link carrying the isAppleDevice flag, mime type, URI list
     * and subtitle as extras, and returns null when the link has no scheme, e.g. a bare word such
     * as notes. Both callers shown check hasLinkUri first, so the link is non-empty here.
     */
    public static Intent buildLinkIntent(TapRecvData tapData, String mimeType, ArrayList<Uri> uri, boolean isAppleDevice) {
        Uri linkUri = Uri.parse(tapData.getLink());
        MiShareLogger.info(TAG, "linkUri: ");
        if (linkUri.getScheme() != null) {
            Intent intent = new Intent("android.intent.action.VIEW", linkUri);
            Bundle extras = new Bundle();
            extras.putBoolean("isAppleDevice", isAppleDevice);
            extras.putString("tap_mime_type", mimeType);
            extras.putParcelableArrayList("tap_share_uris", uri);
            extras.putString("tap_share_extendParam", tapData.getSubtitle());
            intent.putExtras(extras);
            // The read-permission flag is added only when the link scheme, compared
            // case-insensitively, is anything other than content.
            if (!"content".equalsIgnoreCase(linkUri.getScheme())) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            return intent;
        }
        return null;
    }

    /**
     * Opens only files[0], so the array must hold at least one entry. Non-contact payloads keep a
     * plain VIEW with the file's own mime type; contact payloads go to the gallery for images or
     * to a contact action otherwise.
     */
    public static Intent buildFileIntent(Context context, FileInfo[] files, TapRecvData tapData, boolean showExplorer) {
        Intent intent = new Intent("android.intent.action.VIEW");
        FileInfo file = files[0];
        Uri contentUri = file.getContentUri(context);
        intent.setDataAndType(contentUri, file.mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Contact payloads are the only case where this method rewrites the target; all other
        // payloads skip straight to the final gate.
        if (TapDataUtil.isContact(tapData)) {
            String extension = getFileExtension(file);
            if (isImageExtension(extension)) {
                intent.setPackage("com.miui.gallery");
                intent.putExtra("position", 0);
                ArrayList<Uri> uriList = new ArrayList(1);
                uriList.add(file.getContentUri(context));
                if (!TextUtils.isEmpty(tapData.getSubtitle())) {
                    intent.putExtra("tap_share_extendParam", tapData.getSubtitle());
                }

                intent.putParcelableArrayListExtra("com.miui.gallery.extra.photo_items", uriList);
                intent.putExtra("key_back_to_main", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                MiShareLogger.info(TAG, "open one image file!");
            } else {
                // The contact action comes from TapDataUtil and depends on showExplorer; an empty
                // result drops to the vcard VIEW path in the else branch.
                String contactAction = TapDataUtil.getContactAction(tapData, showExplorer);
                MiShareLogger.debug(TAG, "contact action: " + contactAction);
                if (!TextUtils.isEmpty(contactAction)) {
                    intent.setAction(contactAction);
                    // The sender's package is pinned only when it is named and installed, so the
                    // availability check right after tests that package first.
                    if (!TextUtils.isEmpty(tapData.getPackageName()) && MiShareUtils.isPackageInstalled(context, tapData.getPackageName())) {
                        intent.setPackage(tapData.getPackageName());
                    }

                    // When the custom action resolves, the URI list and subtitle travel as extras;
                    // otherwise the intent reverts to a VIEW of the same content URI typed
                    // text/x-vcard, preferring the contacts package when it is installed.
                    if (isIntentAvailable(context, intent)) {
                        MiShareLogger.debug(TAG, "support custom action ");
                        ArrayList<Uri> uriList = new ArrayList(1);
                        uriList.add(contentUri);
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("tap_share_uris", uriList);
                        bundle.putString("tap_share_extendParam", tapData.getSubtitle());
                        intent.putExtras(bundle);
                    } else {
                        MiShareLogger.debug(TAG, "support standard action ");
                        intent.setAction("android.intent.action.VIEW");
                        if (MiShareUtils.isPackageInstalled(context, "com.android.contacts")) {
                            intent.setPackage("com.android.contacts");
                        }

                        intent.setDataAndType(contentUri, "text/x-vcard");
                    }
                } else {
                    MiShareLogger.debug(TAG, "impossible here");
                    intent.setAction("android.intent.action.VIEW");
                    if (MiShareUtils.isPackageInstalled(context, "com.android.contacts")) {
                        intent.setPackage("com.android.contacts");
                    }

                    intent.setDataAndType(contentUri, "text/x-vcard");
                }
            }
        }

        // A plain VIEW result without showExplorer yields null, e.g. a non-contact PDF with
        // showExplorer false returns null. Otherwise an unresolvable intent falls back to the
        // explorer, with isValueAdded passed as false.
        if (showExplorer || !"android.intent.action.VIEW".equals(intent.getAction())) {
            if (isIntentAvailable(context, intent)) {
                return intent;
            } else {
                return buildExplorerIntent(context, showExplorer, tapData, false);
            }
        } else {
            return null;
        }
    }

    /**
     * Prefers the dedicated vcard import action carrying the URI string as an extra, checked
     * against the application instance rather than a caller context. If nothing handles it, a
     * generic VIEW of the parsed URI typed text/x-vcard with read permission is returned without
     * checking that it resolves.
     */
    public static Intent buildVcardImportIntent(String vcardUri) {
        Bundle bundle = new Bundle();
        bundle.putString("vcardUri", vcardUri);
        Intent vcardImportIntent = new Intent("android.intent.action.VIEW_IMPORT_VCARD_CONTACTS");
        vcardImportIntent.putExtras(bundle);
        if (isIntentAvailable(MiShareApplication.getInstance(), vcardImportIntent)) {
            return vcardImportIntent;
        } else {
            Intent commonImportIntent = new Intent("android.intent.action.VIEW");
            commonImportIntent.setDataAndType(Uri.parse(vcardUri), "text/x-vcard");
            commonImportIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return commonImportIntent;
        }
    }

    /**
     * Returns null only when shouldUseExplorer says no. Otherwise it prefers the START_TRANSFER
     * action when some activity answers it, else the generic OPEN action pointed at the share
     * directory with a localized title; NEW_TASK is added in both cases.
     */
    private static Intent buildExplorerIntent(Context context, boolean showExplorer, TapRecvData tapData, boolean isValueAdded) {
        MiShareLogger.info(TAG, "get explorer intent!");
        if (!shouldUseExplorer(showExplorer, isValueAdded, tapData)) {
            return null;
        } else {
            Intent explorerIntent = new Intent();
            String message;
            if (isActionAvailable(context, "com.android.fileexplorer.tapShare.START_TRANSFER")) {
                explorerIntent.setAction("com.android.fileexplorer.tapShare.START_TRANSFER");
                explorerIntent.addCategory("android.intent.category.DEFAULT");
                message = "new file explorer version!";
            } else {
                explorerIntent.setAction("miui.intent.action.OPEN");
                explorerIntent.putExtra("explorer_path", FileDirs.getMishareDirectory());
                explorerIntent.putExtra("title", context.getResources().getString(R.string.mi_drop));
                message = "jump to mishare directory!";
            }

            MiShareLogger.info(TAG, message);
            explorerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return explorerIntent;
        }
    }

    /**
     * Detects an APK by mapping the mime type back to an extension; an empty or null mime type
     * counts as not an APK, and the path is never consulted.
     */
    private static boolean isApkFile(FileInfo fileInfo) {
        return TextUtils.isEmpty(fileInfo.mimeType) ? false : "apk"
                .equals(MimeTypeMap.getSingleton().getExtensionFromMimeType(fileInfo.mimeType));
    }

    /**
     * Mime type takes precedence over the path. A non-empty type is mapped through MimeTypeMap,
     * which can return null for unknown types, and the live-photo type maps to a key held in
     * imageExtensions. The path is used only when the type is empty.
     */
    public static String getFileExtension(FileInfo fileInfo) {
        if (!TextUtils.isEmpty(fileInfo.mimeType)) {
            if (fileInfo.mimeType.equals("image/xiaomi-live-v1")) {
                MiShareLogger.info(TAG, "mark live photo type");
                return "xiaomi-live-v1";
            } else {
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileInfo.mimeType);
                MiShareLogger.info(TAG, "extension by mimeType parse: " + extension);
                return extension;
            }
        } else if (TextUtils.isEmpty(fileInfo.path)) {
            return null;
        } else {
            String path = fileInfo.path;
            // Takes the text after the last dot, lowercased: /sdcard/A.JPG gives jpg. With no dot,
            // lastIndexOf is -1 and the whole path comes back lowercased.
            int dotIndex = path.lastIndexOf(".");
            return path.substring(dotIndex + 1).toLowerCase();
        }
    }

    /**
     * Targets a store app through a market-scheme URI for the package; when nothing resolves it, a
     * VIEW of a web details page is returned without flags or an availability check.
     */
    private static Intent buildMarketIntent(Context context, String packageName) {
        Intent marketIntent = new Intent("android.intent.action.VIEW");
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        marketIntent.setData(marketUri);
        if (isIntentAvailable(context, marketIntent)) {
            // Flags are set only on the market variant, launching it in a fresh task kept out of
            // recents.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            return marketIntent;
        } else {
            Uri webUri = Uri.parse("https://appstore.example/details?id=" + packageName);
            return new Intent("android.intent.action.VIEW", webUri);
        }
    }

    /**
     * Dispatches by file count. Zero files turn link or text into a VIEW or custom-action intent,
     * with a store page as fallback. One file routes APKs to the explorer, tries a link, then
     * picks image, video, title-named action or vcard, else null. Several files use the gallery
     * only if every extension matches. Any unresolved intent ends in buildExplorerIntent, which
     * may return null.
     */
    public static Intent buildShareIntent(Context context, FileInfo[] files, TapRecvData tapData, boolean showExplorer, boolean isValueAdded) {
        Intent intent = null;
        boolean isAppleDevice = false;
        // A null array is treated as zero files, the same as an empty one.
        int fileCount = files == null ? 0 : files.length;
        if (tapData != null && tapData.getRemoteDevice() != null) {
            isAppleDevice = DeviceUtil.isHyperConnectType(tapData.getRemoteDevice());
            MiShareLogger.info(TAG, "isAppleDevice: " + isAppleDevice);
        }

        // When neither link nor usable text yields an intent here, control reaches the final gate
        // with intent null and goes to the explorer decision.
        if (fileCount == 0) {
            if (tapData != null && !TextUtils.isEmpty(tapData.getLink())) {
                Uri uri = Uri.parse(tapData.getLink());
                if (uri.getScheme() != null) {
                    intent = new Intent("android.intent.action.VIEW", uri);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isAppleDevice", isAppleDevice);
                    intent.putExtras(bundle);
                }

                if (intent != null) {
                    return isIntentAvailable(context, intent) ? intent : buildMarketIntent(context, tapData.getPackageName());
                }
            } else if (tapData != null && tapData.getText() != null && !"wifi".equals(tapData.getAction())) {
                Uri uri = Uri.parse(tapData.getText());
                if (uri.getScheme() != null) {
                    intent = new Intent("android.intent.action.VIEW", uri);
                } else if (!TextUtils.isEmpty(tapData.getTitle())) {
                    intent = new Intent(tapData.getTitle());
                    Bundle bundle = new Bundle();
                    bundle.putString("tap_share_text", tapData.getText());
                    bundle.putString("tap_share_extendParam", tapData.getSubtitle());
                    intent.putExtras(bundle);
                }

                if (intent != null) {
                    if (!tapData.getPackageName().isEmpty()) {
                        String packageName = tapData.getPackageName();
                        String defaultBrowser;
                        // Either browser package name is replaced by the one chosen by
                        // IS_INTERNATIONAL_BUILD; any other sender package is pinned as is.
                        if (!packageName.equals("com.android.browser") && !tapData.getPackageName().equals("com.mi.globalbrowser")) {
                            defaultBrowser = tapData.getPackageName();
                        } else {
                            defaultBrowser = miui.os.Build.IS_INTERNATIONAL_BUILD ? "com.mi.globalbrowser" : "com.android.browser";
                        }
                        intent.setPackage(defaultBrowser);
                    }
                    return isIntentAvailable(context, intent) ? intent : buildMarketIntent(context, tapData.getPackageName());
                }
            }
        } else if (fileCount == 1) {
            MiShareLogger.info(TAG, "open one file!");
            FileInfo fileInfo = files[0];
            // APK files skip every other handler and go directly to the explorer decision.
            if (isApkFile(fileInfo)) {
                return buildExplorerIntent(context, showExplorer, tapData, isValueAdded);
            }

            Uri uri = fileInfo.getContentUri(context);
            // A link intent wins only if it resolves; otherwise handling continues by extension
            // with a fresh VIEW intent.
            if (hasLinkUri(tapData)) {
                ArrayList<Uri> uriList = new ArrayList(1);
                uriList.add(uri);
                intent = buildLinkIntent(tapData, fileInfo.mimeType, uriList, isAppleDevice);
                if (intent != null && isIntentAvailable(context, intent)) {
                    return intent;
                }
            }

            intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, fileInfo.mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String extension = getFileExtension(fileInfo);
            if (isImageExtension(extension)) {
                MiShareLogger.info(TAG, "is image file!");
                applyGallerySingleImage(intent, uri, tapData);
            } else if (isVideoExtension(extension)) {
                MiShareLogger.info(TAG, "is video file!");
                // Without gallery video review support the intent switches to a dedicated
                // VIDEO_PLAY action, keeping its data and type; with support it uses the REVIEW
                // action plus the same gallery extras as a single image.
                if (!isGallerySupportVideo(context)) {
                    MiShareLogger.info(TAG, "global rom, use duokan play video!");
                    intent.setAction("duokan.intent.action.VIDEO_PLAY");
                } else {
                    MiShareLogger.info(TAG, "gallery version support video!");
                    intent.setAction("com.miui.mishare.connectivity.action.REVIEW");
                    applyGallerySingleImage(intent, uri, tapData);
                }
            } else if (tapData != null && !TextUtils.isEmpty(tapData.getTitle())) {
                MiShareLogger.info(TAG, "action is not null!");
                intent.setAction(tapData.getTitle());
                ArrayList<Uri> uriList = new ArrayList(1);
                uriList.add(uri);
                Bundle bundle = new Bundle();
                if ("com.android.soundrecorder".equals(tapData.getPackageName())) {
                    MiShareLogger.info(TAG, "sound recorder directory: " + fileInfo.directory);
                    bundle.putString("tap_share_uris", fileInfo.directory);
                } else {
                    bundle.putParcelableArrayList("tap_share_uris", uriList);
                }

                bundle.putString("tap_share_extendParam", tapData.getSubtitle());
                intent.putExtras(bundle);
            } else if (isVcardExtension(extension)) {
                MiShareLogger.info(TAG, "is vcard file!");
                intent.setPackage("com.android.contacts");
                intent.setDataAndType(uri, "text/x-vcard");
            } else {
                // Unmatched types end as null here, which also routes to the explorer decision.
                MiShareLogger.info(TAG, "default, intent set null!");
                intent = null;
            }
        } else {
            MiShareLogger.info(TAG, "open more than one file!");
            // All content URIs are collected in order, and accept stays true only while every
            // extension matches. E.g. jpg, mp4, png is accepted when the gallery supports video
            // but turns false at mp4 otherwise; once false, later files are not tested.
            boolean gallerySupportVideo = isGallerySupportVideo(context);
            MiShareLogger.info(TAG, "gallerySupportVideo:" + gallerySupportVideo);
            ExtensionMatcher matcher = gallerySupportVideo ? IntentBuilder::isImageOrVideoExtension : IntentBuilder::isImageExtension;
            boolean accept = true;
            List<Uri> uriList = new ArrayList(fileCount);

            for (FileInfo file : files) {
                Uri uri = file.getContentUri(context);
                uriList.add(uri);
                String extension = getFileExtension(file);
                if (accept) {
                    accept = matcher.matches(extension);
                }
            }

            // The last file supplies the data URI and mime type, matching the gallery position of
            // size minus one.
            int lastIndex = uriList.size() - 1;
            FileInfo lastFile = files[lastIndex];
            String lastMimeType = lastFile.mimeType;
            MiShareLogger.info(TAG, "mimeType: " + lastMimeType);
            if (hasLinkUri(tapData)) {
                intent = buildLinkIntent(tapData, lastMimeType, (ArrayList<Uri>)uriList, isAppleDevice);
                if (intent != null && isIntentAvailable(context, intent)) {
                    return intent;
                }
            }

            intent = new Intent();
            intent.setDataAndType(uriList.get(lastIndex), lastMimeType);
            MiShareLogger.info(TAG, "accept: " + accept);
            // Accepted sets open in the gallery through REVIEW or VIEW depending on video support.
            // Otherwise a titled payload that is not a gallery payload gets a custom action
            // carrying the URI list, and anything else becomes null.
            if (accept) {
                MiShareLogger.debug(TAG, "use gallery open files!");
                intent.setAction(gallerySupportVideo ? "com.miui.mishare.connectivity.action.REVIEW" : "android.intent.action.VIEW");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                applyGalleryExtras(intent, (ArrayList<Uri>)uriList, tapData);
            } else if (tapData != null && !TextUtils.isEmpty(tapData.getTitle()) && !TapDataUtil.isGallery(tapData)) {
                MiShareLogger.info(TAG, "action is not null!");
                intent.setAction(tapData.getTitle());
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("tap_share_uris", (ArrayList<Uri>)uriList);
                bundle.putString("tap_share_extendParam", tapData.getSubtitle());
                intent.putExtras(bundle);
            } else {
                MiShareLogger.info(TAG, "default, intent set null!");
                intent = null;
            }
        }

        // Final gate for every branch that did not return early: only an intent some activity
        // resolves is returned; otherwise the explorer decision yields a file-manager intent or
        // null.
        if (intent != null && isIntentAvailable(context, intent)) {
            MiShareLogger.info(TAG, "intent not null and available, use it!");
            return intent;
        } else {
            return buildExplorerIntent(context, showExplorer, tapData, isValueAdded);
        }
    }

    // Probes whether the gallery handles the review action for video content.
    public static boolean isGallerySupportVideo(Context context) {
        Intent testIntent = (new Intent("com.miui.mishare.connectivity.action.REVIEW"))
                .setPackage("com.miui.gallery")
                .setDataAndType(Uri.parse("file://xxx"), "video/*");
        // Resolution is queried with no flags; any matching activity counts as support.
        return !context.getPackageManager().queryIntentActivities(testIntent, 0).isEmpty();
    }

    public static boolean isImageExtension(String extension) {
        return imageExtensions.contains(extension);
    }

    /**
     * Resolution check through queryIntentActivities with no flags; each call logs its result.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        boolean available = !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
        MiShareLogger.info(TAG, "is intent available: " + available);
        return available;
    }

    /**
     * Checks the bare action with no data, category or package set.
     */
    public static boolean isActionAvailable(Context context, String action) {
        return !context.getPackageManager().queryIntentActivities(new Intent(action), 0).isEmpty();
    }

    private static boolean hasLinkUri(TapRecvData tapData) {
        return tapData != null && !TextUtils.isEmpty(tapData.getLink());
    }

    private static boolean isVcardExtension(String extension) {
        return vcardExtensions.contains(extension);
    }

    private static boolean isVideoExtension(String extension) {
        return videoExtensions.contains(extension);
    }

    private static boolean isImageOrVideoExtension(String extension) {
        return isImageExtension(extension) || isVideoExtension(extension);
    }

    private static boolean shouldUseExplorer(boolean showExplorer, boolean isValueAdded, TapRecvData tapData) {
        // The explorer is skipped only when both flags are false and tapData is a note payload; a
        // null tapData always allows it.
        return showExplorer || isValueAdded || tapData == null || !TapDataUtil.isNote(tapData);
    }

    static {
        // The image set also holds the live-photo key that getFileExtension returns for its
        // special mime type.
        final Set<String> imageExts = new HashSet();
        imageExts.add("jpg");
        imageExts.add("jpeg");
        imageExts.add("png");
        imageExts.add("bmp");
        imageExts.add("btif");
        imageExts.add("tif");
        imageExts.add("tiff");
        imageExts.add("gif");
        imageExts.add("ico");
        imageExts.add("webp");
        // HEIF and HEIC count as images only on Android Q and later, so on older releases such
        // files do not reach the gallery path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imageExts.add("heif");
            imageExts.add("heic");
        }

        imageExts.add("xiaomi-live-v1");
        imageExtensions = Collections.unmodifiableSet(imageExts);
        final Set<String> videoExts = new HashSet();
        videoExts.add("mp4");
        videoExts.add("avi");
        videoExts.add("flv");
        videoExts.add("mpeg");
        videoExts.add("webm");
        videoExts.add("3gp");
        videoExts.add("wmv");
        videoExts.add("ogv");
        videoExts.add("qt");
        videoExts.add("mkv");
        videoExts.add("mov");
        videoExtensions = Collections.unmodifiableSet(videoExts);
        final Set<String> docExts = new HashSet();
        docExts.add("doc");
        docExts.add("docx");
        docExts.add("txt");
        docExts.add("wps");
        docExts.add("wpss");
        docExts.add("wpt");
        docExts.add("dot");
        docExts.add("dotx");
        docExts.add("docm");
        docExts.add("dotm");
        docExts.add("rtf");
        docExts.add("ppt");
        docExts.add("pptx");
        docExts.add("dps");
        docExts.add("dpss");
        docExts.add("pot");
        docExts.add("pps");
        docExts.add("potx");
        docExts.add("ppsx");
        docExts.add("dpt");
        docExts.add("pptm");
        docExts.add("potm");
        docExts.add("ppsm");
        docExts.add("xls");
        docExts.add("xlsx");
        docExts.add("xlsm");
        docExts.add("csv");
        docExts.add("et");
        docExts.add("ett");
        docExts.add("xlt");
        docExts.add("xltx");
        docExts.add("xltm");
        docExts.add("html");
        docExts.add("htm");
        docExts.add("xlsb");
        docExts.add("mht");
        docExts.add("enml");
        docExts.add("xml");
        docExts.add("etc");
        docExts.add("pdf");
        docExts.add("log");
        docExts.add("c");
        docExts.add("cpp");
        docExts.add("h");
        docExts.add("java");
        docExts.add("asp");
        docExts.add("bat");
        docExts.add("mhtml");
        documentExtensions = Collections.unmodifiableSet(docExts);
        // The vcard set holds the single entry vcf, checked by isVcardExtension in the one-file
        // branch.
        final Set<String> vcardExts = new HashSet();
        vcardExts.add("vcf");
        vcardExtensions = Collections.unmodifiableSet(vcardExts);
    }
}
