package com.lordalor.web.capture;

import android.content.Context;

import com.wp.hook.HudService;
import com.wp.hook.state.HudState;
import com.wp.hook.util.BackendApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Serializes capture and retains finalized hands until the backend accepts them. */
public final class GameCaptureCoordinator {
    private static final String DPZX_PREFIX = "dpzx:";
    private static final int MAX_FINALIZED_RETRIES = 3;
    private static final long STATS_REFRESH_INTERVAL_MS = 4000L;
    private long lastStatsRefreshAt;

    private final Context context;
    private final GameEventOutbox outbox;
    // Live frames are intentionally bounded; finalized hands are also persisted.
    private final ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(24), new ThreadPoolExecutor.AbortPolicy());
    private final ScheduledExecutorService retryExecutor = Executors.newSingleThreadScheduledExecutor();
    private final Set<String> scheduledFinalized = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private String lastStatsRefreshKey = "";

    public interface Callback {
        void complete(boolean ok, String message, JSONObject response);
    }

    public GameCaptureCoordinator(Context context) {
        this.context = context.getApplicationContext();
        outbox = new GameEventOutbox(this.context);
    }

    public void beginDpzxSession() {
        HudState state = HudState.get();
        synchronized (state) {
            state.clearRoom(context);
            state.playerCount = 1;
            state.save(context);
        }
        HudService.requestOverlayRefresh();
        replayFinalizedOutbox();
    }

    public void accept(JSONObject event, Callback callback) {
        if (event == null || event.optInt("schemaVersion", 0) != 3
                || !"dpzx".equals(event.optString("gamePlatform", ""))) {
            complete(callback, false, "仅接受德扑之星 GameEvent V3", null);
            return;
        }
        String type = event.optString("eventType", "");
        if ("capture.probe".equals(type) || "capture.identity".equals(type)) {
            submit(event, true, callback);
            return;
        }
        if ("capture.frame_batch".equals(type)) {
            submit(event, false, callback);
            return;
        }
        if (!type.startsWith("hand.") && !"table.snapshot".equals(type) && !"table.exit".equals(type)) {
            complete(callback, false, "事件类型未启用", null);
            return;
        }
        // Update the local seat overlay before uploading.
        applyLocalState(event);
        submit(event, false, callback);
    }

    public void shutdown() {
        executor.shutdownNow();
        retryExecutor.shutdownNow();
    }

    private void submit(JSONObject event, boolean probe, Callback callback) {
        boolean finalized = "hand.finalized".equals(event.optString("eventType", ""));
        if (finalized) {
            // Persist before the upload attempt so the hand can be replayed later.
            outbox.save(event);
            if (!scheduledFinalized.add(GameEventOutbox.eventKey(event))) {
                complete(callback, true, "完整手牌已在待传队列", null);
                return;
            }
        }
        enqueue(event, probe, callback, finalized, 0);
    }

    private void enqueue(final JSONObject event, final boolean probe, final Callback callback,
                         final boolean finalized, final int attempt) {
        try {
            executor.execute(new Runnable() {
                @Override public void run() {
                    try {
                        JSONObject response = new JSONObject(probe
                                ? BackendApi.captureV3Probe(event)
                                : BackendApi.captureV3Data(event));
                        JSONObject data = response.optJSONObject("data");
                        if (!probe && data != null && shouldRefreshStats(event)) {
                            try { refreshStats(event); }
                            catch (Exception statsError) { data.put("statsRefreshPending", true); }
                        }
                        if (finalized) {
                            outbox.remove(event);
                            scheduledFinalized.remove(GameEventOutbox.eventKey(event));
                        }
                        complete(callback, true, response.optString("msg", "ok"), response);
                    } catch (Exception error) {
                        if (finalized && attempt < MAX_FINALIZED_RETRIES) {
                            scheduleRetry(event, probe, callback, attempt + 1);
                            return;
                        }
                        if (finalized) scheduledFinalized.remove(GameEventOutbox.eventKey(event));
                        complete(callback, false, friendly(error), null);
                    }
                }
            });
        } catch (RejectedExecutionException full) {
            if (finalized && attempt < MAX_FINALIZED_RETRIES) scheduleRetry(event, probe, callback, attempt + 1);
            else {
                if (finalized) scheduledFinalized.remove(GameEventOutbox.eventKey(event));
                complete(callback, false, "德扑之星采集上传队列繁忙", null);
            }
        }
    }

    private void scheduleRetry(final JSONObject event, final boolean probe, final Callback callback,
                               final int attempt) {
        long[] delaysSeconds = new long[]{1L, 3L, 10L};
        long delay = delaysSeconds[Math.min(delaysSeconds.length - 1, Math.max(0, attempt - 1))];
        try {
            retryExecutor.schedule(new Runnable() {
                @Override public void run() { enqueue(event, probe, callback, true, attempt); }
            }, delay, TimeUnit.SECONDS);
        } catch (RejectedExecutionException scheduleRejected) {
            // Already persisted; the next session start replays it.
            scheduledFinalized.remove(GameEventOutbox.eventKey(event));
            complete(callback, false, "完整手牌已保存在待传队列", null);
        }
    }

    private void replayFinalizedOutbox() {
        for (JSONObject event : outbox.load()) {
            if (event.optInt("schemaVersion", 0) == 3 && "dpzx".equals(event.optString("gamePlatform", ""))) {
                submit(event, false, null);
            }
        }
    }

    private void refreshStats(JSONObject event) throws Exception {
        JSONArray seats = event.optJSONArray("players");
        Set<String> ids = new LinkedHashSet<String>();
        for (int i = 0; seats != null && i < seats.length() && ids.size() < 9; i++) {
            JSONObject seat = seats.optJSONObject(i);
            String id = seat == null ? "" : seat.optString("playerId", "").trim();
            if (id.length() > 0) ids.add(id);
        }
        if (ids.isEmpty()) return;
        StringBuilder joined = new StringBuilder();
        for (String id : ids) {
            if (joined.length() > 0) joined.append(',');
            joined.append(id);
        }
        JSONObject response = new JSONObject(BackendApi.captureV3Stats("dpzx", joined.toString()));
        JSONArray records = response.optJSONArray("data");
        HudState state = HudState.get();
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            String playerId = record == null ? "" : record.optString("userId", "").trim();
            if (playerId.length() == 0) continue;
            state.updateSeatStats(context, DPZX_PREFIX + playerId,
                    record.optString("nickname", record.optString("nickName", "")), "", record.toString());
        }
        HudService.requestOverlayRefresh();
    }

    // Throttles stats refreshes: the same player set is queried at most once per four seconds.
    private boolean shouldRefreshStats(JSONObject event) {
        synchronized (this) {
            String type = event.optString("eventType", "");
            if (!type.startsWith("hand.") && !"table.snapshot".equals(type)) return false;
            JSONArray seats = event.optJSONArray("players");
            StringBuilder joined = new StringBuilder();
            for (int i = 0; seats != null && i < seats.length() && i < 9; i++) {
                JSONObject seat = seats.optJSONObject(i);
                String id = seat == null ? "" : seat.optString("playerId", "").trim();
                if (id.length() > 0) {
                    if (joined.length() > 0) joined.append(',');
                    joined.append(id);
                }
            }
            if (joined.length() == 0) return false;
            long now = System.currentTimeMillis();
            if (joined.toString().equals(lastStatsRefreshKey)
                    && now - lastStatsRefreshAt < STATS_REFRESH_INTERVAL_MS) return false;
            lastStatsRefreshKey = joined.toString();
            lastStatsRefreshAt = now;
            return true;
        }
    }

    private void applyLocalState(JSONObject event) {
        HudState state = HudState.get();
        if ("table.exit".equals(event.optString("eventType", ""))) {
            state.clearRoom(context);
            HudService.requestOverlayRefresh();
            return;
        }
        JSONArray players = event.optJSONArray("players");
        ArrayList<HudState.Seat> seats = new ArrayList<HudState.Seat>();
        for (int i = 0; players != null && i < players.length() && seats.size() < 9; i++) {
            JSONObject player = players.optJSONObject(i);
            if (player == null) continue;
            String id = player.optString("playerId", "").trim();
            int seatIndex = player.optInt("seatIndex", 0);
            if (id.length() == 0 || seatIndex < 1 || seatIndex > 9) continue;
            HudState.Seat seat = new HudState.Seat();
            seat.userId = DPZX_PREFIX + id;
            seat.seatIndex = seatIndex;
            seat.nickname = player.optString("nickname", "");
            seats.add(seat);
        }
        synchronized (state) {
            String roomId = event.optString("roomId", "");
            if (roomId.length() > 0) state.currentRoomId = DPZX_PREFIX + roomId;
            if (!seats.isEmpty() || (players != null && event.optBoolean("rosterComplete", false))) {
                state.replaceSeats(context, seats);
            }
            state.playerCount = Math.max(1, Math.min(9,
                    players == null ? state.playerCount : players.length()));
            state.save(context);
        }
        JSONArray actions = event.optJSONArray("actions");
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null) continue;
            String id = action.optString("playerId", "");
            if (id.length() == 0) continue;
            long delta = action.optLong("amountDelta", 0L);
            state.updateLiveAction(context, DPZX_PREFIX + id, action.optInt("seatIndex", 0),
                    action.optString("nickname", ""), action.optString("action", ""),
                    delta > Integer.MAX_VALUE ? Integer.MAX_VALUE
                            : delta < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) delta);
        }
        HudService.requestOverlayRefresh();
    }

    private static String friendly(Exception error) {
        String message = error == null ? "" : error.getMessage();
        return message == null || message.trim().length() == 0
                ? error == null ? "请求失败" : error.getClass().getSimpleName() : message;
    }

    private static void complete(Callback callback, boolean ok, String message, JSONObject response) {
        if (callback != null) callback.complete(ok, message == null ? "" : message, response);
    }
}
