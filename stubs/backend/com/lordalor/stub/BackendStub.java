/*
 * The LordaLor backend stand-in (stubs/backend): the real backend can't be had here, so this small
 * HTTPS server answers every URL that BackendApi, EnvironmentGuard and WpkHttpServer call, from
 * in-memory accounts, the uploads it was sent and the content in backend-data.json. Tests start it
 * in-process; the README's start command starts it too. Membership and payment stay in force: every
 * account is unpaid unless a test's own Java call (markPaid) says otherwise.
 */
package com.lordalor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.wp.hook.util.CryptoUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendStub {
    public static final String HOST = System.getProperty("stub.host", "backend.lordalor.test");
    private static final String KEY_ID = "stub-envelope-1";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static KeyPair envelopeKeys;

    private static final class Account {
        String phone;
        String password;
        String nickname;
        long vipUntil;
        int aiRemaining;
    }

    private final HttpsServer server;
    private final JSONObject content;
    private final CaptureBook book = new CaptureBook();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    private final Map<String, String> guardSessions = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> summaries = new ConcurrentHashMap<>();
    private volatile boolean bridgeEnabled = true;
    private volatile boolean captureEnabled = true;
    private volatile boolean rawFrameCaptureEnabled;
    private volatile boolean uploadsFailing;
    private volatile String guardMode = "allow";
    private volatile Runnable guardHook;
    private volatile JSONObject lastGuardRequest;

    private BackendStub(int port) throws Exception {
        content = new JSONObject(new String(Files.readAllBytes(Paths.get(
                System.getProperty("stub.data", "stubs/backend/backend-data.json"))), StandardCharsets.UTF_8));
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-tls.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, RANDOM);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free port of this machine. */
    public static BackendStub start() throws Exception { return start(0); }

    public static BackendStub start(int port) throws Exception {
        synchronized (BackendStub.class) {
            if (envelopeKeys == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                envelopeKeys = generator.generateKeyPair();
            }
        }
        return new BackendStub(port);
    }

    public String base() { return "https://" + HOST + ":" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    // ---- Test-side calls (Java only; no URL or setting reaches them) ----

    public void markPaid(String phone, int days) {
        Account account = accounts.get(phone);
        account.vipUntil = System.currentTimeMillis() + days * 86_400_000L;
        account.aiRemaining = 20;
    }

    public String captchaCode(String uuid) { return captchas.get(uuid); }

    public String sentCode(String phone, String type) { return codes.get(phone + "|" + type); }

    public void setBridgeEnabled(boolean enabled) { bridgeEnabled = enabled; }

    public void setCapture(boolean enabled, boolean rawFrames) {
        captureEnabled = enabled;
        rawFrameCaptureEnabled = rawFrames;
    }

    public void setUploadsFailing(boolean failing) { uploadsFailing = failing; }

    /** "allow", "refuse", "nearby" (refused unless the user confirmed the nearby devices) or "down" (HTTP 503). */
    public void setGuardMode(String mode) { guardMode = mode; }

    /** Runs while a guard request is being answered. */
    public void setGuardHook(Runnable hook) { guardHook = hook; }

    public JSONObject lastGuardRequest() { return lastGuardRequest; }

    public List<JSONObject> uploads() { return book.uploads(); }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object answer = route(exchange, method, path.startsWith("/prod-api") ? path.substring(9) : path, query, body);
            if (answer instanceof Integer) send(exchange, (Integer) answer, fail((Integer) answer, statusText((Integer) answer)));
            else send(exchange, 200, (JSONObject) answer);
        } catch (Exception error) {
            try { send(exchange, 500, fail(500, String.valueOf(error.getMessage()))); } catch (Exception ignored) { }
        } finally {
            exchange.close();
        }
    }

    private Object route(HttpExchange ex, String method, String path, Map<String, String> query, String body)
            throws Exception {
        boolean post = "POST".equals(method);
        JSONObject json = post && body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
        switch (path) {
            case "/version.json": return content.getJSONObject("version");
            case "/captcha/image": return captcha(query.get("uuid"));
            case "/login": return login(json);
            case "/register": return register(json);
            case "/resetPwd": return resetPassword(json);
            case "/email": return sendCode(json);
            case "/sms/login": return smsLogin(parse(body));
            case "/logout": tokens.remove(token(ex)); return ok(null);
            case "/upload/envelope-key": return ok(new JSONObject().put("keyId", KEY_ID)
                    .put("publicKey", Base64.getEncoder().encodeToString(envelopeKeys.getPublic().getEncoded())));
            case "/api/courses": return ok(courses(false));
            case "/wepoker/vip/levels": return ok(content.getJSONArray("vipLevels"));
            case "/api/messages/announcement": return ok(since(content.getJSONArray("announcements"), query.get("timestamp")));
            case "/api/messages/notice": return ok(since(content.getJSONArray("notices"), query.get("timestamp")));
            case "/wepoker/client/register": return registerDevice(json);
            case "/wepoker/games/data": return forwardRoomData(ex, body);
            case "/wepoker/games/stats/batch": return wpkStats(ex, query.get("seatUserIds"));
            case "/wepoker/games/stats": return wpkStats(ex, query.get("seatUserId"));
            case "/wepoker/table/score": return tableScore(ex, query);
            case "/wepoker/hero/leaks": return heroLeaks(ex, query.get("seatUserId"));
            case "/wepoker/decision-advice": return decisionAdvice(ex, json);
            default: break;
        }
        if (path.startsWith("/api/messages/notice/")) {
            JSONObject notice = byId(content.getJSONArray("notices"), path.substring(21));
            return notice == null ? (Object) 404 : ok(notice);
        }
        Account account = accounts.get(tokens.getOrDefault(token(ex), ""));
        if (account == null) return 401;
        switch (path) {
            case "/wepoker/games/accountInfo": return ok(member(account));
            case "/system/user/profile/updatePwd": return updatePassword(account, parse(body));
            case "/api/hud/videos/exercise": return ok(content.getJSONArray("exercise"));
            case "/api/hud/videos/explain": return ok(content.getJSONArray("explain"));
            case "/customer/qrcode": return ok(referral(content.getJSONObject("customer"), query.get("referralCode")));
            case "/taobao/store-text": return ok(referral(content.getJSONObject("storeText"), query.get("referralCode")));
            case "/app/version": return appVersion(query);
            case "/wpk/web-lines": return ok(lines("wpk").put("bridgeEnabled", bridgeEnabled)
                    .put("recommendedLineId", content.getJSONObject("wpk").optString("recommendedLineId")));
            case "/wpk/web-safety": return ok(new JSONObject().put("bridgeEnabled", bridgeEnabled));
            case "/games/web-lines": return ok(lines(query.get("gamePlatform")).put("captureEnabled", captureEnabled)
                    .put("rawFrameCaptureEnabled", rawFrameCaptureEnabled)
                    .put("supportedBuilds", content.getJSONObject("dpzx").getJSONArray("supportedBuilds")));
            case "/games/web-safety": return ok(new JSONObject().put("bridgeEnabled", bridgeEnabled)
                    .put("captureEnabled", captureEnabled).put("rawFrameCaptureEnabled", rawFrameCaptureEnabled));
            case "/poker/capture/v3/probe": return ok(new JSONObject().put("accepted", true)
                    .put("sessionId", json.optString("sessionId", "")));
            case "/poker/games/v3/data": return captureData(body);
            case "/poker/games/v3/stats/batch": return statsBatch(query.get("gamePlatform"), query.get("playerIds"));
            case "/statsInfo": return statsInfo(ex, account);
            case "/pphud/guard": return guard(ex, account, json);
            case "/pphud/environment": return environment(ex);
            case "/pphud/region": return ok(nearestCity(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng"))));
            case "/api/pay/vip": return pay(account, json);
            case "/api/vip/cards/redeem": return fail(500, "卡密无效或已被使用");
            case "/ai/quota": return ok(new JSONObject().put("remaining", account.aiRemaining).put("total", paid(account) ? 20 : 0));
            case "/ai/player-summary/latest": return ok(summaries.getOrDefault(
                    query.get("gamePlatform") + ":" + query.get("playerId"), null));
            case "/ai/player-summary": return aiSummary(account, json);
            default: break;
        }
        if (path.startsWith("/api/vip/orders/")) {
            JSONObject order = orders.get(path.substring(16));
            return order == null || !account.phone.equals(order.optString("phone")) ? (Object) 404 : ok(order);
        }
        if (path.matches("/api/courses/\\d+/chapters")) {
            JSONObject course = byId(courses(true), path.split("/")[3]);
            return course == null ? (Object) 404 : ok(course.getJSONArray("chapters"));
        }
        if (path.startsWith("/api/chapters/")) {
            for (JSONObject course : items(courses(true))) {
                JSONObject chapter = byId(course.getJSONArray("chapters"), path.substring(14));
                if (chapter != null) return ok(chapter);
            }
        }
        return 404;
    }

    // ---- Accounts ----

    private JSONObject captcha(String uuid) throws Exception {
        String code = String.valueOf(1000 + RANDOM.nextInt(9000));
        captchas.put(uuid == null ? "" : uuid, code);
        return ok(null).put("uuid", uuid).put("img", Base64.getEncoder().encodeToString(digits(code)));
    }

    private boolean captchaPasses(JSONObject body) {
        String expected = captchas.remove(body.optString("uuid", ""));
        return expected != null && expected.equals(body.optString("code", ""));
    }

    private JSONObject login(JSONObject body) throws Exception {
        if (body.optString("uuid", "").length() > 0 && !captchaPasses(body)) return fail(500, "验证码错误");
        Account account = accounts.get(body.optString("phone", ""));
        if (account == null || !account.password.equals(body.optString("password", ""))) {
            return fail(500, "手机号或密码错误");
        }
        return ok(null).put("token", issueToken(account));
    }

    private JSONObject register(JSONObject body) throws Exception {
        String phone = body.optString("phone", "");
        if (!captchaPasses(body)) return fail(500, "验证码错误");
        if (!phone.matches("1\\d{10}") || body.optString("password", "").length() < 6) {
            return fail(500, "手机号或密码格式不正确");
        }
        if (accounts.containsKey(phone)) return fail(500, "该手机号已注册");
        addAccount(phone, body.optString("password"));
        if (body.optString("nickname", "").length() > 0) accounts.get(phone).nickname = body.getString("nickname");
        return ok(null);
    }

    /** Creates an unpaid account. */
    public void addAccount(String phone, String password) {
        Account account = new Account();
        account.phone = phone;
        account.password = password;
        account.nickname = "用户" + phone.substring(Math.max(0, phone.length() - 4));
        accounts.put(phone, account);
    }

    private JSONObject resetPassword(JSONObject body) throws Exception {
        if (!captchaPasses(body)) return fail(500, "验证码错误");
        Account account = accounts.get(body.optString("phone", ""));
        if (account == null) return fail(500, "该手机号未注册");
        if (!codePasses(account.phone, "reset", body.optString("emailCode", ""))) return fail(500, "验证码错误");
        account.password = body.optString("password", "");
        return ok(null);
    }

    private JSONObject sendCode(JSONObject body) throws Exception {
        String phone = body.optString("phone", "");
        if (!phone.matches("1\\d{10}")) return fail(500, "手机号格式不正确");
        codes.put(phone + "|" + body.optString("type", ""), String.valueOf(100000 + RANDOM.nextInt(900000)));
        return ok(null).put("msg", "验证码已发送");
    }

    /** A sent code is good for one try. */
    private boolean codePasses(String phone, String type, String supplied) {
        String expected = codes.remove(phone + "|" + type);
        return expected != null && expected.equals(supplied);
    }

    private JSONObject smsLogin(Map<String, String> form) throws Exception {
        String phone = form.getOrDefault("phone", "");
        boolean codeOk = codePasses(phone, "login", form.get("code"));
        Account account = accounts.get(phone);
        if (account == null || !codeOk) return fail(500, "验证码错误");
        return ok(null).put("token", issueToken(account));
    }

    private JSONObject updatePassword(Account account, Map<String, String> form) throws Exception {
        if (!account.password.equals(form.get("oldPassword"))) return fail(500, "原密码错误");
        account.password = form.getOrDefault("newPassword", "");
        return ok(null);
    }

    private String issueToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account.phone);
        return token;
    }

    private static boolean paid(Account account) { return account.vipUntil > System.currentTimeMillis(); }

    private static JSONObject member(Account account) throws Exception {
        boolean active = paid(account);
        return new JSONObject()
                .put("phone", account.phone)
                .put("nickname", account.nickname)
                .put("vipActive", active)
                .put("vipUntil", active ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .format(new Date(account.vipUntil)) : "")
                .put("remainingDays", active ? (int) ((account.vipUntil - System.currentTimeMillis()) / 86_400_000L) : 0)
                .put("memberStatus", active ? "active" : "expired")
                .put("aiQuota", new JSONObject().put("remaining", account.aiRemaining));
    }

    private JSONObject pay(Account account, JSONObject body) throws Exception {
        JSONObject level = byId(content.getJSONArray("vipLevels"), body.optString("vipId"));
        if (level == null) return fail(500, "会员等级不存在");
        String tradeNo = "T" + System.currentTimeMillis() + RANDOM.nextInt(1000);
        JSONObject order = new JSONObject().put("tradeNo", tradeNo).put("phone", account.phone)
                .put("vipId", level.getInt("id")).put("amount", level.getDouble("price"))
                .put("payChannel", body.optString("payChannel", "")).put("status", "WAIT_PAY").put("paid", false);
        orders.put(tradeNo, order);
        return ok(order);
    }

    // ---- Content ----

    private JSONArray courses(boolean withChapters) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject item : items(content.getJSONArray("courses"))) {
            JSONObject course = new JSONObject(item.toString());
            if (!withChapters) course.put("chapterCount", course.getJSONArray("chapters").length()).remove("chapters");
            out.put(course);
        }
        return out;
    }

    private static JSONArray since(JSONArray items, String timestamp) {
        long after = timestamp == null || timestamp.isEmpty() ? 0L : Long.parseLong(timestamp);
        JSONArray out = new JSONArray();
        for (JSONObject item : items(items)) if (item.optLong("time") > after) out.put(item);
        return out;
    }

    private static Object referral(JSONObject byCode, String code) throws Exception {
        Object value = byCode.opt(code == null ? "" : code);
        return value != null ? value : byCode.get("nochannel");
    }

    private JSONObject appVersion(Map<String, String> query) throws Exception {
        int latest = content.getInt("latestAppVersionCode");
        int current = Integer.parseInt(query.getOrDefault("versionCode", "0"));
        return ok(new JSONObject().put("packageName", query.get("packageName"))
                .put("latestVersionCode", latest).put("updateAvailable", latest > current));
    }

    private JSONObject lines(String platform) throws Exception {
        JSONObject source = content.getJSONObject("dpzx".equals(platform) ? "dpzx" : "wpk");
        return new JSONObject().put("lines", new JSONArray(source.getJSONArray("lines").toString()));
    }

    // ---- Guard ----

    private Object guard(HttpExchange ex, Account account, JSONObject body) throws Exception {
        lastGuardRequest = body;
        if ("down".equals(guardMode)) return 503;
        Runnable hook = guardHook;
        if (hook != null) hook.run();
        String token = token(ex);
        String session = body.optString("sessionId", "");
        JSONObject location = body.optJSONObject("location");
        JSONObject result = new JSONObject().put("allowed", false).put("forceable", false);
        if (session.length() > 0 && !token.equals(guardSessions.get(session))) {
            return ok(result.put("message", "检查会话已失效，请重新进入"));
        }
        if (location == null || !location.has("lat")) return ok(result.put("message", "未取得当前位置"));
        if ("refuse".equals(guardMode)) return ok(result.put("message", "当前环境存在风险，已拒绝进入"));
        if ("nearby".equals(guardMode) && !body.optBoolean("confirmNearby", false)) {
            return ok(result.put("forceable", true).put("message", "附近有其他账号在线"));
        }
        if (session.length() == 0) session = UUID.randomUUID().toString();
        guardSessions.put(session, token);
        JSONObject city = nearestCity(location.optDouble("lat"), location.optDouble("lng"));
        return ok(new JSONObject().put("allowed", true).put("sessionId", session).put("expiresIn", 60)
                .put("ip", ex.getRemoteAddress().getAddress().getHostAddress())
                .put("cityId", city.getString("cityId")).put("message", "环境检查通过 · " + account.nickname));
    }

    private JSONObject environment(HttpExchange ex) throws Exception {
        // A loopback caller has no place of its own; it is put in the first city of the table.
        JSONObject city = content.getJSONArray("cities").getJSONObject(0);
        return ok(new JSONObject().put("available", true)
                .put("ip", ex.getRemoteAddress().getAddress().getHostAddress())
                .put("acquiredAt", System.currentTimeMillis() / 1000.0)
                .put("location", new JSONObject().put("lat", city.getDouble("lat")).put("lng", city.getDouble("lng"))
                        .put("cityId", city.getString("cityId")))
                .put("dataSources", new JSONArray().put(content.getJSONObject("regionSource"))));
    }

    private JSONObject nearestCity(double lat, double lng) throws Exception {
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JSONObject city : items(content.getJSONArray("cities"))) {
            double distance = Math.hypot(city.getDouble("lat") - lat, city.getDouble("lng") - lng);
            if (distance < bestDistance) {
                best = city;
                bestDistance = distance;
            }
        }
        return new JSONObject(best.toString());
    }

    // ---- Capture, stats and AI ----

    private JSONObject registerDevice(JSONObject body) throws Exception {
        String deviceId = body.optString("deviceId", "");
        if (deviceId.length() == 0) return fail(500, "缺少设备标识");
        String token = UUID.randomUUID().toString().replace("-", "");
        deviceTokens.put(token, deviceId);
        return ok(token);
    }

    /** The device of a signed WPK request, or null when the token or signature is wrong. */
    private String signedDevice(HttpExchange ex) {
        String deviceId = deviceTokens.get(token(ex));
        String signature = CryptoUtils.wpkSignature(deviceId, header(ex, "x-timestamp"));
        return deviceId != null && signature.equals(header(ex, "x-signature")) ? deviceId : null;
    }

    private Object forwardRoomData(HttpExchange ex, String body) throws Exception {
        String deviceId = signedDevice(ex);
        if (deviceId == null) return 401;
        JSONObject payload = open(body);
        book.keep(payload);
        JSONObject table = payload.optJSONObject("decodedData");
        if (table == null) table = payload;
        boolean finished = table.optBoolean("finalized", false);
        String room = table.optString("roomId", payload.optString("currentRoomId", ""));
        boolean counted = book.record("wpk", deviceId + "|" + room + "|" + table.optInt("handNumber")
                        + "|" + table.optJSONArray("actionHistory"), room, table.optJSONArray("players"),
                table.optJSONArray("actionHistory"), finished);
        return ok(new JSONObject().put("accepted", true).put("handCounted", counted));
    }

    private Object captureData(String body) throws Exception {
        if (uploadsFailing) return 503;
        JSONObject event = open(body);
        book.keep(event);
        boolean finalized = "hand.finalized".equals(event.optString("eventType"));
        book.record("dpzx", event.optString("sessionId") + "|" + event.optString("handId", event.optString("eventId")),
                event.optString("roomId", ""), event.optJSONArray("players"), event.optJSONArray("actions"), finalized);
        return ok(new JSONObject().put("eventId", event.optString("eventId", "")).put("statsEligible", finalized));
    }

    private JSONObject statsBatch(String platform, String ids) throws Exception {
        JSONArray out = new JSONArray();
        for (String id : (ids == null ? "" : ids).split(",")) {
            JSONObject record = book.stats("dpzx".equals(platform) ? "dpzx" : "wpk", id.trim());
            if (record != null) out.put(record);
        }
        return ok(out);
    }

    private Object wpkStats(HttpExchange ex, String ids) throws Exception {
        return signedDevice(ex) == null ? (Object) 401 : statsBatch("wpk", ids);
    }

    private Object statsInfo(HttpExchange ex, Account account) throws Exception {
        String expected = CryptoUtils.wpkSignature(CryptoUtils.md5(account.phone), header(ex, "x-timestamp"));
        if (!expected.equals(header(ex, "x-signature"))) return 401;
        return ok(new JSONObject().put("hands", book.handCount()).put("players", book.playerCount())
                .put("uploads", book.uploads().size()));
    }

    private Object tableScore(HttpExchange ex, Map<String, String> query) throws Exception {
        if (signedDevice(ex) == null) return 401;
        String ids = query.get("seatUserIds");
        List<String> seated = ids != null && ids.length() > 0 ? Arrays.asList(ids.split(","))
                : book.roomPlayers("wpk", query.getOrDefault("roomId", ""));
        int players = 0;
        int vpip = 0;
        int pfr = 0;
        for (String id : seated) {
            JSONObject record = book.stats("wpk", id.trim());
            if (record == null || record.getInt("hands") == 0) continue;
            players++;
            vpip += record.getInt("vpip");
            pfr += record.getInt("pfr");
        }
        int averageVpip = players == 0 ? 0 : vpip / players;
        int averagePfr = players == 0 ? 0 : pfr / players;
        return ok(new JSONObject().put("players", players).put("avgVpip", averageVpip).put("avgPfr", averagePfr)
                .put("score", Math.max(0, averageVpip - averagePfr)));
    }

    private Object heroLeaks(HttpExchange ex, String id) throws Exception {
        if (signedDevice(ex) == null) return 401;
        JSONObject record = book.stats("wpk", id == null ? "" : id);
        JSONArray leaks = new JSONArray();
        if (record != null && record.getInt("hands") > 0) {
            if (record.getInt("vpip") > 40) leaks.put("入池过宽");
            if (record.getInt("vpip") < 12) leaks.put("入池过紧");
            if (record.getInt("pfr") * 2 < record.getInt("vpip")) leaks.put("翻前跟注过多，加注不足");
        }
        return ok(new JSONObject().put("seatUserId", id).put("leaks", leaks));
    }

    private Object decisionAdvice(HttpExchange ex, JSONObject body) throws Exception {
        if (signedDevice(ex) == null) return 401;
        JSONObject record = book.stats("wpk", body.optString("targetPlayerId"));
        String advice;
        if (record == null || record.getInt("hands") == 0) advice = "数据不足，按常规范围打";
        else if (record.getInt("vpip") >= 40) advice = "对手偏松，多做价值下注";
        else if (record.getInt("vpip") <= 15) advice = "对手偏紧，尊重其加注";
        else advice = "对手常规，按位置与牌力决策";
        return ok(new JSONObject().put("targetPlayerId", body.optString("targetPlayerId")).put("advice", advice));
    }

    private JSONObject aiSummary(Account account, JSONObject body) throws Exception {
        String platform = body.optString("gamePlatform", "wpk");
        String id = body.optString("playerId", "");
        if (account.aiRemaining <= 0) return fail(403, "AI 次数不足，请开通会员");
        String text = book.summary("dpzx".equals(platform) ? "dpzx" : "wpk", id);
        if (text.length() == 0) return fail(404, "暂无该玩家的牌局数据");
        account.aiRemaining--;
        JSONObject summary = new JSONObject().put("playerId", id).put("gamePlatform", platform)
                .put("requestId", body.optString("requestId")).put("summary", text)
                .put("createdAt", System.currentTimeMillis());
        summaries.put(platform + ":" + id, summary);
        return ok(summary);
    }

    /** Opens an upload envelope made by UploadEnvelopeCrypto. */
    static JSONObject open(String body) throws Exception {
        JSONObject envelope = new JSONObject(body);
        if (!KEY_ID.equals(envelope.optString("keyId"))) throw new IllegalArgumentException("unknown envelope key");
        Base64.Decoder decoder = Base64.getDecoder();
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, envelopeKeys.getPrivate(), new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] key = rsa.doFinal(decoder.decode(envelope.getString("key")));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, decoder.decode(envelope.getString("iv"))));
        return new JSONObject(new String(aes.doFinal(decoder.decode(envelope.getString("data"))), StandardCharsets.UTF_8));
    }

    // ---- Helpers ----

    private static JSONObject ok(Object data) throws Exception {
        JSONObject out = new JSONObject().put("code", 200).put("msg", "操作成功");
        return data == null ? out : out.put("data", data);
    }

    private static JSONObject fail(int code, String message) throws Exception {
        return new JSONObject().put("code", code).put("msg", message);
    }

    private static String statusText(int status) {
        return status == 401 ? "登录状态已失效" : status == 404 ? "资源不存在" : "服务暂不可用";
    }

    private static JSONObject byId(JSONArray items, String id) {
        for (JSONObject item : items(items)) if (String.valueOf(item.opt("id")).equals(id)) return item;
        return null;
    }

    private static List<JSONObject> items(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) if (array.optJSONObject(i) != null) out.add(array.optJSONObject(i));
        return out;
    }

    private static String header(HttpExchange ex, String name) {
        String value = ex.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static String token(HttpExchange ex) {
        String value = header(ex, "Authorization");
        return value.startsWith("Bearer ") ? value.substring(7) : value;
    }

    private static Map<String, String> parse(String text) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return out;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** The captcha digits as a seven-segment PNG. */
    private static byte[] digits(String code) throws Exception {
        int[] segments = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        int[][] bars = {{2, 0, 12, 3}, {13, 2, 3, 14}, {13, 18, 3, 14}, {2, 31, 12, 3}, {0, 18, 3, 14}, {0, 2, 3, 14}, {2, 16, 12, 3}};
        BufferedImage image = new BufferedImage(code.length() * 22 + 8, 44, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, 0xF2F2F2);
        for (int i = 0; i < code.length(); i++) {
            int mask = segments[code.charAt(i) - '0'];
            for (int bar = 0; bar < bars.length; bar++) {
                if ((mask & (1 << bar)) == 0) continue;
                for (int dx = 0; dx < bars[bar][2]; dx++) for (int dy = 0; dy < bars[bar][3]; dy++) {
                    image.setRGB(6 + i * 22 + bars[bar][0] + dx, 5 + bars[bar][1] + dy, 0x1F3A5A);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
