package com.lordalor.web.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureRulesTest {
    private static String roster(boolean complete, String room, Object... idSeatName) throws Exception {
        JSONArray players = new JSONArray();
        for (int i = 0; i < idSeatName.length; i += 3) {
            players.put(new JSONObject().put("userId", idSeatName[i]).put("seatNum", idSeatName[i + 1])
                    .put("nickname", idSeatName[i + 2]));
        }
        return new JSONObject().put("rosterComplete", complete).put("roomId", room).put("players", players).toString();
    }

    private static String message(String type, JSONObject body) throws Exception {
        return new JSONObject().put("msgType", type).put("msgBody", body).toString();
    }

    @Test public void reducerKeepsRosterRoomAndHand() throws Exception {
        GameEventReducer reducer = new GameEventReducer();
        assertNull(reducer.accept("wpkRoster", "not json"));
        assertNull(reducer.accept("anything", "{\"hello\":1}"));
        reducer.accept("wpkRoster", roster(true, "r1", 1, 1, "A", 2, 2, "B"));
        JSONObject partial = reducer.accept("wpkRoster", roster(false, "r1", 3, 2, "C"));
        assertEquals("seat conflict replaces the old player", "[\"1\",\"3\"]", ids(partial.getJSONArray("players")));
        assertEquals(2, partial.getInt("playerCount"));

        JSONObject acted = reducer.accept("wpkMessage", message("S_action", new JSONObject().put("uid", 3).put("action", "bet").put("amount", 50)));
        JSONObject action = acted.getJSONArray("actionHistory").getJSONObject(0);
        assertEquals(2, action.getInt("seatIndex"));
        assertEquals("C", action.getString("nickname"));
        assertFalse(GameSnapshotUploadBuffer.isFinalized(acted));
        JSONObject over = reducer.accept("postMessage", new JSONObject().put("origin", "https://h5.wpk.com")
                .put("data", message("S_gameOver", new JSONObject())).toString());
        assertTrue(GameSnapshotUploadBuffer.isFinalized(over));
        assertEquals(1, over.getJSONArray("actionHistory").length());
        JSONObject next = reducer.accept("customEvent", new JSONObject().put("type", "handStart").toString());
        assertEquals(0, next.getJSONArray("actionHistory").length());
        assertEquals(2, next.getInt("handNumber"));

        JSONObject moved = reducer.accept("wpkRoster", roster(false, "r2", 9, 1, "Z"));
        assertEquals("r2", moved.getString("roomId"));
        assertEquals("[\"9\"]", ids(moved.getJSONArray("players")));
        assertFalse(moved.has("playerCount"));
    }

    private static String ids(JSONArray players) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < players.length(); i++) out.put(players.optJSONObject(i).optString("userId"));
        return out.toString();
    }

    @Test public void bufferTransportAndOutboxRules() throws Exception {
        GameSnapshotUploadBuffer buffer = new GameSnapshotUploadBuffer();
        assertEquals("", buffer.offer(new JSONObject().put("n", 1)));
        assertEquals("", buffer.offer(new JSONObject().put("n", 2)));
        assertEquals("{\"finalized\":true}", buffer.offer(new JSONObject().put("finalized", true)));
        assertEquals("a finalized snapshot supersedes the pending one", "", buffer.takePending());

        CaptureTransport transport = new CaptureTransport();
        assertEquals(-1, transport.accept(0));
        assertEquals(0, transport.accept(1));
        assertEquals(1, transport.accept(3));
        assertEquals(-1, transport.accept(3));

        GameEventOutbox outbox = new GameEventOutbox(RuntimeEnvironment.getApplication());
        outbox.save(new JSONObject().put("eventType", "hand.snapshot").put("eventId", "x"));
        for (int i = 0; i < 40; i++) {
            outbox.save(new JSONObject().put("eventType", "hand.finalized").put("sessionId", "s").put("eventId", "e" + i));
        }
        assertEquals(32, outbox.load().size());
        assertEquals("e8", outbox.load().get(0).getString("eventId"));
        outbox.save(new JSONObject().put("eventType", "hand.finalized").put("sessionId", "s").put("eventId", "e39").put("v", 2));
        int last = outbox.load().size() - 1;
        assertEquals(2, outbox.load().get(last).getInt("v"));
        assertEquals("e38", outbox.load().get(last - 1).getString("eventId"));
        outbox.remove(new JSONObject().put("sessionId", "s").put("eventId", "e39"));
        assertEquals("e38", outbox.load().get(last - 1).getString("eventId"));
    }
}
