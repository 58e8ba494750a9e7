/*
 * Part of the LordaLor backend stand-in (stubs/backend), used by the tests and the start command.
 * Keeps uploaded hands and computes each player's counts from them: hands seen, VPIP and PFR from
 * the pre-flop actions, profit from what the actions report.
 */
package com.lordalor.stub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class CaptureBook {
    private static final class Player {
        String nickname = "";
        int hands;
        int vpipHands;
        int pfrHands;
        long profit;
    }

    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> countedHands = new HashSet<>();
    private final Map<String, List<String>> roomPlayers = new LinkedHashMap<>();
    private final List<JSONObject> uploads = new ArrayList<>();

    synchronized void keep(JSONObject upload) { uploads.add(upload); }

    synchronized List<JSONObject> uploads() { return new ArrayList<>(uploads); }

    synchronized int handCount() { return countedHands.size(); }

    synchronized int playerCount() { return players.size(); }

    /** Names the room's seated players; a finished hand (once per key) counts into their stats. */
    synchronized boolean record(String platform, String handKey, String roomId, JSONArray seated,
                                JSONArray actions, boolean finished) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; seated != null && i < seated.length(); i++) {
            JSONObject seat = seated.optJSONObject(i);
            String id = seat == null ? "" : seat.optString("userId", seat.optString("playerId", ""));
            if (id.length() == 0) continue;
            ids.add(id);
            Player player = player(platform, id);
            String nickname = seat.optString("nickname", "");
            if (nickname.length() > 0) player.nickname = nickname;
        }
        if (roomId.length() > 0 && !ids.isEmpty()) roomPlayers.put(platform + ":" + roomId, ids);
        if (!finished || ids.isEmpty() || !countedHands.add(platform + "|" + handKey)) return false;
        Set<String> voluntary = new HashSet<>();
        Set<String> raised = new HashSet<>();
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null) continue;
            String id = action.optString("userId", action.optString("playerId", ""));
            String street = action.optString("street", "preflop").toLowerCase(Locale.US);
            String kind = action.optString("action", "").toLowerCase(Locale.US);
            if (ids.contains(id)) player(platform, id).profit += action.optLong("profit", 0L);
            if (!"preflop".equals(street)) continue;
            boolean raise = kind.contains("raise") || kind.contains("bet") || kind.contains("allin")
                    || kind.contains("all_in") || kind.contains("加注") || kind.contains("下注");
            boolean call = kind.contains("call") || kind.contains("跟注");
            if (raise || call) voluntary.add(id);
            if (raise) raised.add(id);
        }
        for (String id : ids) {
            Player player = player(platform, id);
            player.hands++;
            if (voluntary.contains(id)) player.vpipHands++;
            if (raised.contains(id)) player.pfrHands++;
        }
        return true;
    }

    synchronized List<String> roomPlayers(String platform, String roomId) {
        List<String> ids = roomPlayers.get(platform + ":" + roomId);
        return ids == null ? new ArrayList<String>() : new ArrayList<>(ids);
    }

    /** The record the HUD reads, or null for a player never seen. */
    synchronized JSONObject stats(String platform, String id) throws Exception {
        Player player = players.get(platform + ":" + id);
        if (player == null) return null;
        return new JSONObject()
                .put("userId", id)
                .put("nickname", player.nickname)
                .put("hands", player.hands)
                .put("vpip", percent(player.vpipHands, player.hands))
                .put("pfr", percent(player.pfrHands, player.hands))
                .put("playerType", style(player))
                .put("profit", player.profit);
    }

    synchronized String summary(String platform, String id) {
        Player player = players.get(platform + ":" + id);
        if (player == null || player.hands == 0) return "";
        return (player.nickname.length() > 0 ? player.nickname : id) + " 共 " + player.hands + " 手，入池率 "
                + percent(player.vpipHands, player.hands) + "%，翻前加注率 " + percent(player.pfrHands, player.hands)
                + "%，风格" + style(player) + "。";
    }

    static int percent(int part, int whole) {
        return whole <= 0 ? 0 : Math.round(part * 100f / whole);
    }

    private static String style(Player player) {
        if (player.hands == 0) return "未知";
        int vpip = percent(player.vpipHands, player.hands);
        int pfr = percent(player.pfrHands, player.hands);
        String looseness = vpip >= 40 ? "松" : vpip <= 15 ? "紧" : "中";
        return looseness + (pfr * 2 >= vpip ? "凶" : "弱");
    }

    private Player player(String platform, String id) {
        Player player = players.get(platform + ":" + id);
        if (player == null) {
            player = new Player();
            players.put(platform + ":" + id, player);
        }
        return player;
    }
}
