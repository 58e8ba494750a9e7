/*
 * Runs the client side of a server-driven environment check. It obtains a location, either from
 * the backend's IP lookup or from the device's location providers. check() sends that location,
 * the device fingerprint and the profile flags to the guard endpoint, then keeps the returned
 * session and a short validity window. refreshLocation, applySelection and clearSelection change
 * what reported() returns. State lives in volatile fields shared across threads, and each network
 * result is thrown away if the login token, backend base or profile revision changed while the
 * request ran.
 */
package com.wp.hook.environment;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.wp.hook.state.HudState;
import com.wp.hook.util.BackendApi;
import com.wp.hook.util.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EnvironmentGuard {
    public final EnvironmentProfile profile;
    /**
     * 120 seconds in nanoseconds; a cached fix older than this makes refreshLocation request a
     * fresh one.
     */
    private static final long LOCATION_STALE_NANOS = 120_000_000_000L;
    private static volatile EnvironmentGuard shared;
    private final Context context;
    /**
     * A deadline on the elapsedRealtime clock in milliseconds; writing 0 makes valid() false once
     * the device has been up for any time.
     */
    private volatile long validUntil;
    private volatile String sessionId = "";
    private volatile String gameId = "";
    private volatile String message = "尚未检查";
    private volatile String publicIp = "";
    private volatile String city = "";
    private volatile String regionSource = "地区数据尚未读取";
    /**
     * Holds "source", coordinates and "acquiredAt", which is wall-clock seconds.
     */
    private volatile JSONObject location;
    /**
     * Used only in "ip" mode: a copy of location carrying user-chosen coordinates.
     */
    private volatile JSONObject selection;
    /**
     * The token and base that the current sessionId was issued under; check() refuses to continue
     * the session if either has changed.
     */
    private volatile String sessionToken = "";
    private volatile String sessionBase = "";
    private volatile boolean confirmedNearby;

    public EnvironmentGuard(Context context) {
        this.context = context.getApplicationContext();
        profile = new EnvironmentProfile(context);
    }

    /**
     * Double-checked locking: the first caller's context builds the instance, and later context
     * arguments are ignored.
     */
    public static EnvironmentGuard shared(Context context) {
        EnvironmentGuard value = shared;
        if (value != null) return value;
        synchronized (EnvironmentGuard.class) {
            if (shared == null) shared = new EnvironmentGuard(context);
            return shared;
        }
    }

    public boolean valid() { return SystemClock.elapsedRealtime() <= validUntil; }
    public String message() { return message; }
    public String city() { return city; }
    public String publicIp() { return publicIp; }
    public String regionSource() { return regionSource; }
    public JSONObject location() { return location; }
    public void invalidate() { validUntil = 0L; }
    public void gameId(String value) { if (value != null && !value.equals(gameId)) gameId = value; }
    public void confirmedNearby(boolean value) { confirmedNearby = value; }

    public synchronized JSONObject reported() {
        // In any source other than "ip", the raw location is reported even if a selection exists.
        if (!"ip".equals(profile.source())) return location;
        return selection != null ? selection : location;
    }

    public synchronized void applySelection(double latitude, double longitude) {
        // Copying location keeps its other keys, such as acquiredAt and cityId, and replaces only
        // lat and lng. invalidate() then forces the next check to resend.
        if (!"ip".equals(profile.source()) || location == null) return;
        try {
            selection = new JSONObject(location.toString())
                    .put("source", "ip").put("lat", latitude).put("lng", longitude);
        } catch (Exception ignored) { return; }
        invalidate();
    }

    public synchronized void clearSelection() {
        selection = null;
        invalidate();
    }

    /**
     * Accepts a response code of either 0 or 200. The token and base are captured before the
     * request, so a reply that arrives after a login or server change is rejected rather than
     * returned.
     */
    public JSONObject regionAt(double lat, double lng) throws Exception {
        String token = HudState.get().loginToken;
        String base = BackendApi.base();
        String raw = HttpUtils.get(base + "/prod-api/pphud/region?lat=" + lat + "&lng=" + lng, auth(token));
        JSONObject body = new JSONObject(raw);
        int code = body.optInt("code", -1);
        if (code != 0 && code != 200) throw new Exception(body.optString("msg", "地区数据暂不可用"));
        JSONObject data = body.optJSONObject("data");
        if (data == null) throw new Exception("地区数据响应异常");
        if (!token.equals(HudState.get().loginToken) || !base.equals(BackendApi.base())) {
            throw new Exception("账号或服务地址已改变");
        }
        return data;
    }

    public JSONObject check(boolean newSession) throws Exception {
        String token = HudState.get().loginToken;
        String base = BackendApi.base();
        String profileRevision = profile.revision();
        if (token == null || token.length() == 0) throw new Exception("请先登录");
        // A new session clears identifiers and the nearby confirmation, but it keeps location,
        // which is refreshed below only if stale.
        if (newSession) {
            sessionId = "";
            gameId = "";
            confirmedNearby = false;
            validUntil = 0L;
        }
        if (sessionId.length() > 0 && (!token.equals(sessionToken) || !base.equals(sessionBase))) {
            throw new Exception("检查会话已失效，请重新进入");
        }
        // Refreshes when there is no location, the source no longer matches the profile, or the
        // data is over 90 seconds old. For example, with acquiredAt 1000.0 and a current time of
        // 1091.0, the age is 91 and a refresh happens. A missing acquiredAt reads as 0, which is
        // always stale.
        if (location == null || !profile.source().equals(location.optString("source"))
                || System.currentTimeMillis() / 1000.0 - location.optDouble("acquiredAt", 0) > 90) {
            JSONObject previous = location;
            refreshLocation();
            // Inside a running session, a device fix that moved too far ends validity instead of
            // being accepted.
            if (sessionId.length() > 0 && previous != null) {
                if ("device".equals(profile.source())) {
                    float[] distance = new float[1];
                    Location.distanceBetween(previous.optDouble("lat", 0), previous.optDouble("lng", 0),
                            location.optDouble("lat", 0), location.optDouble("lng", 0), distance);
                    // The tolerance is the sum of both accuracies, but never less than 100 m.
                    // Accuracies of 30 and 40 give 100 m; 80 and 60 give 140 m.
                    double allowed = Math.max(100,
                            previous.optDouble("accuracy", 0) + location.optDouble("accuracy", 0));
                    if (distance[0] > allowed) {
                        validUntil = 0L;
                        throw new Exception("设备位置已明显变化，请重新进入以更新游戏环境");
                    }
                }
                // An active session keeps its original position; only the timestamp is refreshed.
                location = new JSONObject(previous.toString())
                        .put("acquiredAt", location.optDouble("acquiredAt", 0));
            }
        }
        // The fingerprint is collected fresh on every check, and "location" is whatever reported()
        // chooses, which may be a user selection.
        JSONObject body = new JSONObject()
                .put("marker", profile.marker())
                .put("fingerprint", DeviceFingerprint.collect(context))
                .put("location", reported())
                .put("sessionId", sessionId)
                .put("gameId", gameId)
                .put("ipWatch", profile.flag("ipWatch"))
                .put("sameCity", profile.flag("sameCity"))
                .put("gpsWatch", profile.flag("gpsWatch"))
                .put("confirmNearby", confirmedNearby);
        String raw = HttpUtils.postJson(base + "/prod-api/pphud/guard", body.toString(), auth(token));
        JSONObject response = new JSONObject(raw);
        int code = response.optInt("code", -1);
        if (code != 0 && code != 200) throw new Exception(response.optString("msg", "环境检查请求失败"));
        JSONObject data = response.optJSONObject("data");
        if (data == null) throw new Exception("环境检查响应异常");
        // The profile revision is also compared, so a profile edit made mid-request discards the
        // result.
        if (!token.equals(HudState.get().loginToken) || !base.equals(BackendApi.base())
                || !profileRevision.equals(profile.revision())) {
            invalidate();
            throw new Exception("账号或环境配置已改变，检查结果已丢弃");
        }
        message = data.optString("message", "环境检查未通过");
        if (data.optBoolean("allowed", false)) {
            String nextSession = data.optString("sessionId", "");
            if (nextSession.length() == 0) throw new Exception("检查未返回会话");
            sessionId = nextSession;
            sessionToken = token;
            sessionBase = base;
            publicIp = data.optString("ip", publicIp);
            city = data.optString("cityId", city);
            // The server's lifetime is clamped to 0 through 90 seconds. For example, 300 becomes
            // 90 and -5 becomes 0. A value of 0 leaves validity lasting only until the clock moves
            // past the current millisecond.
            long expiresIn = Math.min(90, Math.max(0, data.optLong("expiresIn", 0)));
            validUntil = SystemClock.elapsedRealtime() + expiresIn * 1000L;
        } else {
            // A refusal drops the session, so the next check starts without a sessionId.
            invalidate();
            sessionId = "";
        }
        return data;
    }

    public void refreshLocation() throws Exception {
        // In IP mode the backend supplies both the location and the region-source description; the
        // device location providers are not consulted.
        if ("ip".equals(profile.source())) {
            String raw = HttpUtils.get(BackendApi.base() + "/prod-api/pphud/environment",
                    auth(HudState.get().loginToken));
            JSONObject response = new JSONObject(raw);
            JSONObject data = response.optJSONObject("data");
            // A missing "data" object or an "available" flag that is not true is treated as
            // failure; the response code is not checked here.
            if (data == null || !data.optBoolean("available", false)) {
                throw new Exception("服务端暂未提供 IP 地区数据");
            }
            rememberSources(data.optJSONArray("dataSources"));
            JSONObject serverLocation = data.optJSONObject("location");
            if (serverLocation == null) throw new Exception("服务端未返回 IP 位置");
            location = new JSONObject(serverLocation.toString())
                    .put("source", "ip")
                    .put("acquiredAt", data.optDouble("acquiredAt", 0));
            publicIp = data.optString("ip", "");
            city = serverLocation.optString("cityId", "");
            // Locked so that this does not interleave with applySelection or clearSelection. The
            // selection keeps its coordinates but takes the new acquiredAt.
            synchronized (this) {
                if (selection != null) {
                    selection = new JSONObject(selection.toString())
                            .put("acquiredAt", location.optDouble("acquiredAt", 0));
                }
            }
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) throw new Exception("当前设备无法读取定位");
        Location best = null;
        // Picks the newest cached fix from the enabled providers. A provider that throws
        // SecurityException is skipped.
        for (String provider : manager.getProviders(true)) {
            try {
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (best == null
                        || known.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) {
                    best = known;
                }
            } catch (SecurityException ignored) {
            }
        }
        // No recent cached fix: request a single update from every active provider and wait.
        if (best == null || SystemClock.elapsedRealtimeNanos() - best.getElapsedRealtimeNanos() > LOCATION_STALE_NANOS) {
            CountDownLatch latch = new CountDownLatch(1);
            // An array lets the anonymous listener hand back the first fix; the latch releases on
            // that first delivery.
            final Location[] out = new Location[]{null};
            LocationListener listener = new LocationListener() {
                public void onLocationChanged(Location value) {
                    out[0] = value;
                    latch.countDown();
                }
                public void onStatusChanged(String provider, int status, Bundle extras) {}
                public void onProviderEnabled(String provider) {}
                public void onProviderDisabled(String provider) {}
            };
            try {
                List<String> providers = manager.getProviders(true);
                boolean requested = false;
                for (String provider : providers) {
                    // The passive provider is not asked for an update.
                    if ("passive".equals(provider)) continue;
                    try {
                        manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
                        requested = true;
                    } catch (SecurityException | IllegalArgumentException ignored) {
                    }
                }
                // Thrown when no provider accepted a request, for example because all were refused
                // for missing permission.
                if (!requested) throw new Exception("请开启系统定位并授权 LordaLor 定位权限");
                // On a 12-second timeout, out[0] stays null and the method fails below.
                latch.await(12, TimeUnit.SECONDS);
                best = out[0];
            } finally {
                // Runs in the finally block, so outstanding requests are cancelled on success,
                // timeout or exception.
                manager.removeUpdates(listener);
            }
        }
        if (best == null) throw new Exception("未取得当前位置，请检查系统定位后刷新");
        location = new JSONObject()
                .put("source", "device")
                .put("lat", best.getLatitude())
                .put("lng", best.getLongitude())
                .put("accuracy", Math.max(1f, best.getAccuracy()))
                .put("acquiredAt", System.currentTimeMillis() / 1000.0);
        // A device fix discards any earlier IP selection.
        selection = null;
    }

    /**
     * Unlike check(true), this also forgets the location and selection, so the next check must
     * fetch a new location.
     */
    public void resetSession() {
        location = null;
        selection = null;
        sessionId = "";
        invalidate();
    }

    private void rememberSources(JSONArray data) {
        // An absent or empty list gets the custom-boundary label. Only the first entry is read,
        // and a non-object first entry leaves the previous label unchanged.
        if (data == null || data.length() == 0) { regionSource = "自定义城市边界"; return; }
        JSONObject first = data.optJSONObject(0);
        if (first == null) return;
        int year = first.optInt("year", 0);
        // The year suffix is added only when the year is positive. For example, an entry with name
        // "X" and year 0 yields just "X".
        regionSource = first.optString("name", "城市边界") + (year > 0 ? "（" + year + " 年边界基线）" : "");
    }

    /**
     * The token is sent unchanged as the Authorization value, and a null token sends no header at
     * all.
     */
    private static HashMap<String, String> auth(String token) {
        HashMap<String, String> headers = new HashMap<>();
        if (token != null) headers.put("Authorization", token);
        return headers;
    }
}
