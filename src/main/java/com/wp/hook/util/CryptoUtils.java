package com.wp.hook.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class CryptoUtils {
    private CryptoUtils() {}

    /** Lower-case hex MD5 of the UTF-8 text; null reads as empty. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            return hex(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] value) {
        StringBuilder out = new StringBuilder(value.length * 2);
        for (byte b : value) {
            // Masks the byte to 0..255 and pads to two digits, e.g. -1 gives "ff" and 5 gives
            // "05".
            int v = b & 0xff;
            if (v < 0x10) out.append('0');
            out.append(Integer.toHexString(v));
        }
        return out.toString();
    }

    /** The x-signature header: binds the device (or account) id to the request's x-timestamp. */
    public static String wpkSignature(String id, String timestamp) {
        return md5((id == null ? "" : id) + ":" + (timestamp == null ? "" : timestamp));
    }

    /**
     * Room-data chunks. The web capture path sends plain JSON text, which comes back unchanged;
     * no private key ships with the app, so nothing here decrypts.
     */
    public static String rsaDecryptOrRaw(String chunk) {
        return chunk == null ? "" : chunk;
    }
}
