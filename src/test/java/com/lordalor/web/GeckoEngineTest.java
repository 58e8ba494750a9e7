package com.lordalor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.lordalor.test.Harness;
import com.wp.hook.state.HudState;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The default engine: the test plays the page's extension through the GeckoView stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GeckoEngineTest {
    private static GeckoSession loadedSession(WebGameActivity activity, String host) throws Exception {
        Harness.await("gecko page " + host, () -> {
            GeckoView view = Harness.find(activity, GeckoView.class, null);
            return view != null && view.getSession() != null && !view.getSession().loadedUris().isEmpty()
                    && view.getSession().loadedUris().get(0).startsWith("https://" + host + "/#lordalor-environment-v1=");
        });
        return Harness.find(activity, GeckoView.class, null).getSession();
    }

    private static long rawEvents(WebGameActivity activity) throws Exception {
        Field field = WebGameActivity.class.getDeclaredField("rawEventCount");
        field.setAccessible(true);
        return field.getLong(activity);
    }

    private static JSONObject message(String nonce, long sequence, String channel, JSONObject payload) throws Exception {
        return new JSONObject().put("nonce", nonce).put("sequence", sequence).put("channel", channel)
                .put("payload", payload.toString());
    }

    @Test public void handshakeThenNonceAndSequenceGateEvents() throws Exception {
        WebGameActivity activity = Harness.startGame(true, "wpk", false).get();
        GeckoSession session = loadedSession(activity, "h5.wpk.com");
        session.getProgressDelegate().onPageStop(session, true);
        WebExtension.Port port = session.connect("lordalor", "https://h5.wpk.com/");
        port.send(new JSONObject().put("kind", "hello"));
        JSONObject config = (JSONObject) port.posted().get(port.posted().size() - 1);
        assertEquals("config", config.getString("kind"));
        assertTrue(config.getJSONObject("environment").getJSONArray("hosts").toString().contains("h5.wpk.com"));
        String nonce = config.getString("nonce");

        JSONObject roster = new JSONObject().put("rosterComplete", true).put("roomId", "g1").put("playerCount", 2)
                .put("players", new JSONArray()
                        .put(new JSONObject().put("userId", "2001").put("nickname", "Ann").put("seatNum", 1))
                        .put(new JSONObject().put("userId", "2002").put("nickname", "Ben").put("seatNum", 2)));
        port.send(message(nonce, 1, "wpkRoster", roster));
        Harness.advance(200);
        Harness.await("seats from the gecko bridge", () -> HudState.get().findSeatByUserId("2002") != null);
        assertEquals("g1", HudState.get().currentRoomId);

        long before = rawEvents(activity);
        port.send(message("wrong-nonce", 2, "wpkRoster", roster));
        port.send(message(nonce, 1, "wpkRoster", roster));
        Harness.advance(200);
        assertEquals(before, rawEvents(activity));
        port.send(message(nonce, 5, "wpkRoster", roster));
        Harness.advance(200);
        assertEquals(before + 1, rawEvents(activity));
    }

    @Test public void crashAndFailedPageMoveToTheNextLine() throws Exception {
        WebGameActivity activity = Harness.startGame(true, "wpk", false).get();
        GeckoSession first = loadedSession(activity, "h5.wpk.com");
        first.getContentDelegate().onCrash(first);
        Harness.advance(300);
        GeckoSession second = loadedSession(activity, "h5.sxkxys.com");
        second.getProgressDelegate().onPageStop(second, false);
        Harness.advance(300);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        String lines = String.valueOf(org.robolectric.Shadows.shadowOf(picker).getItems()[1])
                + String.valueOf(org.robolectric.Shadows.shadowOf(picker).getItems()[2]);
        assertTrue(lines, lines.contains("浏览器进程中断") && lines.contains("页面未能载入"));
    }
}
