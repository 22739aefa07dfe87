/*
 * Derives AppInfo records for Android packages by querying PackageManager. A caller's uid, plus an
 * optional claimed package, is resolved to a package name; the package's first APK signer
 * certificate is hashed with SHA-256 into colon-separated uppercase hex; and its ApplicationInfo
 * flags are read. These fill an AppInfo with platform type 1. The wrappers getAppResources,
 * getApplicationInfo and getPackageInfo catch any Exception, log it and return null, while
 * getCallingPackage runs outside any try block and can throw.
 */
package com.xiaomi.continuity.netbus.appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.xiaomi.continuity.netbus.utils.Log;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Optional;

public class PackageUtil {
    private static final String TAG = "PackageUtil";

    /**
     * Platform type written into every AppInfo this class builds.
     */
    private static final int PLATFORMTYPE_ANDROID = 1;

    private static final int PID_ERROR_CODE = -1;

    private static final int UID_ERROR_CODE = -1;

    /**
     * Returns null when context is null or no signature can be read for the resolved package.
     */
    public static AppInfo generateAppInfo(Context context, int uid, int pid, String invokePackage) {
        if (context == null) {
            Log.e(TAG, "generateAppInfo context null");
            return null;
        }
        String callingAppSignature;
        String callingAppPackageName;

        // Example: a uid owning packages a and b with invokePackage b resolves to b; with
        // invokePackage c it falls back to PackageManager.getNameForUid.
        String pkgName = getNameForUid(context.getApplicationContext(), uid, invokePackage);

        Log.i(TAG, "callingAppPackageName : " + pkgName + ", invokePackage : " + invokePackage);

        // A claimed package that differs from the resolved name is only logged; the AppInfo below
        // still uses the resolved name.
        if (!TextUtils.isEmpty(invokePackage) && !invokePackage.equals(pkgName)) {
            Log.e(TAG, "invokePackage does not belong to uid:" + uid + " pid:" + pid);
        }
        callingAppPackageName = pkgName;
        callingAppSignature = getSignature(context, callingAppPackageName);
        // An empty or unknown name makes getPackageInfo fail, so getSignature returns null and no
        // AppInfo is produced.
        if (callingAppSignature == null) {
            Log.e(TAG, "can not get calling app signature. uid:" + uid + " pid:" + pid);
            return null;
        }
        Log.d(TAG, "callingAppPackageName : " + callingAppPackageName + ", callingAppSignature : " + callingAppSignature);
        // Unlike the signature, unreadable flags do not abort creation; they become 0.
        int flags = PackageUtil.getPackageFlags(context, callingAppPackageName);
        return new AppInfo.Builder()
                .setAppId(callingAppPackageName)
                .setSignature(callingAppSignature)
                .setPlatformType(PLATFORMTYPE_ANDROID)
                .setFlags(flags).build();
    }

    /**
     * Same result for a known package name, wrapped in Optional: empty for a null context, a null
     * or empty name, or a null or empty signature.
     */
    public static Optional<AppInfo> generateAppInfo(Context context, String businessServicePkg) {
        if (context == null) {
            Log.e(TAG, "generateAppInfo context null");
            return Optional.empty();
        }
        if (TextUtils.isEmpty(businessServicePkg)) {
            Log.e(TAG, "generateAppInfo businessServicePkg null");
            return Optional.empty();
        }
        String businessServiceSignature = PackageUtil.getSignature(context, businessServicePkg);
        if (TextUtils.isEmpty(businessServiceSignature)) {
            Log.e(TAG, "generateAppInfo businessServiceSignature null");
            return Optional.empty();
        }
        int flags = PackageUtil.getPackageFlags(context, businessServicePkg);
        AppInfo appInfo = new AppInfo.Builder()
                .setAppId(businessServicePkg)
                .setSignature(businessServiceSignature)
                .setPlatformType(PLATFORMTYPE_ANDROID)
                .setFlags(flags).build();
        // build returns an object or throws, so this Optional is present whenever it is reached.
        return Optional.ofNullable(appInfo);
    }

    /**
     * Formats bytes as uppercase two-digit hex joined by colons with no trailing colon, e.g.
     * {0x0A, -1} gives "0A:FF"; an empty array gives an empty string and null gives an empty
     * Optional.
     */
    private static Optional<String> byte2HexFormatted(byte[] array) {
        if (array == null) {
            return Optional.empty();
        }
        // Capacity covers only the hex digits; the builder grows to fit the colons.
        StringBuilder stringBuilder = new StringBuilder(array.length * 2);
        for (int i = 0; i < array.length; i++) {
            // toHexString sign-extends negative bytes, so -1 gives "ffffffff"; keeping the last
            // two characters restores "ff", and a single digit such as "a" gets a leading zero.
            String hex = Integer.toHexString(array[i]);
            int len = hex.length();
            if (len == 1) {
                hex = "0" + hex;
            } else if (len > 2) {
                hex = hex.substring(len - 2, len);
            }
            stringBuilder.append(hex.toUpperCase(Locale.ENGLISH));
            if (i < array.length - 1) {
                stringBuilder.append(':');
            }
        }
        return Optional.ofNullable(stringBuilder.toString());
    }

    /**
     * Builds an AppInfo with no package lookup: empty signature and flags 0. The empty string
     * passes AppInfo's non-null check, but a null callingPackage makes build throw
     * NullPointerException; context is only checked for null.
     */
    public static AppInfo generateCustomAppInfo(Context context, String callingPackage) {
        if (context == null) {
            Log.e(TAG, "generateCustomAppInfo context null");
            return null;
        }
        return new AppInfo.Builder()
                .setAppId(callingPackage)
                .setSignature("")
                .setPlatformType(PLATFORMTYPE_ANDROID)
                .setFlags(0).build();
    }

