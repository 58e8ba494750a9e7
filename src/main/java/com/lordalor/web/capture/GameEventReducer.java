package com.lordalor.web.capture;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Folds the WPK bridge events into table snapshots: the room, its roster and the actions of the
 * current hand. Returns null for an event it can't read.
 *
 * <p>Channels: {@code wpkRoster} (roster payload of the injected script), {@code wpkMessage}
 * ({@code msgType}/{@code msgBody} of the game client), {@code postMessage} ({@code {origin, data}})
 * and the page's own {@code v_msg} and {@code customEvent} payloads, read the same way.</p>
 */
public final class GameEventReducer {
    private static final String[] USER_KEYS = {"userId", "uid", "seatUserId", "playerId"};
    private static final String[] SEAT_KEYS = {"seatIndex", "seatNum", "seatId", "seat_id", "seat"};
    private static final String[] NAME_KEYS = {"nickname", "nickName", "name", "userName"};
    private static final String[] ACTION_KEYS = {"action", "actionType", "operate", "optType"};
    private static final String[] AMOUNT_KEYS = {"amount", "betAmount", "chips", "bet"};
    private static final String[] ROSTER_KEYS = {"players", "sitUserList", "users", "userList", "seats"};
    private static final String[] START_MARKERS = {"gamestart", "handstart", "startgame", "newhand", "hand.start"};
    private static final String[] END_MARKERS = {"gameover", "gameend", "handend", "settle", "result", "hand.finalized"};

    private String roomId = "";
    private final Map<String, JSONObject> players = new LinkedHashMap<>();
    private boolean rosterComplete;
    private JSONArray actions = new JSONArray();
    private int handNumber = 1;

    public synchronized void reset() {
        roomId = "";
        players.clear();
        rosterComplete = false;
        actions = new JSONArray();
        handNumber = 1;
    }

    public synchronized JSONObject accept(String channel, String payload) {
        try {
            Object parsed = parse(payload);
            if ("postMessage".equals(channel) && parsed instanceof JSONObject) {
                parsed = parse(((JSONObject) parsed).opt("data"));
            }
            if (!(parsed instanceof JSONObject)) return null;
            JSONObject event = (JSONObject) parsed;
            if ("wpkRoster".equals(channel)) {
                return applyRoster(event.optString("roomId", ""), event.optJSONArray("players"),
                        event.optBoolean("rosterComplete", false), event.optString("eventName", channel));
            }
            JSONObject body = event.optJSONObject("msgBody");
            String name = event.optString("msgType", "");
            if (body == null) {
                body = event;
                name = first(event, "eventType", "type", "event");
            }
            return applyMessage(name.length() == 0 ? channel : name, body);
        } catch (Exception unreadable) {
            return null;
        }
    }

    private JSONObject applyRoster(String room, JSONArray roster, boolean complete, String eventName)
            throws Exception {
        if (roster == null) return null;
        switchRoom(room);
        Map<String, JSONObject> incoming = new LinkedHashMap<>();
        for (int i = 0; i < roster.length(); i++) {
            JSONObject player = player(roster.optJSONObject(i));
            if (player != null) incoming.put(player.getString("userId"), player);
        }
        if (incoming.isEmpty() && !complete) return null;
        if (complete) players.clear();
        for (JSONObject player : incoming.values()) {
            for (Iterator<JSONObject> it = players.values().iterator(); it.hasNext(); ) {
                if (it.next().optInt("seatIndex") == player.optInt("seatIndex")) it.remove();
            }
            players.put(player.getString("userId"), player);
        }
        rosterComplete = complete || rosterComplete;
        return snapshot(eventName, false);
    }

