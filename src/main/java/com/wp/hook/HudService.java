package com.wp.hook;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.game.ai.R;
import com.wp.BaseApp;
import com.wp.hook.server.WpkHttpServer;
import com.wp.hook.state.HudState;
import com.wp.hook.util.BackendApi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The foreground HUD service of the WPK table: runs the local WpkHttpServer while it lives, keeps
 * the membership checked, and builds what each seat of the HUD shows.
 */
public final class HudService extends Service {
    private static final String CHANNEL_ID = "lordalor_hud";
    private static final int NOTIFICATION_ID = 8990;
    private static final long MEMBERSHIP_CHECK_INTERVAL_MS = 60_000L;
    private static final String[][] STAT_ROWS = {{"H", "V", "P"}, {"3B", "F3B", "CB"}, {"WT", "AF", "TY"}};
    private static final Map<String, String> RAW_KEYS = new LinkedHashMap<>();
    private static final ExecutorService CHECKS = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean CHECK_RUNNING = new AtomicBoolean();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile HudService running;
    private static final Runnable REFRESH = new Runnable() {
        @Override public void run() {
            HudService service = running;
            if (service == null) return;
            NotificationManager manager = service.getSystemService(NotificationManager.class);
            if (manager != null) manager.notify(NOTIFICATION_ID, service.notification());
        }
    };

    static {
        RAW_KEYS.put("H", "hands");
        RAW_KEYS.put("V", "vpip");
        RAW_KEYS.put("P", "pfr");
        RAW_KEYS.put("3B", "threeBet");
        RAW_KEYS.put("F3B", "foldTo3Bet");
        RAW_KEYS.put("CB", "cbRate");
        RAW_KEYS.put("WT", "wtsd");
        RAW_KEYS.put("AF", "af");
        RAW_KEYS.put("TY", "playerType");
    }

    private WpkHttpServer server;

    /** What one seat shows: row 0 is the name line, each further row holds three cells. */
    public static final class HudDisplayData {
        public final String[][] cells;
        public final boolean positiveProfit;
        public final boolean negativeProfit;