    /**
     * A null context or missing PackageManager raises NullPointerException inside the try, so it
     * is logged and null returned, just as for an unknown package.
     */
    public static Resources getAppResources(Context context, String pkg) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                throw new NullPointerException("No PackageManager");
            }
            return pm.getResourcesForApplication(pkg);
        } catch (Exception e) {
            Log.e(TAG, "getAppResources fail. pkg: " + pkg + " " + e.getMessage());
        }
        return null;
    }

    /**
     * Same pattern: any failure, including an unknown package, yields null after logging.
     */
    public static ApplicationInfo getApplicationInfo(Context context, String pkg, int flags) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                throw new NullPointerException("No PackageManager");
            }
            return pm.getApplicationInfo(pkg, flags);
        } catch (Exception e) {
            Log.e(TAG, "getApplicationInfo fail. pkg: " + pkg + " " + e.getMessage());
        }
        return null;
    }

    /**
     * With null invokePkg, returns the uid's first package; otherwise returns invokePkg only if
     * the uid owns it, else null. Null is also returned when PackageManager reports no packages,
     * and a null context throws here because nothing is caught.
     */
    public static String getCallingPackage(Context context, int uid, String invokePkg) {
        PackageManager pm = context.getPackageManager();
        String[] pkgs = pm.getPackagesForUid(uid);
        if (pkgs == null) {
            return null;
        }

        Log.d(TAG, "getCallingPackage size : " + pkgs.length);

        // With invokePkg null and an empty array, the loop matches nothing and null is returned.
        if (invokePkg == null && pkgs.length != 0) {
            return pkgs[0];
        }
        for (String pkg : pkgs) {
            if (pkg.equals(invokePkg)) {
                return pkg;
            }
        }
        return null;
    }

    /**
     * Falls back to PackageManager.getNameForUid when getCallingPackage finds nothing; a failure
     * in that fallback returns an empty string rather than null.
     */
    public static String getNameForUid(Context context, int uid, String invokePkg) {
        String pkg = getCallingPackage(context, uid, invokePkg);
        if (!TextUtils.isEmpty(pkg)) {
            return pkg;
        }
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                throw new NullPointerException("No PackageManager");
            }
            // This name need not equal invokePkg, which generateAppInfo then logs as a mismatch.
            return pm.getNameForUid(uid);
        } catch (Exception e) {
            Log.e(TAG, "getNameForUid fail. uid: " + uid + e.getMessage());
        }
        return "";
    }

    /**
     * Returns the ApplicationInfo.flags bitmask, or 0 when the package cannot be read.
     */
    public static int getPackageFlags(Context context, String pkg) {
        ApplicationInfo info = getApplicationInfo(context, pkg, PackageManager.GET_ACTIVITIES);
        return info == null ? 0 : info.flags;
    }

    public static PackageInfo getPackageInfo(Context context, String pkg, int flags) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                throw new NullPointerException("No PackageManager");
            }
            // API 33 and later take a PackageInfoFlags wrapper; older releases use the int
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(flags));
            } else {
                return pm.getPackageInfo(pkg, flags);
            }
        } catch (Exception e) {
            Log.e(TAG, "getPackageInfo fail. pkg: " + pkg + " " + e.getMessage());
        }
        return null;
    }

    /**
     * Parses sign as an X.509 certificate and hashes its full encoded form with SHA-256; the 32
     * digest bytes format to a 95-character string of 32 hex pairs and 31 colons. Returns empty
     * when parsing or encoding throws a CertificateException, the certificate is not an
     * X509Certificate, or SHA-256 is unavailable.
     */
    private static Optional<String> getSha256FingerData(byte[] sign) {
        String sha256SingStr = null;
        try {
            ByteArrayInputStream cerStream = new ByteArrayInputStream(sign);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            Certificate certificate = certificateFactory.generateCertificate(cerStream);
            if (certificate instanceof X509Certificate) {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                byte[] publicKey = sha256.digest(certificate.getEncoded());
                return byte2HexFormatted(publicKey);
            }
        } catch (CertificateException e) {
            Log.e(TAG, "getSha256FingerData: CertificateException");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "getSha256FingerData: NoSuchAlgorithmException");
        }
        // Reached only on failure; sha256SingStr is still null, so the result is empty.
        return Optional.ofNullable(sha256SingStr);
    }

    /**
     * Requests signing certificates and fingerprints only the first APK content signer, ignoring
     * any others. Returns null when package info, signing info, signers or the fingerprint is
     * unavailable.
     */
    public static String getSignature(Context context, String pkg) {
        String signature = null;
        PackageInfo info = getPackageInfo(context, pkg, PackageManager.GET_SIGNING_CERTIFICATES);
        if (info != null) {
            SigningInfo signingInfo = info.signingInfo;
            if (signingInfo != null) {
                Signature[] signatures = signingInfo.getApkContentsSigners();
                if (signatures != null && signatures.length > 0) {
                    Signature signatureData = signatures[0];
                    if (signatureData == null) {
                        return null;
                    }
                    byte[] signData = signatureData.toByteArray();
                    Optional<String> sha256SignOptional = getSha256FingerData(signData);
                    if (sha256SignOptional.isPresent()) {
                        signature = sha256SignOptional.get();
                    } else {
                        Log.e(TAG, "getSignature sha256SignOptional null");
                    }
                }
            }
        }
        return signature;
    }

    /**
     * Returns the uid of invokePkg, or UID_ERROR_CODE (-1) when its ApplicationInfo cannot be
     * read.
     */
    private static int getUidByInvokePkg(Context context, String invokePkg) {
        ApplicationInfo info = getApplicationInfo(context, invokePkg, PackageManager.GET_ACTIVITIES);
        return info == null ? UID_ERROR_CODE : info.uid;
    }
}
