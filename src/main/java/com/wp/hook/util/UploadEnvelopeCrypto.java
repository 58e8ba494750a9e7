package com.wp.hook.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONObject;

/**
 * Seals an upload for the backend: the body is encrypted with a fresh AES-256-GCM key, which is
 * wrapped with the backend's RSA public key (OAEP, SHA-256). The key is fetched from the backend
 * once per base URL.
 */
public final class UploadEnvelopeCrypto {
    private static final Map<String, String[]> KEYS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private UploadEnvelopeCrypto() {}

    public static String encryptForBackend(String base, String body, Map<String, String> headers) throws Exception {
        String[] key = backendKey(base);
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key[1])));
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey contentKey = generator.generateKey();
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, contentKey, new GCMParameterSpec(128, iv));
        byte[] sealed = aes.doFinal((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] wrapped = rsa.doFinal(contentKey.getEncoded());
        if (headers != null) headers.put("x-upload-envelope", "v1");
        Base64.Encoder encoder = Base64.getEncoder();
        return new JSONObject()
                .put("v", 1)
                .put("keyId", key[0])
                .put("key", encoder.encodeToString(wrapped))
                .put("iv", encoder.encodeToString(iv))
                .put("data", encoder.encodeToString(sealed))
                .toString();
    }

    private static String[] backendKey(String base) throws Exception {
        String[] cached = KEYS.get(base);
        if (cached != null) return cached;
        JSONObject response = new JSONObject(HttpUtils.get(base + "/prod-api/upload/envelope-key", null));
        JSONObject data = response.optJSONObject("data");
        String keyId = data == null ? "" : data.optString("keyId", "");
        String publicKey = data == null ? "" : data.optString("publicKey", "");
        if (publicKey.length() == 0) throw new Exception(response.optString("msg", "上传密钥不可用"));
        String[] key = new String[]{keyId, publicKey};
        KEYS.put(base, key);
        return key;
    }
}