    private JSONObject applyMessage(String name, JSONObject body) throws Exception {
        String marker = name.toLowerCase(Locale.US).replace("_", "");
        boolean finalized = body.optBoolean("finalized", false) || contains(marker, END_MARKERS);
        boolean recognized = false;
        if (contains(marker, START_MARKERS)) {
            actions = new JSONArray();
            recognized = true;
        }
        String room = first(body, "roomId", "room_id");
        for (String key : ROSTER_KEYS) {
            JSONArray roster = body.optJSONArray(key);
            if (roster != null && applyRoster(room, roster, body.optBoolean("rosterComplete", false), name) != null) {
                recognized = true;
                break;
            }
        }
        if (!recognized && room.length() > 0 && !room.equals(roomId)) {
            switchRoom(room);
            recognized = true;
        }
        JSONArray listed = body.optJSONArray("actions");
        if (listed == null) listed = body.optJSONArray("actionHistory");
        if (listed != null) {
            for (int i = 0; i < listed.length(); i++) recognized |= addAction(listed.optJSONObject(i));
        } else {
            recognized |= addAction(body);
        }
        if (!recognized && !finalized) return null;
        JSONObject snapshot = snapshot(name, finalized);
        if (finalized) {
            actions = new JSONArray();
            handNumber++;
        }
        return snapshot;
    }

    private boolean addAction(JSONObject source) throws Exception {
        if (source == null) return false;
        String action = first(source, ACTION_KEYS);
        String userId = first(source, USER_KEYS);
        if (action.length() == 0 || userId.length() == 0) return false;
        JSONObject known = players.get(userId);
        int seat = firstInt(source, SEAT_KEYS);
        if (seat <= 0 && known != null) seat = known.optInt("seatIndex");
        String nickname = first(source, NAME_KEYS);
        if (nickname.length() == 0 && known != null) nickname = known.optString("nickname");
        actions.put(new JSONObject()
                .put("userId", userId)
                .put("seatIndex", seat)
                .put("nickname", nickname)
                .put("action", action)
                .put("amount", firstInt(source, AMOUNT_KEYS)));
        return true;
    }

    private void switchRoom(String room) {
        if (room.length() == 0 || room.equals(roomId)) return;
        if (roomId.length() > 0) {
            players.clear();
            rosterComplete = false;
            actions = new JSONArray();
        }
        roomId = room;
    }

    private JSONObject snapshot(String eventName, boolean finalized) throws Exception {
        JSONArray roster = new JSONArray();
        for (JSONObject player : players.values()) roster.put(new JSONObject(player.toString()));
        JSONObject out = new JSONObject()
                .put("roomId", roomId)
                .put("handNumber", handNumber)
                .put("eventName", eventName)
                .put("rosterComplete", rosterComplete)
                .put("players", roster)
                .put("actionHistory", new JSONArray(actions.toString()))
                .put("finalized", finalized);
        if (rosterComplete) out.put("playerCount", roster.length());
        return out;
    }

    private static JSONObject player(JSONObject source) throws Exception {
        if (source == null) return null;
        String userId = first(source, USER_KEYS);
        int seat = firstInt(source, SEAT_KEYS);
        if (userId.length() == 0 || seat <= 0) return null;
        return new JSONObject().put("userId", userId).put("seatIndex", seat)
                .put("nickname", first(source, NAME_KEYS));
    }

    private static Object parse(Object value) {
        if (!(value instanceof String)) return value;
        String text = ((String) value).trim();
        try {
            if (text.startsWith("{")) return new JSONObject(text);
            if (text.startsWith("[")) return new JSONArray(text);
        } catch (Exception ignored) {
        }
        return null;
    }

    private static boolean contains(String text, String[] markers) {
        for (String marker : markers) if (text.contains(marker)) return true;
        return false;
    }

    private static String first(JSONObject json, String... keys) {
        for (String key : keys) {
            Object value = json.opt(key);
            if (value instanceof String || value instanceof Number) {
                String text = String.valueOf(value).trim();
                if (text.length() > 0 && !"null".equals(text)) return text;
            }
        }
        return "";
    }

    private static int firstInt(JSONObject json, String... keys) {
        for (String key : keys) {
            int value = json.optInt(key, 0);
            if (value != 0) return value;
        }
        return 0;
    }
}
