package com.lordalor.web;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** Applies the GeckoView preferences required by the MuMu Android emulator. */
final class GeckoRuntimeConfig {
    private static final String TAG = "LordaLorGecko";
    private static final String CONFIG_NAME = "mumu-geckoview-config.yaml";
    private static final byte[] MUMU_CONFIG =
            "prefs:\n  gfx.webrender.software: true\n".getBytes(StandardCharsets.US_ASCII);

    private GeckoRuntimeConfig() { }

    static String softwareRendererConfigPath(Context context) {
        if (!isMumu(context.getPackageManager())) return null;
        File configFile = new File(context.getFilesDir(), CONFIG_NAME);
        try (FileOutputStream output = new FileOutputStream(configFile, false)) {
            output.write(MUMU_CONFIG);
            Log.i(TAG, "MuMu detected; enabling software WebRender");
            return configFile.getAbsolutePath();
        } catch (Exception error) {
            Log.e(TAG, "Unable to configure MuMu software WebRender", error);
            return null;
        }
    }

    private static boolean isMumu(PackageManager packageManager) {
        return hasPackage(packageManager, "com.mumu.shared.sdk")
                || hasPackage(packageManager, "com.mumu.store");
    }

    private static boolean hasPackage(PackageManager packageManager, String name) {
        try {
            packageManager.getPackageInfo(name, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }
}