        HudDisplayData(String[][] cells, boolean positiveProfit, boolean negativeProfit) {
            this.cells = cells;
            this.positiveProfit = positiveProfit;
            this.negativeProfit = negativeProfit;
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        running = this;
        startForeground(NOTIFICATION_ID, notification());
        server = new WpkHttpServer(this);
        try {
            server.start();
        } catch (Exception error) {
            HudState.get().log(this, "本地服务启动失败: " + error.getMessage());
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        requestMembershipCheck("HUD 服务启动");
        return START_STICKY;
    }

    @Override public void onDestroy() {
        if (running == this) running = null;
        if (server != null) server.stop();
        server = null;
        stopForeground(true);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /** Redraws the service's seat line once for a burst of calls; the in-app HUD redraws itself from HudState. */
    public static void requestOverlayRefresh() {
        MAIN.removeCallbacks(REFRESH);
        MAIN.post(REFRESH);
    }

    public static boolean isLocalMembershipAllowed() {
        return HudState.get().isVipUsableNow();
    }

    /** Re-reads the membership from the backend off the caller's thread: one check at a time, one a minute. */
    public static void requestMembershipCheck(final String reason) {
        if (System.currentTimeMillis() - HudState.get().lastVipCheckMillis < MEMBERSHIP_CHECK_INTERVAL_MS) return;
        if (!CHECK_RUNNING.compareAndSet(false, true)) return;
        CHECKS.execute(new Runnable() {
            @Override public void run() {
                Context context = context();
                HudState state = HudState.get();
                try {
                    String response = BackendApi.accountInfo(state.loginToken);
                    state.applyMembershipJson(new JSONObject(response), System.currentTimeMillis());
                    if (context != null) state.save(context);
                    if (!state.isVipUsableNow()) stopForMembershipExpired(reason + ": 会员已到期");
                } catch (Exception error) {
                    if (context != null) state.markVipCheckFailed(context);
                } finally {
                    CHECK_RUNNING.set(false);
                }
            }
        });
    }

    public static void stopForMembershipExpired(final String reason) {
        Context context = context();
        if (context != null) HudState.get().log(context, "HUD 已停止: " + reason);
        MAIN.post(new Runnable() {
            @Override public void run() {
                HudService service = running;
                if (service != null) service.stopSelf();
            }
        });
    }

    public static HudDisplayData placeholderDisplay(int slot) {
        String[][] cells = new String[STAT_ROWS.length + 1][];
        cells[0] = new String[]{slot > 0 ? slot + "号位 空" : "-"};
        for (int row = 0; row < STAT_ROWS.length; row++) {
            cells[row + 1] = new String[3];
            for (int column = 0; column < 3; column++) cells[row + 1][column] = STAT_ROWS[row][column] + ":-";
        }
        return new HudDisplayData(cells, false, false);
    }

    public static HudDisplayData displayForSeat(HudState.Seat seat) {
        if (seat == null) return placeholderDisplay(0);
        Map<String, String> stats = new LinkedHashMap<>();
        for (String part : seat.statSummary.trim().split("\\s+")) {
            int colon = part.indexOf(':');
            if (colon > 0 && colon < part.length() - 1) stats.put(part.substring(0, colon), part.substring(colon + 1));
        }
        JSONObject raw = null;
        try {
            if (seat.statRaw.length() > 0) raw = new JSONObject(seat.statRaw);
        } catch (Exception ignored) {
        }
        String[][] cells = new String[STAT_ROWS.length + 1][];
        String name = seat.nickname.length() > 0 ? seat.nickname : seat.userId;
        String advice = seat.liveAdvice.replace("本手: ", "");
        cells[0] = new String[]{advice.length() > 0 ? name + " " + advice : name};
        for (int row = 0; row < STAT_ROWS.length; row++) {
            cells[row + 1] = new String[3];
            for (int column = 0; column < 3; column++) {
                String label = STAT_ROWS[row][column];
                String value = stats.get(label);
                if (value == null && raw != null) value = raw.optString(RAW_KEYS.get(label), "");
                cells[row + 1][column] = label + ":" + (value == null || value.length() == 0 ? "-" : value);
            }
        }
        double profit = raw == null ? 0 : raw.optDouble("profit", raw.optDouble("winLose", 0));
        return new HudDisplayData(cells, profit > 0, profit < 0);
    }

    /** Name line white, an empty stat grey, type gold, volume blue, preflop green, aggression orange. */
    public static int displayCellColor(String cell) {
        String text = cell == null ? "" : cell;
        int colon = text.indexOf(':');
        if (colon < 0) return Color.WHITE;
        if (text.endsWith(":-")) return Color.rgb(120, 140, 150);
        String label = text.substring(0, colon);
        if ("TY".equals(label)) return Color.rgb(255, 210, 90);
        if ("H".equals(label)) return Color.rgb(140, 200, 255);
        if ("V".equals(label) || "P".equals(label)) return Color.rgb(110, 240, 160);
        if ("3B".equals(label) || "F3B".equals(label)) return Color.rgb(255, 160, 90);
        return Color.rgb(210, 170, 255);
    }

    private static Context context() {
        HudService service = running;
        return service != null ? service : BaseApp.getContext();
    }

    private Notification notification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "LordaLor HUD",
                    NotificationManager.IMPORTANCE_LOW));
        }
        HudState state = HudState.get();
        String text;
        synchronized (state) {
            text = state.currentRoomId.length() == 0 ? "等待进入牌桌"
                    : "房间 " + state.currentRoomId + " · 座位 " + state.seats.size();
        }
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("LordaLor HUD 运行中")
                .setContentText(text)
                .setOngoing(true)
                .build();
    }
}
