package com.wp.hook.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/** Plain HttpURLConnection requests; an error status is thrown as an IOException that names it. */
public final class HttpUtils {
    private static final int DEFAULT_TIMEOUT_MS = 15000;

    private HttpUtils() {}

    public static String get(String url, Map<String, String> headers) throws Exception {
        return request("GET", url, null, null, headers, DEFAULT_TIMEOUT_MS);
    }

    public static String postJson(String url, String body, Map<String, String> headers) throws Exception {
        return postJson(url, body, headers, DEFAULT_TIMEOUT_MS);
    }

    public static String postJson(String url, String body, Map<String, String> headers, int timeoutMs) throws Exception {
        return request("POST", url, "application/json; charset=utf-8", body, headers, timeoutMs);
    }

    public static String postForm(String url, Map<String, String> form, Map<String, String> headers) throws Exception {
        return request("POST", url, "application/x-www-form-urlencoded; charset=utf-8", encodeForm(form), headers,
                DEFAULT_TIMEOUT_MS);
    }

    public static String putForm(String url, Map<String, String> form, Map<String, String> headers) throws Exception {
        return request("PUT", url, "application/x-www-form-urlencoded; charset=utf-8", encodeForm(form), headers,
                DEFAULT_TIMEOUT_MS);
    }

    private static String encodeForm(Map<String, String> form) throws Exception {
        StringBuilder out = new StringBuilder();
        if (form == null) return "";
        for (Map.Entry<String, String> entry : form.entrySet()) {
            if (out.length() > 0) out.append('&');
            out.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return out.toString();
    }

    private static String request(String method, String url, String contentType, String body,
                                  Map<String, String> headers, int timeoutMs) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) connection.setRequestProperty("Content-Type", contentType);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getKey() != null && header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status >= 400) throw new IOException("HTTP " + status + errorDetail(text));
            return text;
        } finally {
            connection.disconnect();
        }
    }

    private static String errorDetail(String text) {
        try {
            String message = new JSONObject(text).optString("msg", "");
            return message.length() == 0 ? "" : " " + message;
        } catch (Exception notJson) {
            return "";
        }
    }

    private static String read(InputStream input) throws IOException {
        if (input == null) return "";
        try (InputStream in = input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) >= 0) output.write(buffer, 0, count);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
