/*
 * Gathers a JSON snapshot of the device: root hints, emulator hints, a digest of this app's
 * signing certificate, the HTTP user agent, the model and the build fingerprint. collect() calls
 * the three static probes and then reads the Build fields, in that order. An exception stops the
 * remaining puts without being reported, so the result may hold only the keys written before the
 * failure.
 */
package com.wp.hook.environment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.wp.hook.util.CryptoUtils;

import java.io.File;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class DeviceFingerprint {
    /**
     * rooted() checks these paths in order and stops at the first one that exists.
     */
    private static final String[] ROOT_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
            "/su/bin/su"
    };
    /**
     * Each marker is matched as a substring against a lowercased blob, so an entry containing
     * uppercase letters could never match.
     */
    private static final String[] EMULATOR_MARKERS = {
            "generic", "google_sdk", "emulator", "android sdk built for",
            "genymotion", "goldfish", "ranchu", "vbox"
    };

    private DeviceFingerprint() {}

    /**
     * String.valueOf turns a null Build field or a missing property into the text "null" rather
     * than leaving the key out.
     */
    public static JSONObject collect(Context context) {
        JSONObject out = new JSONObject();
        try {
            out.put("rooted", rooted());
            out.put("emulator", emulator());
            out.put("signature", signature(context));
            out.put("ua", String.valueOf(System.getProperty("http.agent", "")));
            out.put("model", String.valueOf(Build.MODEL));
            out.put("build", String.valueOf(Build.FINGERPRINT));
        } catch (Exception ignored) {
        }
        return out;
    }

    static boolean rooted() {
        // A build signed with test-keys counts as rooted without any file check being made.
        if (String.valueOf(Build.TAGS).contains("test-keys")) return true;
        for (String path : ROOT_PATHS) if (new File(path).exists()) return true;
        return false;
    }

    static boolean emulator() {
        // Null fields concatenate as "null" and do not throw. For example, the MODEL "Android SDK
        // built for x86" becomes "android sdk built for x86", which matches its marker.
        String blob = (Build.FINGERPRINT + " " + Build.MODEL + " " + Build.MANUFACTURER
                + " " + Build.HARDWARE + " " + Build.PRODUCT + " " + Build.BRAND).toLowerCase();
        for (String marker : EMULATOR_MARKERS) if (blob.contains(marker)) return true;
        return false;
    }

    // SHA-256 of the first signing certificate, hex-encoded; empty when unavailable.
    static String signature(Context context) {
        try {
            PackageInfo info;
            Signature[] signatures;
            // From API 28, signingInfo is filled only when GET_SIGNING_CERTIFICATES is requested;
            // older releases fill the signatures array from GET_SIGNATURES.
            int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), flag);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (info.signingInfo == null) return "";
                signatures = info.signingInfo.hasMultipleSigners()
                        ? info.signingInfo.getApkContentsSigners()
                        : info.signingInfo.getSigningCertificateHistory();
            } else {
                signatures = info.signatures;
            }
            // Only the first certificate is hashed, and an empty string marks the same outcome as
            // an exception.
            if (signatures == null || signatures.length == 0) return "";
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            return CryptoUtils.hex(digest);
        } catch (Exception e) {
            return "";
        }
    }
}
