package com.lordalor.web;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class WpkWebLine {
    private static final int MAX_LINES = 20;
    private static final int MAX_HOSTS = 12;

    final String id;
    final String gamePlatform;
    final String adapterId;
    final String name;
    final String url;
    final int priority;
    final List<String> navigationHosts;
    final List<String> bridgeHosts;
    final boolean healthKnown;
    final boolean available;
    final long latencyMs;
    final String healthMessage;

    WpkWebLine(String id, String name, String url, int priority,
               List<String> navigationHosts, List<String> bridgeHosts) {
        this(id, "wpk", "wpk-hmf-v2", name, url, priority, navigationHosts, bridgeHosts);
    }

    WpkWebLine(String id, String gamePlatform, String adapterId, String name, String url,
               int priority, List<String> navigationHosts, List<String> bridgeHosts) {
        this(id, gamePlatform, adapterId, name, url, priority, navigationHosts, bridgeHosts,
                false, false, -1, "");
    }

    WpkWebLine(String id, String gamePlatform, String adapterId, String name, String url,
               int priority, List<String> navigationHosts, List<String> bridgeHosts,
               boolean healthKnown, boolean available, long latencyMs, String healthMessage) {
        this.id = id;
        this.gamePlatform = gamePlatform;
        this.adapterId = adapterId;
        this.name = name;
        this.url = url;
        this.priority = priority;
        this.navigationHosts = Collections.unmodifiableList(new ArrayList<>(navigationHosts));
        this.bridgeHosts = Collections.unmodifiableList(new ArrayList<>(bridgeHosts));
        this.healthKnown = healthKnown;
        this.available = available;
        this.latencyMs = latencyMs;
        this.healthMessage = healthMessage == null ? "" : healthMessage;
    }

    boolean allowsNavigation(Uri value) {
        if (!isSafeHttps(value)) return false;
        String host = canonicalHost(value.getHost());
        return host.length() > 0 && navigationHosts.contains(host);
    }

    boolean allowsBridge(Uri value) {
        if (!isSafeHttps(value)) return false;
        String host = canonicalHost(value.getHost());
        return host.length() > 0 && bridgeHosts.contains(host);
    }

    static List<WpkWebLine> parseResponse(String body) throws Exception {
        JSONObject root = new JSONObject(body == null ? "{}" : body);
        int code = root.optInt("code", 200);
        if (code != 0 && code != 200) throw new Exception(root.optString("msg", "线路配置请求失败"));
        JSONObject data = root.optJSONObject("data");
        JSONArray array = data == null ? null : data.optJSONArray("lines");
        List<WpkWebLine> result = new ArrayList<>();
        Set<String> ids = new LinkedHashSet<>();
        Set<String> urls = new LinkedHashSet<>();
        for (int index = 0; array != null && index < array.length() && result.size() < MAX_LINES; index++) {
            JSONObject item = array.optJSONObject(index);
            if (item == null) continue;
            String id = item.optString("id", "").trim();
            String name = item.optString("name", "").trim();
            String safeUrl = normalizedHttpsUrl(item.optString("url", ""));
            int priority = item.optInt("priority", (index + 1) * 10);
            if (id.length() == 0 || id.length() > 64 || safeUrl.length() == 0
                    || !ids.add(id) || !urls.add(safeUrl)) continue;
            if (name.length() == 0) name = "线路" + (result.size() + 1);
            if (name.length() > 32) name = name.substring(0, 32);
            Uri uri = Uri.parse(safeUrl);
            LinkedHashSet<String> navigation = new LinkedHashSet<>();
            String primary = canonicalHost(uri.getHost());
            if (primary.length() == 0) continue;
            navigation.add(primary);
            JSONArray hosts = item.optJSONArray("navigationHosts");
            if (hosts == null) hosts = item.optJSONArray("allowedHosts");
            for (int host = 0; hosts != null && host < hosts.length() && navigation.size() < MAX_HOSTS; host++) {
                String candidate = canonicalHost(hosts.optString(host, ""));
                if (isInternetHost(candidate)) navigation.add(candidate);
            }
            LinkedHashSet<String> bridges = new LinkedHashSet<>();
            JSONArray bridgeHosts = item.optJSONArray("bridgeHosts");
            if (bridgeHosts != null) {
                for (int host = 0; host < bridgeHosts.length() && bridges.size() < MAX_HOSTS; host++) {
                    String candidate = canonicalHost(bridgeHosts.optString(host, ""));
                    if (navigation.contains(candidate)) bridges.add(candidate);
                }
            } else bridges.addAll(navigation);
            if (bridges.isEmpty()) continue;
            String gamePlatform = item.optString("gamePlatform", "wpk").trim()
                    .toLowerCase(Locale.US);
            if (!"dpzx".equals(gamePlatform)) gamePlatform = "wpk";
            String defaultAdapter = "dpzx".equals(gamePlatform) ? "dpzx-laya-v1" : "wpk-hmf-v2";
            String adapterId = item.optString("adapterId", defaultAdapter).trim();
            boolean healthKnown = item.has("available");
            boolean available = healthKnown && item.optBoolean("available", false);
            long latencyMs = available ? Math.max(0L, item.optLong("latencyMs", 0L)) : -1L;
            String healthMessage = item.optString("message", "").trim();
            result.add(new WpkWebLine(id, gamePlatform, adapterId, name, safeUrl, priority,
                    new ArrayList<>(navigation), new ArrayList<>(bridges), healthKnown,
                    available, latencyMs, healthMessage));
        }
        return result;
    }

    static Config parseWpkResponse(String body) throws Exception {
        JSONObject root = new JSONObject(body == null ? "{}" : body);
        int code = root.optInt("code", 200);
        if (code != 0 && code != 200) throw new Exception(root.optString("msg", "线路配置请求失败"));
        JSONObject data = root.optJSONObject("data");
        boolean bridgeEnabled = data == null || data.optBoolean("bridgeEnabled", true);
        String recommendedLineId = data == null
                ? "" : data.optString("recommendedLineId", "").trim();
        return new Config(parseResponse(body), bridgeEnabled, false, false,
                new ArrayList<>(), recommendedLineId);
    }

    static Config parseGameResponse(String body, String platform) throws Exception {
        JSONObject root = new JSONObject(body == null ? "{}" : body);
        int code = root.optInt("code", 200);
        if (code != 0 && code != 200) throw new Exception(root.optString("msg", "线路配置请求失败"));
        JSONObject data = root.optJSONObject("data");
        List<WpkWebLine> lines = parseResponse(body);
        List<WpkWebLine> selected = new ArrayList<>();
        String expected = "dpzx".equals(platform) ? "dpzx" : "wpk";
        for (WpkWebLine line : lines) {
            if (expected.equals(line.gamePlatform)) selected.add(line);
        }
        List<String> builds = new ArrayList<>();
        JSONArray array = data == null ? null : data.optJSONArray("supportedBuilds");
        for (int index = 0;
             array != null && index < array.length() && builds.size() < 40; index++) {
            String build = array.optString(index, "")
                    .trim().toLowerCase(Locale.US);
            if (build.length() > 0 && !builds.contains(build)) builds.add(build);
        }
        boolean captureEnabled = data != null && data.optBoolean("captureEnabled", false);
        boolean rawFrameCaptureEnabled = data != null
                && data.optBoolean("rawFrameCaptureEnabled", false);
        return new Config(selected, true, captureEnabled, rawFrameCaptureEnabled,
                builds, "");
    }

    static List<WpkWebLine> builtInLines() {
        List<String> hosts = new ArrayList<>();
        hosts.add("h5.wpk.com");
        hosts.add("h5.sxkxys.com");
        List<WpkWebLine> result = new ArrayList<>();
        result.add(new WpkWebLine("builtin-1", "线路1", "https://h5.wpk.com/", 10, hosts, hosts));
        return result;
    }

    static List<WpkWebLine> builtInLines(String platform) {
        if (!"dpzx".equals(platform)) return builtInLines();
        List<String> hosts = new ArrayList<>();
        hosts.add("h5.dpzx.com");
        List<WpkWebLine> result = new ArrayList<>();
        result.add(new WpkWebLine("dpzx-builtin-1", "dpzx", "dpzx-laya-v1",
                "德扑之星线路1", "https://h5.dpzx.com/", 10, hosts, hosts));
        return result;
    }

    private static String normalizedHttpsUrl(String value) {
        Uri uri = Uri.parse(value == null ? "" : value.trim());
        if (!isSafeHttps(uri) || !isInternetHost(canonicalHost(uri.getHost()))) return "";
        return uri.toString();
    }

    private static boolean isSafeHttps(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) return false;
        if (uri.getUserInfo() != null && uri.getUserInfo().length() > 0) return false;
        int port = uri.getPort();
        return port == -1 || port == 443;
    }

    private static String canonicalHost(String value) {
        String host = value == null ? "" : value.trim().toLowerCase(Locale.US);
        while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        return host;
    }

    private static boolean isInternetHost(String value) {
        if (value.length() < 3 || value.length() > 253 || value.indexOf('.') <= 0
                || value.contains("/") || value.contains(":") || value.contains("@")
                || value.startsWith(".") || value.endsWith(".")) return false;
        for (String label : value.split("\\.")) {
            if (label.length() == 0 || label.length() > 63 || label.charAt(0) == '-'
                    || label.charAt(label.length() - 1) == '-') return false;
            for (int index = 0; index < label.length(); index++) {
                char character = label.charAt(index);
                if (!(character >= 'a' && character <= 'z')
                        && !(character >= '0' && character <= '9') && character != '-') return false;
            }
        }
        return true;
    }

    static final class Config {
        final List<WpkWebLine> lines;
        final boolean bridgeEnabled;
        final boolean captureEnabled;
        final boolean rawFrameCaptureEnabled;
        final List<String> supportedBuilds;
        final String recommendedLineId;

        Config(List<WpkWebLine> lines, boolean bridgeEnabled,
               boolean captureEnabled, boolean rawFrameCaptureEnabled,
               List<String> supportedBuilds, String recommendedLineId) {
            this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
            this.bridgeEnabled = bridgeEnabled;
            this.captureEnabled = captureEnabled;
            this.rawFrameCaptureEnabled = rawFrameCaptureEnabled;
            this.supportedBuilds =
                    Collections.unmodifiableList(new ArrayList<>(supportedBuilds));
            this.recommendedLineId = recommendedLineId == null ? "" : recommendedLineId;
        }
    }
}
