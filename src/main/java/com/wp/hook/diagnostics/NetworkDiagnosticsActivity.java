package com.wp.hook.diagnostics;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wp.hook.ScreenViews;
import com.wp.hook.util.BackendApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 网络检测: whether the LordaLor backend answers, with the time of the check. */
public final class NetworkDiagnosticsActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView result;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = ScreenViews.screen(this, "网络检测");
        ScreenViews.add(root, ScreenViews.label(this, "服务地址: " + BackendApi.base(), 12, ScreenViews.MUTED, false));
        result = ScreenViews.add(root, ScreenViews.label(this, "", 14, ScreenViews.TEXT, false));
        ScreenViews.add(root, ScreenViews.button(this, "重新检测")).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { check(); }
        });
        check();
    }

    private void check() {
        result.setText("检测中…");
        new Thread(new Runnable() {
            @Override public void run() {
                long start = SystemClock.elapsedRealtime();
                String text;
                try {
                    BackendApi.version();
                    text = "服务连接正常 · " + (SystemClock.elapsedRealtime() - start) + " ms";
                } catch (Exception error) {
                    text = "服务连接失败: " + ScreenViews.friendly(error);
                }
                final String shown = text + " · " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
                handler.post(new Runnable() {
                    @Override public void run() { result.setText(shown); }
                });
            }
        }, "LordaLor-network-check").start();
    }
}
