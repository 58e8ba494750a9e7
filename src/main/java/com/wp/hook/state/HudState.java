package com.wp.hook.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HudState {
    private static final String PREFS = "aihub_state";
    private static final String LEGACY_PREFS = "wpkhud_state";
    private static final String KEY_STATE = "state_json";
    private static final int MAX_LOGS = 120;
    private static final int MAX_STAT_CACHE = 400;
    public static final long STAT_CACHE_TTL_MS = 5L * 60L * 1000L;

    private static final HudState INSTANCE = new HudState();

    public static final class Account {
        public String devId = "";
        public String userId = "";
        public String sessionToken = "";
        public String lang = "";
        public String deviceType = "";
        public String idfa = "";
        public String platform = "";
        public String channel = "";
        public String userToken = "";

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("devId", devId);
            o.put("userId", userId);
            o.put("sessionToken", "");
            o.put("lang", lang);
            o.put("deviceType", deviceType);
            o.put("idfa", idfa);
            o.put("platform", platform);
            o.put("channel", channel);
            o.put("userToken", userToken);
            return o;
        }

        void fromJson(JSONObject o) {
            if (o == null) return;
            devId = o.optString("devId", "");
            userId = o.optString("userId", "");
            sessionToken = "";
            lang = o.optString("lang", "");
            deviceType = o.optString("deviceType", "");
            idfa = o.optString("idfa", "");
            platform = o.optString("platform", "");
            channel = o.optString("channel", "");
            userToken = o.optString("userToken", "");
        }
    }

    public static final class CachedStat {
        public String userId = "";
        public String nickname = "";
        public String statSummary = "";
        public String statRaw = "";
        public long updatedAt = 0L;

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("userId", userId);
            o.put("nickname", nickname);
            o.put("statSummary", statSummary);
            o.put("statRaw", statRaw);
            o.put("updatedAt", updatedAt);
            return o;
        }

        static CachedStat fromJson(JSONObject o) {
            if (o == null) return null;
            String userId = o.optString("userId", "");
            String statRaw = o.optString("statRaw", "");
            if (userId.length() == 0 || statRaw.length() == 0) return null;
            CachedStat out = new CachedStat();
            out.userId = userId;
            out.nickname = o.optString("nickname", "");
            out.statSummary = o.optString("statSummary", "");
            out.statRaw = statRaw;
            out.updatedAt = o.optLong("updatedAt", 0L);
            return out;
        }
    }

    public static final class Seat {
        public String userId = "";
        public int seatIndex = 0;
        public String nickname = "";
        public String statSummary = "";
        public String statRaw = "";
        public long statUpdatedAt = 0L;
        public boolean statFromCache = false;
        public String liveAdvice = "";
        public String liveAction = "";
        public int liveAmount = 0;
        public long liveUpdatedAt = 0L;

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("userId", userId);
            o.put("seatIndex", seatIndex);
            o.put("nickname", nickname);
            o.put("statSummary", statSummary);
            o.put("statRaw", statRaw);
            o.put("statUpdatedAt", statUpdatedAt);
            o.put("statFromCache", statFromCache);
            o.put("liveAdvice", liveAdvice);
            o.put("liveAction", liveAction);
            o.put("liveAmount", liveAmount);
            o.put("liveUpdatedAt", liveUpdatedAt);
            return o;
        }

        public Seat copy() {
            Seat out = new Seat();
            out.userId = userId;
            out.seatIndex = seatIndex;
            out.nickname = nickname;
            out.statSummary = statSummary;
            out.statRaw = statRaw;
            out.statUpdatedAt = statUpdatedAt;
            out.statFromCache = statFromCache;
            out.liveAdvice = liveAdvice;
            out.liveAction = liveAction;
            out.liveAmount = liveAmount;
            out.liveUpdatedAt = liveUpdatedAt;
            return out;
        }

        static Seat fromJson(JSONObject o) {
            if (o == null) return null;
            String userId = o.optString("userId", "");
            int seatIndex = o.optInt("seatIndex", 0);
            if (userId.length() == 0 || seatIndex <= 0) return null;
            Seat out = new Seat();
            out.userId = userId;
            out.seatIndex = seatIndex;
            out.nickname = o.optString("nickname", "");
            out.statSummary = o.optString("statSummary", "");
            out.statRaw = o.optString("statRaw", "");
            out.statUpdatedAt = o.optLong("statUpdatedAt", 0L);
            out.statFromCache = o.optBoolean("statFromCache", false);
            out.liveAdvice = o.optString("liveAdvice", "");
            out.liveAction = o.optString("liveAction", "");
            out.liveAmount = o.optInt("liveAmount", 0);
            out.liveUpdatedAt = o.optLong("liveUpdatedAt", 0L);
            return out;
        }
    }

    public final Account account = new Account();
    public final LinkedHashMap<String, Seat> seats = new LinkedHashMap<>();
    public final LinkedHashMap<String, CachedStat> statCache = new LinkedHashMap<>();
    private final ArrayList<String> logs = new ArrayList<>();

    public String currentRoomId = "";
    public int playerCount = 9;
    public boolean seatRosterComplete = false;
    public long lastHeartbeatMillis = 0L;
    public String lastRoomData = "";
    public String lastDecodedRoomData = "";
    public boolean overlayHidden = false;
    public String loginAccount = "";
    public String loginToken = "";
    public boolean vipActive = false;
    public String vipUntil = "";
    public String expireDate = "";
    public String memberPhone = "";
    public String memberNickname = "";
    public int remainingDays = 0;
    public int aiRemainingCredits = 0;
    public boolean memberWarning = false;
    public String memberStatus = "";
    public String captchaUuid = "";
    public String captchaImage = "";
    public String lastBackendResponse = "";
    public String backendBaseUrl = DEFAULT_BACKEND_BASE_URL;
    public String localHttpToken = "";
    public long lastVipCheckMillis = 0L;
    public int vipCheckFailureCount = 0;
    public boolean disclaimerAccepted = false;
    public volatile String taobaoStoreCopyText = "";
    public volatile boolean taobaoStoreTextLoaded = false;
    private long taobaoStoreRequestId = 0L;

    private HudState() {}

    public static HudState get() {
        return INSTANCE;
    }

    private static final String DEFAULT_BACKEND_BASE_URL = "https://api.backend.example";
    private static final String LEGACY_EMULATOR_BACKEND_BASE_URL = "http://10.0.2.2:18080";
    private static final String LEGACY_ZEABUR_BACKEND_BASE_URL = "https://legacy-backend.example";

    public synchronized long beginTaobaoStoreTextLoad() {
        taobaoStoreRequestId++;
        taobaoStoreTextLoaded = false;
        taobaoStoreCopyText = "";
        return taobaoStoreRequestId;
    }

    // Results from superseded requests are ignored.
    public synchronized void applyTaobaoStoreText(long requestId, String text) {
        if (requestId != taobaoStoreRequestId) return;
        taobaoStoreCopyText = text == null ? "" : text.trim();
        taobaoStoreTextLoaded = true;
    }

    public synchronized String taobaoStoreCopyText() {
        return taobaoStoreTextLoaded ? taobaoStoreCopyText : "";
    }

    public static boolean isStatFresh(long updatedAt) {
        if (updatedAt <= 0L) return false;
        long age = System.currentTimeMillis() - updatedAt;
        return age >= 0L && age <= STAT_CACHE_TTL_MS;
    }

    public synchronized void load(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = sp.getString(KEY_STATE, "");
        if (raw == null || raw.length() == 0) {
            // Fall back to state stored under the old preferences name.
            SharedPreferences legacy = ctx.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE);
            raw = legacy.getString(KEY_STATE, "");
        }
        if (raw == null || raw.length() == 0) return;
        try {
            JSONObject o = new JSONObject(raw);
            account.fromJson(o.optJSONObject("account"));
            currentRoomId = o.optString("currentRoomId", "");
            playerCount = Math.max(1, o.optInt("playerCount", 9));
            lastHeartbeatMillis = o.optLong("lastHeartbeatMillis", 0L);
            lastRoomData = "";
            lastDecodedRoomData = "";
            overlayHidden = o.optBoolean("overlayHidden", false);
            loginAccount = o.optString("loginAccount", "");
            loginToken = o.optString("loginToken", "");
            vipActive = o.optBoolean("vipActive", false);
            vipUntil = o.optString("vipUntil", "");
            expireDate = o.optString("expireDate", "");
            memberPhone = o.optString("memberPhone", "");
            memberNickname = o.optString("memberNickname", "");
            remainingDays = o.optInt("remainingDays", 0);
            aiRemainingCredits = o.optInt("aiRemainingCredits", 0);
            memberWarning = o.optBoolean("memberWarning", false);
            memberStatus = o.optString("memberStatus", "");
            captchaUuid = o.optString("captchaUuid", "");
            captchaImage = o.optString("captchaImage", "");
            lastBackendResponse = o.optString("lastBackendResponse", "");
            backendBaseUrl = normalizeBackendBaseUrl(o.optString("backendBaseUrl", DEFAULT_BACKEND_BASE_URL));
            localHttpToken = o.optString("localHttpToken", "");
            lastVipCheckMillis = o.optLong("lastVipCheckMillis", 0L);
            vipCheckFailureCount = o.optInt("vipCheckFailureCount", 0);
            disclaimerAccepted = o.optBoolean("disclaimerAccepted", false);
            seats.clear();
            JSONArray seatArr = o.optJSONArray("seats");
            if (seatArr != null) {
                for (int i = 0; i < seatArr.length(); i++) {
                    Seat s = Seat.fromJson(seatArr.optJSONObject(i));
                    if (s != null) seats.put(s.userId, s);
                }
            }
            seatRosterComplete = o.has("seatRosterComplete")
                    ? o.optBoolean("seatRosterComplete", false)
                    : !seats.isEmpty();
            statCache.clear();
            JSONArray statArr = o.optJSONArray("statCache");
            if (statArr != null) {
                for (int i = 0; i < statArr.length(); i++) {
                    CachedStat stat = CachedStat.fromJson(statArr.optJSONObject(i));
                    if (stat != null && isStatFresh(stat.updatedAt)) statCache.put(stat.userId, stat);
                }
            }
            refreshLoadedSeatStats();
            logs.clear();
            JSONArray logArr = o.optJSONArray("logs");
            if (logArr != null) {
                for (int i = 0; i < logArr.length(); i++) logs.add(logArr.optString(i));
            }
        } catch (JSONException ignored) {
        }
    }

    public synchronized void save(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(KEY_STATE, toJson().toString());
            ed.apply();
        } catch (JSONException ignored) {
        }
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("account", account.toJson());
        root.put("currentRoomId", currentRoomId);
        root.put("playerCount", playerCount);
        root.put("seatRosterComplete", seatRosterComplete);
        root.put("lastHeartbeatMillis", lastHeartbeatMillis);
        root.put("lastRoomData", "");
        root.put("lastDecodedRoomData", "");
        root.put("overlayHidden", overlayHidden);
        root.put("loginAccount", loginAccount);
        root.put("loginToken", loginToken);
        root.put("vipActive", vipActive);
        root.put("vipUntil", vipUntil);
        root.put("expireDate", expireDate);
        root.put("memberPhone", memberPhone);
        root.put("memberNickname", memberNickname);
        root.put("remainingDays", remainingDays);
        root.put("aiRemainingCredits", aiRemainingCredits);
        root.put("memberWarning", memberWarning);
        root.put("memberStatus", memberStatus);
        root.put("captchaUuid", captchaUuid);
        root.put("captchaImage", captchaImage);
        root.put("lastBackendResponse", lastBackendResponse);
        root.put("backendBaseUrl", backendBaseUrl);
        root.put("localHttpToken", localHttpToken);
        root.put("lastVipCheckMillis", lastVipCheckMillis);
        root.put("vipCheckFailureCount", vipCheckFailureCount);
        root.put("disclaimerAccepted", disclaimerAccepted);
        JSONArray seatArr = new JSONArray();
        for (Seat s : seats.values()) {
            seatArr.put(s.toJson());
        }
        root.put("seats", seatArr);
        JSONArray statArr = new JSONArray();
        for (CachedStat stat : statCache.values()) {
            statArr.put(stat.toJson());
        }
        root.put("statCache", statArr);
        JSONArray logArr = new JSONArray();
        for (String log : logs) {
            logArr.put(log);
        }
        root.put("logs", logArr);
        return root;
    }

    public synchronized void log(Context ctx, String line) {
        Log.i("LordaLor", line == null ? "" : line);
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        logs.add(0, time + "  " + line);
        while (logs.size() > MAX_LOGS) logs.remove(logs.size() - 1);
        save(ctx);
    }

    public synchronized List<String> logsSnapshot() {
        return new ArrayList<>(logs);
    }

    public synchronized String ensureLocalHttpToken(Context ctx) {
        if (localHttpToken == null || localHttpToken.length() < 24) {
            localHttpToken = CryptoSeed.nextToken();
            save(ctx);
        }
        return localHttpToken;
    }

    public synchronized void applyMembershipJson(JSONObject root, long checkedAtMs) {
        // Accept either a wrapped {"data": {...}} response or the member object itself.
        JSONObject data = root == null ? null : root.optJSONObject("data");
        JSONObject member = data != null ? data : root;
        if (member == null) return;
        vipActive = member.optBoolean("vipActive", vipActive);
        vipUntil = member.optString("vipUntil", vipUntil);
        expireDate = member.optString("expireDate", vipUntil.length() >= 10 ? vipUntil.substring(0, 10) : expireDate);
        memberPhone = member.optString("phone", memberPhone);
        memberNickname = member.optString("nickname", member.optString("nickName", memberNickname));
        remainingDays = member.optInt("remainingDays", remainingDays);
        JSONObject quota = member.optJSONObject("aiQuota");
        if (quota != null) aiRemainingCredits = quota.optInt("remaining", aiRemainingCredits);
        memberWarning = member.optBoolean("warning", vipActive && remainingDays <= 7);
        memberStatus = member.optString("memberStatus", vipActive ? "active" : "expired");
        if (!isVipUsableNow()) {
            vipActive = false;
            remainingDays = 0;
            memberWarning = false;
            memberStatus = "expired";
        }
        if (checkedAtMs > 0L) lastVipCheckMillis = checkedAtMs;
        vipCheckFailureCount = 0;
    }

    public synchronized void markVipCheckFailed(Context ctx) {
        vipCheckFailureCount++;
        save(ctx);
    }

    public synchronized void deactivateMembership(Context ctx) {
        vipActive = false;
        remainingDays = 0;
        memberWarning = false;
        memberStatus = "expired";
        save(ctx);
    }

    public synchronized boolean isVipUsableNow() {
        if (!vipActive || "expired".equalsIgnoreCase(memberStatus)) return false;
        long until = parseVipUntilMillis(vipUntil);
        return until <= 0 || until > System.currentTimeMillis();
    }

    public static long parseVipUntilMillis(String raw) {
        if (raw == null) return 0L;
        String text = raw.trim();
        if (text.length() == 0 || "null".equals(text)) return 0L;
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
                fmt.setLenient(false);
                Date date = fmt.parse(text);
                if (date != null) {
                    // A date without time counts until the end of that day.
                    if ("yyyy-MM-dd".equals(pattern)) return date.getTime() + 86399999L;
                    return date.getTime();
                }
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }

    public static String normalizeBackendBaseUrl(String raw) {
        if (raw == null || raw.trim().length() == 0) return DEFAULT_BACKEND_BASE_URL;
        String out = raw.trim();
        while (out.endsWith("/") && out.length() > 1) out = out.substring(0, out.length() - 1);
        if (LEGACY_ZEABUR_BACKEND_BASE_URL.equalsIgnoreCase(out)) return DEFAULT_BACKEND_BASE_URL;
        if (isLocalOrInsecureBackend(out)) return DEFAULT_BACKEND_BASE_URL;
        return out;
    }

    private static boolean isLocalOrInsecureBackend(String url) {
        String lower = url.toLowerCase(Locale.US);
        return LEGACY_EMULATOR_BACKEND_BASE_URL.equals(url)
                || lower.startsWith("http://")
                || lower.contains("://127.")
                || lower.contains("://localhost")
                || lower.contains("://0.0.0.0")
                || lower.contains("://10.")
                || lower.contains("://192.168.")
                || lower.matches(".*://172\\.(1[6-9]|2[0-9]|3[0-1])\\..*");
    }

    public synchronized void updateSeat(Context ctx, String userId, int seatIndex, String nickname) {
        if (userId == null || userId.length() == 0 || seatIndex <= 0) return;
        removeSeatIndexConflicts(seatIndex, userId);
        Seat s = seats.get(userId);
        if (s == null) {
            s = new Seat();
            s.userId = userId;
            seats.put(userId, s);
        }
        s.seatIndex = seatIndex;
        if (nickname != null && nickname.length() > 0) s.nickname = nickname;
        applyCachedStat(s);
        save(ctx);
    }

    public synchronized void replaceSeats(Context ctx, List<Seat> nextSeats) {
        if (nextSeats == null) return;
        LinkedHashMap<String, Seat> next = new LinkedHashMap<>();
        for (Seat incoming : nextSeats) {
            if (incoming == null || incoming.userId.length() == 0 || incoming.seatIndex <= 0) continue;
            Seat seat = seats.get(incoming.userId);
            if (seat == null) {
                seat = new Seat();
                seat.userId = incoming.userId;
                applyCachedStat(seat);
            }
            seat.seatIndex = incoming.seatIndex;
            if (incoming.nickname.length() > 0) seat.nickname = incoming.nickname;
            next.put(seat.userId, seat);
        }
        // Keep the current roster if every incoming seat was invalid.
        if (!nextSeats.isEmpty() && next.isEmpty()) return;
        seats.clear();
        seats.putAll(next);
        seatRosterComplete = true;
        playerCount = Math.max(1, Math.min(9, next.size()));
        save(ctx);
    }

    public synchronized void mergeSeats(Context ctx, List<Seat> incomingSeats) {
        if (incomingSeats == null || incomingSeats.isEmpty()) return;
        for (Seat incoming : incomingSeats) {
            if (incoming == null || incoming.userId.length() == 0 || incoming.seatIndex <= 0) continue;
            removeSeatIndexConflicts(incoming.seatIndex, incoming.userId);
            Seat seat = seats.get(incoming.userId);
            if (seat == null) {
                seat = new Seat();
                seat.userId = incoming.userId;
                seats.put(seat.userId, seat);
                applyCachedStat(seat);
            }
            seat.seatIndex = incoming.seatIndex;
            if (incoming.nickname.length() > 0) seat.nickname = incoming.nickname;
        }
        save(ctx);
    }

    public synchronized void updateSeatStats(Context ctx, String userId, String nickname, String statSummary, String statRaw) {
        if (userId == null || userId.length() == 0) return;
        Seat s = seats.get(userId);
        if (s == null) {
            rememberStat(userId, nickname, statSummary, statRaw, System.currentTimeMillis());
            save(ctx);
            return;
        }
        if (nickname != null && nickname.length() > 0) s.nickname = nickname;
        if (statSummary != null && statSummary.length() > 0) s.statSummary = statSummary;
        if (statRaw != null && statRaw.length() > 0) s.statRaw = statRaw;
        s.statUpdatedAt = System.currentTimeMillis();
        s.statFromCache = false;
        rememberStat(userId, s.nickname, s.statSummary, s.statRaw, s.statUpdatedAt);
        save(ctx);
    }

    public synchronized void updateLiveAction(Context ctx, String userId, int seatIndex, String nickname, String action, int amount) {
        if (userId == null || userId.length() == 0 || seatIndex <= 0) return;
        removeSeatIndexConflicts(seatIndex, userId);
        Seat s = seats.get(userId);
        if (s == null) {
            s = new Seat();
            s.userId = userId;
            seats.put(userId, s);
            applyCachedStat(s);
        }
        s.seatIndex = seatIndex;
        if (nickname != null && nickname.length() > 0) s.nickname = nickname;
        String advice = liveAdvice(action, amount);
        if (advice.length() > 0) {
            s.liveAdvice = advice;
            s.liveAction = action == null ? "" : action;
            s.liveAmount = amount;
            s.liveUpdatedAt = System.currentTimeMillis();
        }
        save(ctx);
    }

    // Drops any other user currently occupying the given seat index.
    private void removeSeatIndexConflicts(int seatIndex, String userId) {
        Iterator<Map.Entry<String, Seat>> it = seats.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Seat> entry = it.next();
            Seat candidate = entry.getValue();
            if (candidate == null) continue;
            if (candidate.seatIndex == seatIndex && !entry.getKey().equals(userId)) {
                it.remove();
            }
        }
    }

    public synchronized Seat findSeatByUserId(String userId) {
        if (userId == null) return null;
        Seat s = seats.get(userId);
        return s == null ? null : s.copy();
    }

    public synchronized void clearRoom(Context ctx) {
        currentRoomId = "";
        seats.clear();
        seatRosterComplete = false;
        lastHeartbeatMillis = 0L;
        save(ctx);
    }

    public synchronized String summary() {
        StringBuilder sb = new StringBuilder();
        sb.append("本地采集: 内置桥直连\n");
        sb.append("当前房间: ").append(currentRoomId.length() == 0 ? "-" : currentRoomId).append("\n");
        sb.append("玩家数: ").append(playerCount).append("\n");
        sb.append("设备ID: ").append(account.devId.length() == 0 ? "-" : account.devId).append("\n");
        sb.append("userId: ").append(account.userId.length() == 0 ? "-" : account.userId).append("\n");
        sb.append("本地接口Token: ").append(localHttpToken.length() == 0 ? "-" : localHttpToken).append("\n");
        sb.append("登录账号: ").append(loginAccount.length() == 0 ? "-" : loginAccount).append("\n");
        sb.append("昵称: ").append(memberNickname.length() == 0 ? "-" : memberNickname).append("\n");
        sb.append("loginToken: ").append(loginToken.length() == 0 ? "-" : mask(loginToken)).append("\n");
        sb.append("会员状态: ").append(vipActive ? "有效" : "未开通/已过期").append("\n");
        sb.append("剩余天数: ").append(remainingDays).append(" 天\n");
        sb.append("AI 剩余次数: ").append(aiRemainingCredits).append(" 次\n");
        sb.append("会员到期: ").append(vipUntil.length() == 0 ? "-" : vipUntil).append("\n");
        sb.append("后端地址: ").append(backendBaseUrl.length() == 0 ? "-" : backendBaseUrl).append("\n");
        sb.append("座位: ").append(seats.size()).append("\n");
        for (Map.Entry<String, Seat> entry : seats.entrySet()) {
            Seat s = entry.getValue();
            sb.append("  #").append(s.seatIndex).append(" ");
            sb.append(s.nickname.length() == 0 ? s.userId : s.nickname + " / " + s.userId);
            if (s.liveAdvice.length() > 0) sb.append(" ").append(s.liveAdvice);
            sb.append("\n");
        }
        return sb.toString();
    }

    private void applyCachedStat(Seat s) {
        if (s == null || s.userId.length() == 0 || s.statRaw.length() > 0) return;
        CachedStat stat = statCache.get(s.userId);
        if (stat == null) return;
        if (!isStatFresh(stat.updatedAt)) {
            if (s.nickname.length() == 0 && stat.nickname.length() > 0) s.nickname = stat.nickname;
            statCache.remove(s.userId);
            return;
        }
        if (s.nickname.length() == 0 && stat.nickname.length() > 0) s.nickname = stat.nickname;
        s.statSummary = stat.statSummary;
        s.statRaw = stat.statRaw;
        s.statUpdatedAt = stat.updatedAt;
        s.statFromCache = true;
    }

    private void refreshLoadedSeatStats() {
        for (Seat s : seats.values()) {
            if (s == null || s.statRaw.length() <= 0) continue;
            if (!isStatFresh(s.statUpdatedAt)) s.statFromCache = true;
        }
    }

    private void rememberStat(String userId, String nickname, String statSummary, String statRaw, long updatedAt) {
        if (userId == null || userId.length() == 0 || statRaw == null || statRaw.length() == 0) return;
        CachedStat stat = new CachedStat();
        stat.userId = userId;
        stat.nickname = nickname == null ? "" : nickname;
        stat.statSummary = statSummary == null ? "" : statSummary;
        stat.statRaw = statRaw;
        stat.updatedAt = updatedAt;
        // Re-insert so the entry moves to the end; the oldest entries are evicted first.
        statCache.remove(userId);
        statCache.put(userId, stat);
        while (statCache.size() > MAX_STAT_CACHE) {
            String first = statCache.keySet().iterator().next();
            statCache.remove(first);
        }
    }

    private static String liveAdvice(String action, int amount) {
        if (action == null || action.length() == 0) return "";
        if ("ALL_IN".equals(action) || "allin".equalsIgnoreCase(action)) {
            return "本手: ALLIN";
        }
        if ("加注".equals(action) || "raise".equalsIgnoreCase(action)) {
            return amount >= 1000 ? "本手: 大额加注" : "本手: 刚加注";
        }
        if ("下注".equals(action) || "bet".equalsIgnoreCase(action)) {
            return amount >= 1000 ? "本手: 大额下注" : "本手: 刚下注";
        }
        if ("跟注".equals(action) || "call".equalsIgnoreCase(action)) {
            return amount >= 1000 ? "本手: 大额跟注" : "本手: 刚跟注";
        }
        if ("弃牌".equals(action) || "fold".equalsIgnoreCase(action)) {
            return "本手: 已弃牌";
        }
        if ("让牌".equals(action) || "check".equalsIgnoreCase(action)) {
            return "本手: 刚让牌";
        }
        if ("开牌".equals(action) || "show".equalsIgnoreCase(action)) {
            return "本手: 摊牌";
        }
        if ("小盲".equals(action) || "大盲".equals(action) || "前注".equals(action)) {
            return "";
        }
        return "本手: " + action;
    }

    private static String mask(String s) {
        if (s.length() <= 10) return "***";
        return s.substring(0, 5) + "..." + s.substring(s.length() - 5);
    }

    private static final class CryptoSeed {
        private static String nextToken() {
            String a = UUID.randomUUID().toString().replace("-", "");
            String b = UUID.randomUUID().toString().replace("-", "");
            return a + b;
        }
    }
}
