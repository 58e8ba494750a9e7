package com.wp.hook.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.wp.BaseApp;
import com.wp.hook.state.HudState;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class BackendApi {
    public static final String DEFAULT_BASE = "https://api.service-backend.example";
    public static final String WEPOKER_DOMAIN = "game-server.example:11111";
    private static final String WEPOKER_UA = "Mozilla/5.0 (iPhone; CPU iPhone OS 13_2_3 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0.3 Mobile/15E148 Safari/604.1";
    private static final String WEPOKER_VERSION = "5.8.13";

    private BackendApi() {}

    // Account
    public static String captchaImage(String uuid) throws Exception {
        return HttpUtils.get(base() + "/prod-api/captcha/image?uuid=" + uuid, null);
    }

    public static String passwordLogin(String phone, String password, String code, String uuid) throws Exception {
        JSONObject body = memberPojo(phone, password, code, uuid);
        return HttpUtils.postJson(base() + "/prod-api/login", body.toString(), null);
    }

    public static String passwordLogin(String phone, String password, String code, String uuid,
                                       String deviceId, String deviceName) throws Exception {
        JSONObject body = memberPojo(phone, password, code, uuid);
        body.put("deviceId", deviceId == null ? "" : deviceId);
        body.put("deviceName", deviceName == null ? "" : deviceName);
        body.put("platform", "android");
        return HttpUtils.postJson(base() + "/prod-api/login", body.toString(), null);
    }

    public static String logout(String token) throws Exception {
        return HttpUtils.postJson(base() + "/prod-api/logout", "{}", auth(token));
    }

    public static String smsLogin(String phone, String code, String uuid) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("phone", phone);
        form.put("code", code);
        form.put("uuid", uuid);
        Map<String, String> headers = clientVersionHeaders();
        headers.put("x-app", "wepoker");
        return HttpUtils.postForm(base() + "/prod-api/sms/login", form, headers);
    }

    public static String register(String phone, String password,
                                  String nickname, String agentCode, String inviteCode,
                                  String code, String uuid) throws Exception {
        JSONObject body = memberPojo(phone, password, code, uuid);
        body.put("nickname", nickname);
        body.put("agentCode", firstNonEmpty(agentCode, AgentConfig.defaultAgentCode()));
        body.put("inviteCode", firstNonEmpty(inviteCode, AgentConfig.defaultAgentCode()));
        return HttpUtils.postJson(base() + "/prod-api/register", body.toString(), null);
    }

    public static String registerWithNickname(String phone, String password, String nickname) throws Exception {
        JSONObject body = memberPojo(phone, password, "", "");
        body.put("nickname", nickname);
        body.put("agentCode", AgentConfig.defaultAgentCode());
        body.put("inviteCode", AgentConfig.defaultAgentCode());
        return HttpUtils.postJson(base() + "/prod-api/register", body.toString(), null);
    }

    public static String resetPassword(String phone, String password, String code, String captcha, String uuid) throws Exception {
        JSONObject body = memberPojo(phone, password, captcha, uuid);
        body.put("emailCode", code);
        String response = HttpUtils.postJson(base() + "/prod-api/resetPwd", body.toString(), null);
        requireApiSuccess(response);
        return response;
    }

    public static String emailCode(String phone, String type) throws Exception {
        JSONObject body = new JSONObject();
        body.put("phone", phone);
        body.put("type", type);
        return HttpUtils.postJson(base() + "/prod-api/email", body.toString(), null);
    }

    // Courses
    public static String courses() throws Exception {
        return HttpUtils.get(base() + "/prod-api/api/courses", null);
    }

    public static String chapters(String token, long courseId) throws Exception {
        return HttpUtils.get(base() + "/prod-api/api/courses/" + courseId + "/chapters", auth(token));
    }

    public static String chapterDetail(String token, long chapterId) throws Exception {
        return HttpUtils.get(base() + "/prod-api/api/chapters/" + chapterId, auth(token));
    }

    public static String exercise(String token) throws Exception {
        return HttpUtils.get(base() + "/prod-api/api/hud/videos/exercise", auth(token));
    }

    public static String explain(String token) throws Exception {
        return HttpUtils.get(base() + "/prod-api/api/hud/videos/explain", auth(token));
    }

    public static String vipLevels() throws Exception {
        return HttpUtils.get(base() + "/prod-api/wepoker/vip/levels", null);
    }

    public static String customerQRCode() throws Exception {
        String agentCode = URLEncoder.encode(firstNonEmpty(AgentConfig.defaultAgentCode(), "nochannel"), "UTF-8");
        return HttpUtils.get(base() + "/prod-api/customer/qrcode?referralCode=" + agentCode,
                auth(HudState.get().loginToken));
    }

    public static String taobaoStoreText() throws Exception {
        String agentCode = URLEncoder.encode(firstNonEmpty(AgentConfig.defaultAgentCode(), "nochannel"), "UTF-8");
        return HttpUtils.get(base() + "/prod-api/taobao/store-text?referralCode=" + agentCode,
                auth(HudState.get().loginToken));
    }

    public static String wpkWebLines() throws Exception {
        return HttpUtils.get(base() + "/prod-api/wpk/web-lines", auth(HudState.get().loginToken));
    }

    public static String wpkWebSafety() throws Exception {
        return HttpUtils.get(base() + "/prod-api/wpk/web-safety", auth(HudState.get().loginToken));
    }

    public static String gameWebLines(String gamePlatform) throws Exception {
        String encoded = URLEncoder.encode(gamePlatform == null ? "" : gamePlatform, "UTF-8");
        return HttpUtils.get(base() + "/prod-api/games/web-lines?gamePlatform=" + encoded,
                auth(HudState.get().loginToken));
    }

    public static String gameWebSafety(String gamePlatform) throws Exception {
        String encoded = URLEncoder.encode(gamePlatform == null ? "" : gamePlatform, "UTF-8");
        return HttpUtils.get(base() + "/prod-api/games/web-safety?gamePlatform=" + encoded,
                auth(HudState.get().loginToken));
    }

    public static String captureV3Probe(JSONObject body) throws Exception {
        String response = HttpUtils.postJson(base() + "/prod-api/poker/capture/v3/probe",
                body.toString(), auth(HudState.get().loginToken));
        requireApiSuccess(response);
        return response;
    }

    public static String captureV3Data(JSONObject body) throws Exception {
        Map<String, String> headers = auth(HudState.get().loginToken);
        String envelope = UploadEnvelopeCrypto.encryptForBackend(base(), body.toString(), headers);
        String response = HttpUtils.postJson(base() + "/prod-api/poker/games/v3/data", envelope, headers);
        requireApiSuccess(response);
        return response;
    }

    public static String captureV3Stats(String gamePlatform, String playerIds) throws Exception {
        String platform = URLEncoder.encode(gamePlatform == null ? "" : gamePlatform, "UTF-8");
        String ids = URLEncoder.encode(playerIds == null ? "" : playerIds, "UTF-8");
        String response = HttpUtils.get(base() + "/prod-api/poker/games/v3/stats/batch?gamePlatform="
                        + platform + "&playerIds=" + ids,
                auth(HudState.get().loginToken));
        requireApiSuccess(response);
        return response;
    }

    // Payment
    public static String payVip(String token, long vipId, String payChannel) throws Exception {
        JSONObject body = new JSONObject();
        body.put("vipId", vipId);
        body.put("payChannel", payChannel);
        return HttpUtils.postJson(base() + "/prod-api/api/pay/vip", body.toString(), auth(token));
    }

    public static String redeemVipCard(String token, String key) throws Exception {
        JSONObject body = new JSONObject();
        body.put("code", key);
        String response = HttpUtils.postJson(base() + "/prod-api/api/vip/cards/redeem",
                body.toString(), auth(token));
        requireApiSuccess(response);
        return response;
    }

    public static String order(String token, String tradeNo) throws Exception {
        return HttpUtils.get(base() + "/prod-api/api/vip/orders/" + tradeNo, auth(token));
    }

    // Game stats
    public static String statsInfo(HudState state) throws Exception {
        String xTimestamp = String.valueOf(System.currentTimeMillis() / 1000 * 1000);
        Map<String, String> headers = auth(state.loginToken);
        headers.put("x-timestamp", xTimestamp);
        headers.put("x-app", "wepoker");
        headers.put("x-signature", CryptoUtils.wpkSignature(CryptoUtils.md5(state.loginAccount), xTimestamp));
        return HttpUtils.get(base() + "/prod-api/statsInfo", headers);
    }

    public static String wePokerCurrentRoom(HudState state) throws Exception {
        throw new UnsupportedOperationException("Direct WPK room API access is disabled");
    }

    public static String wePokerRoomInfo(HudState state, String room) throws Exception {
        throw new UnsupportedOperationException("Direct WPK room API access is disabled");
    }

    public static String wePokerAccountInfo(HudState state) throws Exception {
        String xTimestamp = String.valueOf(System.currentTimeMillis() / 1000 * 1000);
        Map<String, String> headers = rawAuthHeaders(state, xTimestamp);
        return HttpUtils.get(base() + "/prod-api/wepoker/games/accountInfo", headers);
    }

    public static String accountInfo(String token) throws Exception {
        return HttpUtils.get(base() + "/prod-api/wepoker/games/accountInfo", auth(token));
    }

    public static String wePokerUserStats(HudState state, String userId) throws Exception {
        String xTimestamp = String.valueOf(System.currentTimeMillis() / 1000 * 1000);
        Map<String, String> headers = rawAuthHeaders(state, xTimestamp);
        return HttpUtils.get(base() + "/prod-api/wepoker/games/stats?seatUserId=" + userId, headers);
    }

    public static String aiQuota(HudState state) throws Exception {
        return HttpUtils.get(base() + "/prod-api/ai/quota", auth(state.loginToken));
    }

    public static String latestAiPlayerSummary(HudState state, String wpkPlayerId, String gamePlatform) throws Exception {
        String encodedPlayerId = URLEncoder.encode(wpkPlayerId == null ? "" : wpkPlayerId, "UTF-8");
        String encodedPlatform = URLEncoder.encode(gamePlatform == null || gamePlatform.length() == 0 ? "wpk" : gamePlatform, "UTF-8");
        String response = HttpUtils.get(base() + "/prod-api/ai/player-summary/latest?playerId=" + encodedPlayerId + "&gamePlatform=" + encodedPlatform,
                auth(state.loginToken));
        requireApiSuccess(response);
        return response;
    }

    public static String aiPlayerSummary(HudState state, String wpkPlayerId, String requestId) throws Exception {
        return aiPlayerSummary(state, wpkPlayerId, requestId, "wpk");
    }

    public static String aiPlayerSummary(HudState state, String wpkPlayerId, String requestId, String gamePlatform) throws Exception {
        JSONObject body = new JSONObject();
        body.put("playerId", wpkPlayerId);
        body.put("requestId", requestId);
        body.put("gamePlatform", gamePlatform == null || gamePlatform.length() == 0 ? "wpk" : gamePlatform);
        String response = HttpUtils.postJson(base() + "/prod-api/ai/player-summary", body.toString(),
                auth(state.loginToken), 45000);
        requireApiSuccess(response);
        return response;
    }

    public static String decisionAdvice(HudState state, String targetPlayerId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("targetPlayerId", targetPlayerId);
        body.put("roomId", state.currentRoomId);
        String xTimestamp = String.valueOf(System.currentTimeMillis() / 1000 * 1000);
        Map<String, String> headers = rawAuthHeaders(state, xTimestamp);
        return HttpUtils.postJson(base() + "/prod-api/wepoker/decision-advice", body.toString(), headers);
    }

    public static String wePokerTableScore(HudState state, String seatUserIds, String groupId) throws Exception {
        String xTimestamp = String.valueOf(System.currentTimeMillis() / 1000 * 1000);
        Map<String, String> headers = rawAuthHeaders(state, xTimestamp);
        String query = seatUserIds != null && seatUserIds.length() > 0
                ? "seatUserIds=" + seatUserIds
                : "roomId=" + (groupId == null ? "" : groupId);
        return HttpUtils.get(base() + "/prod-api/wepoker/table/score?" + query, headers);
    }

    public static String wePokerHeroLeaks(HudState state, String seatUserId) throws Exception {
        String xTimestamp = String.valueOf(System.currentTimeMillis() / 1000 * 1000);
        Map<String, String> headers = rawAuthHeaders(state, xTimestamp);
        return HttpUtils.get(base() + "/prod-api/wepoker/hero/leaks?seatUserId=" + seatUserId, headers);
    }

    // Profile
    public static String updatePassword(String token, String oldPass, String newPass) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("oldPassword", oldPass);
        form.put("newPassword", newPass);
        String response = HttpUtils.putForm(base() + "/prod-api/system/user/profile/updatePwd", form, auth(token));
        requireApiSuccess(response);
        return response;
    }

    public static String announcement(long lastReadTime) throws Exception {
        return HttpUtils.get(base() + "/prod-api/api/messages/announcement?timestamp=" + lastReadTime, null);
    }

    public static String notice(long timestamp) throws Exception {
        return HttpUtils.get(base() + "/prod-api/api/messages/notice?timestamp=" + timestamp, null);
    }

    public static String noticeDetail(long noticeId) throws Exception {
        return HttpUtils.get(base() + "/prod-api/api/messages/notice/" + noticeId, null);
    }

    public static String version() throws Exception {
        return HttpUtils.get(base() + "/version.json", null);
    }

    public static String appVersion(String packageName, int versionCode, String token) throws Exception {
        String encodedPackageName = URLEncoder.encode(packageName == null ? "" : packageName, "UTF-8");
        return HttpUtils.get(base() + "/prod-api/app/version?packageName=" + encodedPackageName + "&versionCode=" + versionCode,
                auth(token));
    }

    public static String extractToken(String response) {
        try {
            JSONObject o = new JSONObject(response);
            String top = o.optString("access_token", "");
            if (top.length() > 0) return top;
            JSONObject data = o.optJSONObject("data");
            if (data != null) {
                String token = data.optString("access_token", data.optString("token", ""));
                if (token.length() > 0) return token;
            }
            return o.optString("token", "");
        } catch (Exception e) {
            return "";
        }
    }

    private static void requireApiSuccess(String response) throws Exception {
        JSONObject object = new JSONObject(response);
        int code = object.optInt("code", 200);
        if (code != 0 && code != 200) {
            throw new Exception(object.optString("msg", "请求失败"));
        }
    }

    public static String base() {
        String base = HudState.get().backendBaseUrl;
        if (base == null || base.trim().length() == 0) base = DEFAULT_BASE;
        base = base.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    private static JSONObject memberPojo(String phone, String password, String captcha, String uuid) throws Exception {
        JSONObject body = new JSONObject();
        Map<String, String> versionHeaders = clientVersionHeaders();
        body.put("platform", versionHeaders.get("X-LordaLor-Platform"));
        body.put("appVersion", versionHeaders.get("X-LordaLor-App-Version"));
        body.put("appBuild", versionHeaders.get("X-LordaLor-App-Build"));
        body.put("osVersion", versionHeaders.get("X-LordaLor-OS-Version"));
        body.put("phone", phone);
        body.put("password", password);
        body.put("code", captcha);
        body.put("uuid", uuid);
        return body;
    }

    private static String firstNonEmpty(String value, String fallback) {
        if (value != null && value.trim().length() > 0) return value.trim();
        return fallback == null ? "" : fallback.trim();
    }

    private static LinkedHashMap<String, String> wePokerAccountFields(HudState state) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("userId", state.account.userId);
        appendWePokerCommonFields(fields, state);
        return fields;
    }

    private static void appendWePokerCommonFields(LinkedHashMap<String, String> fields, HudState state) {
        fields.put("sessionToken", "");
        fields.put("version", WEPOKER_VERSION);
        fields.put("lang", state.account.lang.length() == 0 ? "zh_CN" : state.account.lang);
        fields.put("deviceType", state.account.deviceType.length() == 0 ? "android" : state.account.deviceType);
        fields.put("deviceId", effectiveDeviceId(state));
        fields.put("idfa", normalizeIdfa(state.account.idfa));
        fields.put("platform", state.account.platform.length() == 0 ? "android" : state.account.platform);
        fields.put("channel", state.account.channel.length() == 0 ? "0" : state.account.channel);
    }

    private static HashMap<String, String> wePokerHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("User-Agent", WEPOKER_UA);
        return headers;
    }

    private static HashMap<String, String> rawAuthHeaders(HudState state, String xTimestamp) {
        HashMap<String, String> headers = new HashMap<>();
        if (state.account.userToken.length() > 0)
            headers.put("Authorization", state.account.userToken);
        headers.put("x-timestamp", xTimestamp);
        headers.put("x-app", "wepoker");
        headers.put("x-signature", CryptoUtils.wpkSignature(effectiveDeviceId(state), xTimestamp));
        return headers;
    }

    private static String effectiveDeviceId(HudState state) {
        if (state.loginAccount != null && state.loginAccount.length() > 0)
            return CryptoUtils.md5(state.loginAccount);
        return state.account.devId == null ? "" : state.account.devId;
    }

    private static String normalizeIdfa(String idfa) {
        if (idfa == null || idfa.length() == 0) return "0";
        try {
            JSONObject object = new JSONObject(idfa);
            return object.optString("result", idfa);
        } catch (Exception ignored) {
            return idfa;
        }
    }

    private static HashMap<String, String> clientVersionHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-LordaLor-Platform", "android");
        headers.put("X-LordaLor-OS-Version", Build.VERSION.RELEASE);
        Context context = BaseApp.getContext();
        if (context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                headers.put("X-LordaLor-App-Version", packageInfo.versionName == null ? "" : packageInfo.versionName);
                headers.put("X-LordaLor-App-Build", String.valueOf(packageInfo.versionCode));
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return headers;
    }

    private static HashMap<String, String> auth(String token) {
        HashMap<String, String> h = clientVersionHeaders();
        if (token != null && token.length() > 0) {
            h.put("Authorization", token.startsWith("Bearer ") ? token : "Bearer " + token);
        }
        return h;
    }
}
