package com.wp.ui.userdetail;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wp.hook.HudService;
import com.wp.hook.ScreenViews;
import com.wp.hook.state.HudState;
import com.wp.hook.util.BackendApi;

import java.util.UUID;

import org.json.JSONObject;

/** A seat's player: cached stats from HudState and the player's AI summary. */
public final class UserDetailActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String userId = "";
    private String gamePlatform = "wpk";
    private TextView summary;
    private Button generate;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String extraId = getIntent().getStringExtra("userId");
        userId = extraId == null ? "" : extraId;
        if ("dpzx".equals(getIntent().getStringExtra("gamePlatform"))) gamePlatform = "dpzx";
        HudState.Seat seat = HudState.get().findSeatByUserId(
                "dpzx".equals(gamePlatform) ? "dpzx:" + userId : userId);
        LinearLayout root = ScreenViews.screen(this,
                seat != null && seat.nickname.length() > 0 ? seat.nickname : "玩家 " + userId);
        ScreenViews.add(root, ScreenViews.label(this, "ID: " + userId + " · " + gamePlatform, 12, ScreenViews.MUTED, false));
        if (seat == null) {
            ScreenViews.add(root, ScreenViews.label(this, "暂无该玩家的统计", 14, ScreenViews.TEXT, false));
        } else {
            String[][] cells = HudService.displayForSeat(seat).cells;
            for (int row = 1; row < cells.length; row++) {
                ScreenViews.add(root, ScreenViews.label(this, cells[row][0] + "   " + cells[row][1] + "   "
                        + cells[row][2], 14, ScreenViews.TEXT, false));
            }
        }
        ScreenViews.add(root, ScreenViews.label(this, "AI 总结", 16, ScreenViews.ACCENT, true));
        summary = ScreenViews.add(root, ScreenViews.label(this, "正在读取 AI 总结…", 13, ScreenViews.TEXT, false));
        generate = ScreenViews.add(root, ScreenViews.button(this, "生成新的 AI 总结"));
        generate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { loadSummary(true); }
        });
        loadSummary(false);
    }

    private void loadSummary(final boolean fresh) {
        generate.setEnabled(false);
        if (fresh) summary.setText("AI 总结生成中…");
        new Thread(new Runnable() {
            @Override public void run() {
                String text;
                try {
                    HudState state = HudState.get();
                    String response = fresh
                            ? BackendApi.aiPlayerSummary(state, userId, UUID.randomUUID().toString(), gamePlatform)
                            : BackendApi.latestAiPlayerSummary(state, userId, gamePlatform);
                    JSONObject data = new JSONObject(response).optJSONObject("data");
                    text = data == null || data.optString("summary", "").length() == 0
                            ? "暂无 AI 总结" : data.optString("summary");
                } catch (Exception error) {
                    text = "AI 总结读取失败: " + ScreenViews.friendly(error);
                }
                final String shown = text;
                handler.post(new Runnable() {
                    @Override public void run() {
                        summary.setText(shown);
                        generate.setEnabled(true);
                    }
                });
            }
        }, "LordaLor-ai-summary").start();
    }
}
