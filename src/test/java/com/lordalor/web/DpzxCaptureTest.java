package com.lordalor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lordalor.test.Harness;
import com.wp.hook.state.HudState;
import com.wp.hook.util.BackendApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 德扑之星 on the default engine: the test plays the page's capture extension (gameEventV3). */
@RunWith(RobolectricTestRunner.class)
public class DpzxCaptureTest {
    private WebExtension.Port port;
    private String nonce;
    private long sequence;

    private void connect(WebGameActivity activity) throws Exception {
        Harness.await("dpzx page", () -> {
            GeckoView view = Harness.find(activity, GeckoView.class, null);
            return view != null && view.getSession() != null && !view.getSession().loadedUris().isEmpty();
        });
        GeckoSession session = Harness.find(activity, GeckoView.class, null).getSession();
        port = session.connect("lordalor", "https://h5.dpzx.com/");
        nonce = ((JSONObject) port.posted().get(0)).getString("nonce");
    }

    private void send(JSONObject event) throws Exception {
        send("gameEventV3", event.toString());
    }

    private void send(String channel, String payload) throws Exception {
        port.send(new JSONObject().put("nonce", nonce).put("sequence", ++sequence).put("channel", channel)
                .put("payload", payload));
        Harness.advance(50);
    }

    private static JSONObject hand(String type, String eventId) throws Exception {
        return new JSONObject().put("schemaVersion", 3).put("gamePlatform", "dpzx").put("eventType", type)
                .put("eventId", eventId).put("handId", eventId).put("sessionId", "s-" + eventId).put("roomId", "d7")
                .put("players", new JSONArray()
                        .put(new JSONObject().put("playerId", "p1").put("seatIndex", 1).put("nickname", "Eve"))
                        .put(new JSONObject().put("playerId", "p2").put("seatIndex", 2).put("nickname", "Fay")))
                .put("actions", new JSONArray().put(new JSONObject().put("playerId", "p1").put("seatIndex", 1)
                        .put("action", "raise").put("amountDelta", 300).put("street", "preflop")));
    }

    private static boolean uploaded(String eventId) {
        return Harness.backend().uploads().stream().anyMatch(event -> eventId.equals(event.optString("eventId")));
    }

    private static String outbox() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lordalor_dpzx_capture_outbox",
                Context.MODE_PRIVATE).getString("finalized_events_v1", "");
    }

    @Test public void handEventUpdatesSeatsAndReachesTheBackend() throws Exception {
        WebGameActivity activity = Harness.startGame(true, "dpzx", false).get();
        connect(activity);
        send(hand("hand.action", "h1"));
        HudState.Seat eve = HudState.get().findSeatByUserId("dpzx:p1");
        assertEquals("Eve", eve.nickname);
        assertEquals("本手: 刚加注", eve.liveAdvice);
        assertEquals("dpzx:d7", HudState.get().currentRoomId);
        Harness.await("upload", () -> uploaded("h1"));
        Harness.await("stats", () -> HudState.get().findSeatByUserId("dpzx:p2").statRaw.contains("\"hands\""));
        send(hand("hand.finalized", "h2"));
        Harness.await("finished hand counted", () -> {
            try {
                return BackendApi.captureV3Stats("dpzx", "p2").contains("\"hands\":1");
            } catch (Exception error) {
                return false;
            }
        });
    }

    @Test public void readyPageKeepsTheTableOpenPastTheLoadAndEnvironmentDeadlines() throws Exception {
        WebGameActivity activity = Harness.startGame(true, "dpzx", false).get();
        connect(activity);
        send("environmentState", "{\"state\":\"ready\"}");
        send("bridgeReady", "{\"frameCount\":1}");
        Harness.heartbeat(Harness.heartbeat(Harness.backend().lastGuardRequest()));
        assertFalse(Harness.texts(activity).contains("游戏环境未能在页面启动时生效，请重新进入"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test public void failedFinalizedHandWaitsInTheOutboxUntilTheNextSession() throws Exception {
        ActivityController<WebGameActivity> game = Harness.startGame(true, "dpzx", false);
        connect(game.get());
        Harness.backend().setUploadsFailing(true);
        send(hand("hand.finalized", "h9"));
        Harness.await("kept in the outbox", () -> outbox().contains("h9"));
        game.pause().stop().destroy();
        Harness.backend().setUploadsFailing(false);
        Harness.launch("dpzx");
        Harness.await("replayed", () -> uploaded("h9") && outbox().isEmpty());
        assertTrue(HudState.get().seats.isEmpty());
    }
}
