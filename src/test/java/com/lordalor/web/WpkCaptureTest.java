package com.lordalor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lordalor.test.Harness;
import com.wp.hook.state.HudState;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The WebView engine: the test plays the WPK page by calling the bridge the app exposes. */
@RunWith(RobolectricTestRunner.class)
public class WpkCaptureTest {
    private WebView webView;
    private Object bridge;
    private String nonce;

    private void openPage(WebGameActivity activity) throws Exception {
        Harness.await("web view", () -> Harness.find(activity, WebView.class, null) != null);
        webView = Harness.find(activity, WebView.class, null);
        ShadowWebView page = shadowOf(webView);
        String url = page.getLastLoadedUrl();
        page.getWebViewClient().onPageStarted(webView, url, null);
        page.getWebViewClient().onPageFinished(webView, url);
        Matcher matcher = Pattern.compile("__wehudwebNonce='([0-9a-f]+)'").matcher(page.getLastEvaluatedJavascript());
        assertTrue(matcher.find());
        nonce = matcher.group(1);
        bridge = page.getJavascriptInterface("LordaLorNative");
    }

    private void post(String withNonce, String channel, JSONObject payload) throws Exception {
        Method method = bridge.getClass().getMethod("post", String.class, String.class, String.class);
        method.setAccessible(true);
        method.invoke(bridge, withNonce, channel, payload.toString());
        Harness.advance(200);
    }

    private static JSONObject roster(String room, String... idsAndNames) throws Exception {
        JSONArray players = new JSONArray();
        for (int i = 0; i < idsAndNames.length; i += 2) {
            players.put(new JSONObject().put("userId", idsAndNames[i]).put("nickname", idsAndNames[i + 1])
                    .put("seatNum", i / 2 + 1));
        }
        return new JSONObject().put("rosterComplete", true).put("eventName", "C_updateRoomNotify")
                .put("roomId", room).put("players", players).put("playerCount", players.length());
    }

    private static JSONObject wpkMessage(String type, JSONObject body) throws Exception {
        return new JSONObject().put("msgType", type).put("msgBody", body);
    }

    @Test public void tableEventsBecomeSeatsUploadsAndStats() throws Exception {
        WebGameActivity activity = Harness.startGame(true, "wpk", true).get();
        openPage(activity);
        post(nonce, "wpkRoster", roster("r100", "1001", "Alice", "1002", "Bob"));
        Harness.await("seats", () -> HudState.get().seats.size() == 2);
        assertEquals("r100", HudState.get().currentRoomId);
        Harness.await("status line", () -> Harness.texts(activity).contains("牌局数据已回传，HUD正在刷新"));

        post(nonce, "wpkMessage", wpkMessage("S_userAction",
                new JSONObject().put("userId", "1001").put("action", "raise").put("amount", 200)));
        Harness.await("live action", () -> "本手: 刚加注".equals(HudState.get().findSeatByUserId("1001").liveAdvice));
        post(nonce, "wpkMessage", wpkMessage("S_gameOver", new JSONObject()));
        Harness.await("finished hand at the backend", () -> Harness.backend().uploads().stream().anyMatch(
                upload -> upload.optJSONObject("decodedData") != null
                        && upload.optJSONObject("decodedData").optBoolean("finalized")
                        && "r100".equals(upload.optJSONObject("decodedData").optString("roomId"))));
        Harness.await("stats from the backend", () -> HudState.get().findSeatByUserId("1002").statSummary.contains("H:"));
    }

    @Test public void wrongNonceAndUnknownChannelChangeNothing() throws Exception {
        WebGameActivity activity = Harness.startGame(true, "wpk", true).get();
        openPage(activity);
        post("not-the-nonce", "wpkRoster", roster("r200", "3001", "Cat"));
        post(nonce, "mysteryChannel", new JSONObject().put("hello", "world"));
        Thread.sleep(300);
        Harness.advance(200);
        assertTrue(HudState.get().seats.isEmpty());
        assertEquals("", HudState.get().currentRoomId);
    }

    @Test public void remoteSwitchTurnsTheBridgeOff() throws Exception {
        WebGameActivity activity = Harness.startGame(true, "wpk", true).get();
        openPage(activity);
        Harness.backend().setBridgeEnabled(false);
        Harness.advance(60_000);
        assertFalse(Harness.texts(activity).contains("游戏环境未能在页面启动时生效，请重新进入"));
        Harness.await("bridge paused", () -> "WPK 实时事件桥已由安全开关暂停".equals(ShadowToast.getTextOfLatestToast()));
        post(nonce, "wpkRoster", roster("r300", "4001", "Dan"));
        Thread.sleep(300);
        Harness.advance(200);
        assertTrue(HudState.get().seats.isEmpty());
        WebView reloaded = Harness.find(activity, WebView.class, null);
        assertTrue(reloaded != webView);
        assertNull(shadowOf(reloaded).getJavascriptInterface("LordaLorNative"));
    }
}
