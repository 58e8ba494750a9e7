package com.wp.hook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordalor.web.WebGameActivity;
import com.wp.hook.state.HudState;
import com.wp.hook.util.BackendApi;

import org.json.JSONObject;

/** Launcher: LordaLor login, then the choice of game. {@code target=login} always shows the login. */
public final class MainActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String latestReport = "";
    private TextView reportView;
    /** The local server's {@code action_to_main} reports ({@code {"type":6,"content":...}}). */
    private final BroadcastReceiver reportReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            try {
                latestReport = new JSONObject(String.valueOf(intent.getStringExtra("data"))).optString("content");
            } catch (Exception ignored) {
                return;
            }
            if (reportView != null) reportView.setText(latestReport);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(reportReceiver, new IntentFilter("action_to_main"),
                "com.game.ai.permission.INTERNAL_BROADCAST", null, Context.RECEIVER_NOT_EXPORTED);
        HudState.get().load(this);
        boolean loginAsked = "login".equals(getIntent().getStringExtra("target"));
        if (!loginAsked && HudState.get().loginToken.length() > 0) showGameChoice();
        else showLogin();
    }

    private void showLogin() {
        LinearLayout root = ScreenViews.screen(this, "LordaLor 登录");
        ScreenViews.add(root, ScreenViews.label(this, "只读采集 · 牌桌 HUD", 13, ScreenViews.MUTED, false));
        final EditText phone = ScreenViews.add(root, ScreenViews.input(this, "手机号", InputType.TYPE_CLASS_PHONE));
        final EditText password = ScreenViews.add(root, ScreenViews.input(this, "密码",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        phone.setText(HudState.get().loginAccount);
        final TextView status = ScreenViews.add(root, ScreenViews.label(this, "", 12, ScreenViews.ERROR, false));
        final Button submit = ScreenViews.add(root, ScreenViews.button(this, "登录"));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String account = ScreenViews.text(phone);
                String pass = ScreenViews.text(password);
                if (account.length() == 0 || pass.length() == 0) {
                    status.setText("请输入手机号和密码");
                } else if (!account.matches("1\\d{10}")) {
                    status.setText("请输入正确的 11 位手机号");
                } else {
                    submit.setEnabled(false);
                    status.setText("登录中...");
                    login(account, pass, submit, status);
                }
            }
        });
    }

    private void login(final String account, final String password, final Button submit, final TextView status) {
        final String deviceId = "wehudweb-" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String response = BackendApi.passwordLogin(account, password, "", "", deviceId, Build.MODEL);
                    String token = BackendApi.extractToken(response);
                    if (token.length() == 0) {
                        throw new Exception(new JSONObject(response).optString("msg", "服务端未返回登录 token"));
                    }
                    HudState state = HudState.get();
                    state.loginAccount = account;
                    state.loginToken = token;
                    String accountInfo = BackendApi.accountInfo(token);
                    state.applyMembershipJson(new JSONObject(accountInfo), System.currentTimeMillis());
                    state.lastBackendResponse = accountInfo;
                    state.save(MainActivity.this);
                    handler.post(new Runnable() { @Override public void run() { showGameChoice(); } });
                } catch (final Exception error) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            submit.setEnabled(true);
                            status.setText("登录失败: " + ScreenViews.friendly(error));
                        }
                    });
                }
            }
        }, "LordaLor-login").start();
    }

    private void showGameChoice() {
        HudState state = HudState.get();
        LinearLayout root = ScreenViews.screen(this, "选择游戏");
        ScreenViews.add(root, ScreenViews.label(this, "账号: " + state.loginAccount, 14, ScreenViews.TEXT, false));
        ScreenViews.add(root, ScreenViews.label(this, state.isVipUsableNow()
                ? "会员有效" + (state.vipUntil.length() > 0 ? "，到期 " + state.vipUntil : "")
                : "会员未开通或已到期", 13, ScreenViews.MUTED, false));
        reportView = ScreenViews.add(root, ScreenViews.label(this, latestReport, 12, ScreenViews.MUTED, false));
        ScreenViews.add(root, ScreenViews.button(this, "进入 WPK")).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openGame(null); }
        });
        ScreenViews.add(root, ScreenViews.button(this, "进入 德扑之星")).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openGame("dpzx"); }
        });
    }

    @Override protected void onDestroy() {
        unregisterReceiver(reportReceiver);
        super.onDestroy();
    }

    private void openGame(String gamePlatform) {
        Intent intent = new Intent(this, WebGameActivity.class);
        if (gamePlatform != null) intent.putExtra("gamePlatform", gamePlatform);
        startActivity(intent);
    }
}
