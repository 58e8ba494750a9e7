package com.wp.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.lordalor.test.Harness;
import com.wp.hook.state.HudState;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The HUD service, the local server it runs on 127.0.0.1:8990, and the seat display. */
@RunWith(RobolectricTestRunner.class)
public class HudServiceTest {
    private ServiceController<HudService> service;

    private HudService startService(boolean paid) throws Exception {
        Context context = Harness.freshApp();
        Harness.login(context, Harness.newAccount(paid));
        service = Robolectric.buildService(HudService.class).create().startCommand(0, 1);
        return service.get();
    }

    @After public void stopService() {
        if (service != null) service.destroy();
    }

    /** Returns "status body". */
    private static String call(String method, String path, String body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8990" + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("x-lordalor-token", token);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        if (in != null) in.transferTo(text);
        return status + " " + text.toString("UTF-8");
    }

    private static String roster(String room, String... ids) throws Exception {
        JSONArray players = new JSONArray();
        for (int i = 0; i < ids.length; i++) {
            players.put(new JSONObject().put("userId", ids[i]).put("seatIndex", i + 1).put("nickname", "N" + ids[i]));
        }
        return new JSONObject().put("roomId", room).put("gamePersonNum", ids.length).put("players", players).toString();
    }

    private static String actions(String room, String... ids) throws Exception {
        JSONArray actions = new JSONArray();
        for (String id : ids) {
            actions.put(new JSONObject().put("userId", id).put("seatIndex", Integer.parseInt(id) % 10)
                    .put("nickname", "N" + id).put("action", "call").put("amount", 10));
        }
        return new JSONObject().put("roomId", room).put("actions", actions).toString();
    }

    @Test public void serviceRunsTheLocalServerWhileItLives() throws Exception {
        startService(true);
        assertTrue(call("GET", "/", null, null).startsWith("200 "));
        assertTrue(call("GET", "/wp/deviceId/dev-9?userId=u9", null, null).startsWith("200 "));
        assertEquals("dev-9", HudState.get().account.devId);
        assertTrue(call("GET", "/wp/token/abc", null, null).startsWith("200 "));
        assertTrue(call("GET", "/wp/room/R1?status=inroom", null, null).startsWith("200 "));
        assertEquals("R1", HudState.get().currentRoomId);
        assertTrue(call("GET", "/wp/logs", null, null).startsWith("401 "));
        assertTrue(call("GET", "/wp/logs", null, HudState.get().localHttpToken).startsWith("404 "));
        service.destroy();
        service = null;
        try {
            call("GET", "/", null, null);
            fail("the server must stop with the service");
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test public void candidateRoomKeepsSeatsUntilACompleteRosterAndSeatsLeaveAfterTheirCount() throws Exception {
        startService(true);
        call("POST", "/wp/setCurRoomInfo", roster("R1", "11", "12"), null);
        assertEquals(2, HudState.get().seats.size());
        call("GET", "/wp/room/R2?status=inroom", null, null);
        assertEquals("R1", HudState.get().currentRoomId);
        assertEquals(2, HudState.get().seats.size());
        call("POST", "/wp/setCurRoomInfo", roster("R2", "21", "22"), null);
        assertEquals("R2", HudState.get().currentRoomId);
        assertTrue(HudState.get().seats.keySet().containsAll(java.util.Arrays.asList("21", "22")));
        assertFalse(HudState.get().seats.containsKey("11"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int round = 1; round <= 4; round++) call("POST", "/wp/roomData", actions("R2", "21"), null);
        assertTrue(HudState.get().seats.containsKey("22"));
        assertTrue(call("POST", "/wp/roomData", actions("R2", "21"), null).startsWith("200 "));
        Harness.await("report on the main screen", () -> Harness.texts(main).stream().anyMatch(t -> t.endsWith(":上报数据:1条")));
        assertFalse(HudState.get().seats.containsKey("22"));
        assertEquals("本手: 刚跟注", HudState.get().findSeatByUserId("21").liveAdvice);
    }

    @Test public void roomDataIsRefusedAndTheServiceStopsWithoutMembership() throws Exception {
        startService(false);
        assertTrue(call("POST", "/wp/roomData", actions("R3", "31"), null).startsWith("403 "));
        Harness.advance(10);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(HudState.get().seats.isEmpty());
    }

    @Test public void staleLocalMembershipIsCheckedAgainstTheBackend() throws Exception {
        Context context = Harness.freshApp();
        Harness.login(context, Harness.newAccount(false));
        HudState.get().vipActive = true;
        HudState.get().memberStatus = "active";
        HudState.get().lastVipCheckMillis = System.currentTimeMillis() - 61_000L;
        service = Robolectric.buildService(HudService.class).create().startCommand(0, 1);
        Harness.await("stopped on expiry", () -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(HudState.get().isVipUsableNow());
    }

    @Test public void seatDisplayShowsStatsAndProfit() {
        HudState.Seat seat = new HudState.Seat();
        seat.userId = "9001";
        seat.nickname = "Joe";
        seat.statSummary = "TY:紧凶 H:12 V:20 P:15";
        seat.statRaw = "{\"profit\":-300,\"threeBet\":\"7\"}";
        seat.liveAdvice = "本手: 刚加注";
        HudService.HudDisplayData display = HudService.displayForSeat(seat);
        assertEquals("Joe 刚加注", display.cells[0][0]);
        assertEquals("H:12", display.cells[1][0]);
        assertEquals("V:20", display.cells[1][1]);
        assertEquals("3B:7", display.cells[2][0]);
        assertEquals("TY:紧凶", display.cells[3][2]);
        assertTrue(display.negativeProfit);
        assertFalse(display.positiveProfit);
        assertTrue(HudService.displayCellColor("H:-") != HudService.displayCellColor("H:12"));
        assertEquals("3号位 空", HudService.placeholderDisplay(3).cells[0][0]);
    }
}
