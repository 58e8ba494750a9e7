package com.wp.hook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.lordalor.test.Harness;
import com.wp.hook.state.HudState;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BackendApi's public calls against the backend stand-in, one test a purpose. */
@RunWith(RobolectricTestRunner.class)
public class BackendApiTest {
    private static JSONObject json(String text) throws Exception { return new JSONObject(text); }

    private static void refused(String expected, Callable<String> call) throws Exception {
        try {
            String response = call.call();
            assertEquals(response, expected, json(response).optString("msg"));
            assertTrue(json(response).getInt("code") != 200);
        } catch (IOException | RuntimeException error) {
            throw error;
        } catch (Exception error) {
            assertEquals(expected, error.getMessage());
        }
    }

    @Test public void account() throws Exception {
        Harness.freshApp();
        String phone = "13912345678";
        String image = json(BackendApi.captchaImage("u1")).getString("img");
        assertEquals((byte) 0x89, Base64.getDecoder().decode(image)[0]);
        refused("验证码错误", () -> BackendApi.register(phone, "pw123456", "nick", "", "", "0000", "u1"));
        BackendApi.captchaImage("u2");
        BackendApi.register(phone, "pw123456", "nick", "", "", Harness.backend().captchaCode("u2"), "u2");
        refused("手机号或密码错误", () -> BackendApi.passwordLogin(phone, "wrong", "", ""));
        String token = BackendApi.extractToken(BackendApi.passwordLogin(phone, "pw123456", "", ""));

        BackendApi.emailCode(phone, "login");
        refused("验证码错误", () -> BackendApi.smsLogin(phone, "000000", ""));
        BackendApi.emailCode(phone, "login");
        assertFalse(BackendApi.extractToken(BackendApi.smsLogin(phone, Harness.backend().sentCode(phone, "login"), "")).isEmpty());

        refused("原密码错误", () -> BackendApi.updatePassword(token, "wrong", "pw654321"));
        BackendApi.updatePassword(token, "pw123456", "pw654321");
        BackendApi.captchaImage("u3");
        BackendApi.emailCode(phone, "reset");
        BackendApi.resetPassword(phone, "pw777777", Harness.backend().sentCode(phone, "reset"),
                Harness.backend().captchaCode("u3"), "u3");
        assertFalse(BackendApi.extractToken(BackendApi.passwordLogin(phone, "pw777777", "", "")).isEmpty());

        BackendApi.logout(token);
        try {
            BackendApi.accountInfo(token);
            fail("a logged-out token must be refused");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("HTTP 401"));
        }
    }

    @Test public void content() throws Exception {
        Context context = Harness.freshApp();
        Harness.login(context, Harness.newAccount(false));
        try (InputStream qr = AgentConfig.openDefaultCustomerQr(context)) {
            assertEquals(0x89, qr.read());
        }
        String token = HudState.get().loginToken;
        assertEquals(2, json(BackendApi.courses()).getJSONArray("data").length());
        assertEquals(2, json(BackendApi.chapters(token, 1)).getJSONArray("data").length());
        assertEquals("VPIP 与 PFR", json(BackendApi.chapterDetail(token, 21)).getJSONObject("data").getString("title"));
        assertEquals(1, json(BackendApi.exercise(token)).getJSONArray("data").length());
        assertEquals(1, json(BackendApi.explain(token)).getJSONArray("data").length());
        assertEquals(2, json(BackendApi.vipLevels()).getJSONArray("data").length());
        assertEquals(2, json(BackendApi.notice(0)).getJSONArray("data").length());
        assertEquals(1, json(BackendApi.notice(1_700_000_000_000L)).getJSONArray("data").length());
        assertEquals(0, json(BackendApi.announcement(1_700_000_000_000L)).getJSONArray("data").length());
        assertEquals("维护通知", json(BackendApi.noticeDetail(2)).getJSONObject("data").getString("title"));
        assertEquals("1.0", json(BackendApi.version()).getString("version"));
        assertTrue(json(BackendApi.appVersion("com.game.ai", 1, token)).getJSONObject("data").getBoolean("updateAvailable"));
        assertEquals("lordalor_service", json(BackendApi.customerQRCode()).getJSONObject("data").getString("wechatId"));
        assertTrue(json(BackendApi.taobaoStoreText()).getString("data").contains("LordaLor"));
    }

    @Test public void paymentAnswersUnpaid() throws Exception {
        Harness.login(Harness.freshApp(), Harness.newAccount(false));
        String token = HudState.get().loginToken;
        JSONObject order = json(BackendApi.payVip(token, 1, "alipay")).getJSONObject("data");
        assertEquals("WAIT_PAY", order.getString("status"));
        assertFalse(json(BackendApi.order(token, order.getString("tradeNo"))).getJSONObject("data").getBoolean("paid"));
        refused("卡密无效或已被使用", () -> BackendApi.redeemVipCard(token, "CARD-1234"));
        assertFalse(json(BackendApi.accountInfo(token)).getJSONObject("data").getBoolean("vipActive"));
    }

    @Test public void statsAndAi() throws Exception {
        Context context = Harness.freshApp();
        String phone = Harness.newAccount(false);
        Harness.login(context, phone);
        HudState state = HudState.get();
        HashMap<String, String> device = new HashMap<>();
        device.put("x-app", "wepoker");
        state.account.userToken = json(HttpUtils.postJson(BackendApi.base() + "/prod-api/wepoker/client/register",
                new JSONObject().put("deviceId", CryptoUtils.md5(phone)).toString(), device)).getString("data");
        String room = "ai-" + phone;
        JSONArray players = new JSONArray().put(new JSONObject().put("userId", "5501").put("seatIndex", 1).put("nickname", "Lu"));
        for (int hand = 1; hand <= 2; hand++) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", state.account.userToken);
            headers.put("x-timestamp", "1000");
            headers.put("x-signature", CryptoUtils.wpkSignature(CryptoUtils.md5(phone), "1000"));
            JSONObject table = new JSONObject().put("roomId", room).put("handNumber", hand).put("finalized", true)
                    .put("players", players).put("actionHistory", new JSONArray().put(new JSONObject()
                            .put("userId", "5501").put("action", hand == 1 ? "raise" : "fold")));
            String body = UploadEnvelopeCrypto.encryptForBackend(BackendApi.base(),
                    new JSONObject().put("decodedData", table).toString(), headers);
            HttpUtils.postJson(BackendApi.base() + "/prod-api/wepoker/games/data", body, headers);
        }
        JSONObject stats = json(BackendApi.wePokerUserStats(state, "5501")).getJSONArray("data").getJSONObject(0);
        assertEquals(2, stats.getInt("hands"));
        assertEquals(50, stats.getInt("vpip"));
        assertEquals(50, stats.getInt("pfr"));
        assertEquals(50, json(BackendApi.wePokerTableScore(state, "", room)).getJSONObject("data").getInt("avgVpip"));
        assertEquals("入池过宽", json(BackendApi.wePokerHeroLeaks(state, "5501")).getJSONObject("data").getJSONArray("leaks").getString(0));
        assertEquals("对手偏松，多做价值下注", json(BackendApi.decisionAdvice(state, "5501")).getJSONObject("data").getString("advice"));
        assertTrue(json(BackendApi.statsInfo(state)).getJSONObject("data").getInt("hands") >= 2);

        assertEquals(0, json(BackendApi.aiQuota(state)).getJSONObject("data").getInt("remaining"));
        refused("AI 次数不足，请开通会员", () -> BackendApi.aiPlayerSummary(state, "5501", "r1"));
        Harness.backend().markPaid(phone, 30);
        String summary = json(BackendApi.aiPlayerSummary(state, "5501", "r2")).getJSONObject("data").getString("summary");
        assertTrue(summary, summary.startsWith("Lu 共 2 手，入池率 50%"));
        assertEquals(summary, json(BackendApi.latestAiPlayerSummary(state, "5501", "wpk")).getJSONObject("data").getString("summary"));
        assertEquals(19, json(BackendApi.aiQuota(state)).getJSONObject("data").getInt("remaining"));
    }
}
