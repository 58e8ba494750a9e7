package com.lordalor.web;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordalor.web.capture.GameCaptureCoordinator;
import com.lordalor.web.capture.GameEventReducer;
import com.lordalor.web.capture.GameSnapshotUploadBuffer;
import com.lordalor.web.capture.RoomDataIngestClient;
import com.lordalor.web.hud.InAppHudController;
import com.wp.hook.HudService;
import com.wp.hook.ScreenViews;
import com.wp.hook.environment.EnvironmentGuard;
import com.wp.hook.state.HudState;
import com.wp.hook.util.BackendApi;
import com.wp.hook.util.BuildSecurityConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class WebGameActivity extends Activity {
    private static final int BG = Color.rgb(8, 20, 38); // 深海蓝 #081426
    private static final int PANEL = Color.rgb(18, 42, 65);
    private static final int TEXT = Color.rgb(218, 238, 244); // 主文字
    private static final int MUTED = Color.rgb(133, 168, 186); // 次文字
    private static final int ACCENT = Color.rgb(111, 248, 245); // 品牌主色
    private static final String LINE_PREFS = "lordalor_web_lines";
    private static final String CONTROL_POSITION_PREFS = "lordalor_web_control_positions";
    private static final String KEY_SELECTED_LINE = "selected_line";
    private static final String KEY_CACHED_CONFIG = "cached_config";
    private static final String KEY_CACHED_BRIDGE_ENABLED = "cached_bridge_enabled";
    private static final String KEY_LINE_FAILURE_TIMES = "line_failure_times";
    private static final String KEY_LAST_SUCCESS_LINE = "last_success_line";
    private static final String KEY_LAST_SUCCESS_URL = "last_success_url";
    private static final String KEY_LAST_SUCCESS_AT = "last_success_at";
    private static final long ENVIRONMENT_DEADLINE_MS = 45_000L;
    private static final long GUARD_HEARTBEAT_MS = 30_000L; // 复核周期30秒
    private static final long GUARD_RETRY_MS = 5_000L; // 传输错误时5秒后重试
    private static final long LINE_FAILURE_COOLDOWN_MS = 30L * 60L * 1000L; // 故障线路30分钟内不参与自动选择
    private static final long REMOTE_SAFETY_REFRESH_MS = 60_000L; // 游戏中每分钟刷新一次远程安全开关
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 4601;
    private static final int LINE_PROBE_TIMEOUT_MS = 4500; // 单条线路探测的连接与读取超时
    private static final int PAGE_LOAD_TIMEOUT_MS = 15000; // 页面15秒未加载完成则按线路失败处理

    private static final class LineProbe {
        final String lineId;
        final boolean available;
        final long latencyMs;
        final String error;

        LineProbe(String lineId, boolean available, long latencyMs, String error) {
            this.lineId = lineId;
            this.available = available;
            this.latencyMs = latencyMs;
            this.error = error == null ? "" : error;
        }
    }

    private final Handler handler = new Handler();
    private final GuardHeartbeatPolicy guardHeartbeatPolicy = new GuardHeartbeatPolicy();
    private final GameEventReducer reducer = new GameEventReducer();
    private final GameSnapshotUploadBuffer snapshotUploadBuffer = new GameSnapshotUploadBuffer();
    private final RoomDataIngestClient ingest = new RoomDataIngestClient();
    private final ExecutorService lineExecutor = Executors.newCachedThreadPool();
    private final Map<String, LineProbe> lineProbes = new HashMap<>();
    private final Set<String> failedLineIds = new HashSet<>();
    private EnvironmentGuard environmentGuard;
    private WebView webView;
    private GeckoGameEngine geckoEngine;
    private FrameLayout webContainer;
    private TextView statusView;
    private InAppHudController inAppHud;
    private EditText urlInput;
    private long webViewGeneration;
    private volatile String bridgeNonce = "";
    private String allowedHost = "";
    private List<WpkWebLine> wpkLines = WpkWebLine.builtInLines();
    private WpkWebLine activeLine;
    private long lineRequestGeneration;
    private boolean linesReady;
    private boolean lineFailureRecoveryPending;
    private long pageNavigationGeneration;
    private String activeNavigationUrl = "";
    private Runnable pageLoadTimeout;
    private long snapshotCount;
    private long rawEventCount;
    private boolean gameVisible;
    private volatile boolean environmentReady;
    private long environmentDeadline;
    private volatile boolean guardEnded;
    private boolean guardWorking;
    private boolean rendererRecoveryPending;
    private volatile boolean bridgeEnabled;
    private volatile boolean wpkBridgeRemoteEnabled = true; // 默认开启；服务端可远程暂停
    private String gamePlatform = "wpk";
    private GameCaptureCoordinator v3Coordinator;
    private boolean dpzxCaptureEnabled;
    private boolean dpzxRawFrameCaptureEnabled;
    private long lastDpzxProbeUploadAt;
    private String dpzxScript = "";
    private final List<PendingGeolocationRequest> pendingGeolocationRequests = new ArrayList<>();
    private boolean locationPermissionRequestInFlight;

    private final Runnable guardTick = new Runnable() {
        @Override public void run() {
            if (guardEnded || isFinishing() || !gameVisible) return;
            if (!environmentReady && SystemClock.elapsedRealtime() > environmentDeadline) {
                endForGuard("游戏环境未能在页面启动时生效，请重新进入");
                return;
            }
            verifyGuard();
            handler.postDelayed(this, GUARD_HEARTBEAT_MS);
        }
    };

    private final Runnable guardRetry = new Runnable() {
        @Override public void run() {
            if (guardEnded || isFinishing() || !gameVisible) return;
            verifyGuard();
        }
    };

    private final Runnable uploadRunnable = new Runnable() {
        @Override public void run() {
            String snapshot = snapshotUploadBuffer.takePending();
            if (snapshot.length() == 0) return;
            submitSnapshot(snapshot);
        }
    };

    private final Runnable remoteSafetyRefreshRunnable = new Runnable() {
        @Override public void run() {
            if (!gameVisible || isFinishing()) return;
            refreshRemoteSafetyState();
            handler.postDelayed(this, REMOTE_SAFETY_REFRESH_MS);
        }
    };

    private void submitSnapshot(String snapshot) {
        ingest.submit(this, snapshot, new RoomDataIngestClient.Callback() {
            @Override public void complete(final boolean success, final String message) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        setStatus(
                            success ? "牌局数据已回传，HUD正在刷新"
                                : "回传失败: " + message,
                            success ? ACCENT : Color.rgb(255, 120, 120)
                        );
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        gamePlatform = "dpzx".equals(intent == null ? "" : intent.getStringExtra("gamePlatform"))
                ? "dpzx" : "wpk";
        if (isDpzx()) v3Coordinator = new GameCaptureCoordinator(this);
        environmentGuard = EnvironmentGuard.shared(this);
        HudState.get().load(this);
        showLoading("正在检查 LordaLor 会员状态...");
        if (HudState.get().loginToken.length() == 0) showLogin("请先登录 LordaLor");
        else verifyStoredSession();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }
    @Override protected void onResume() {
        super.onResume();
        if (gameVisible && HudState.get().isVipUsableNow()) {
            if (!isDpzx()) startHudService();
            if (inAppHud != null) inAppHud.refreshNow();
        }
    }

    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        snapshotUploadBuffer.clear();
        lineExecutor.shutdownNow();
        ingest.shutdown();
        if (v3Coordinator != null) {
            v3Coordinator.shutdown();
            v3Coordinator = null;
        }
        stopInAppHud();
        disposeWebView();
        webContainer = null;
        try { stopService(new Intent(this, HudService.class)); } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) return;
        locationPermissionRequestInFlight = false;
        final boolean granted = hasLocationPermission();
        resolvePendingGeolocationRequests(granted);
        if (!granted && !isFinishing()) {
            Toast.makeText(this, "需要开启 LordaLor 的位置权限才能坐下，请在系统设置中授权",
                    Toast.LENGTH_LONG).show();
            if (environmentGuard != null && !gameVisible && !guardEnded) {
                showGuardBlocked("需要开启 LordaLor 的位置权限才能坐下，请在系统设置中授权", true);
            }
        } else if (granted && environmentGuard != null && !gameVisible && !guardEnded) {
            startGuard();
        }
    }

    @Override public void onBackPressed() {
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    private void verifyStoredSession() {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    HudState state = HudState.get();
                    String response = BackendApi.accountInfo(state.loginToken);
                    state.applyMembershipJson(new JSONObject(response), System.currentTimeMillis());
                    state.lastBackendResponse = response;
                    state.save(WebGameActivity.this);
                    if (!state.isVipUsableNow()) throw new Exception("会员未生效或已到期");
                    handler.post(new Runnable() { @Override public void run() { startGuard(); } });
                } catch (final Exception error) {
                    handler.post(new Runnable() {
                        @Override public void run() { showLogin("登录状态已失效: " + friendlyMessage(error)); }
                    });
                }
            }
        }, "LordaLorWeb-session").start();
    }

    private void showLoading(String message) {
        gameVisible = false;
        TextView text = label(message, 15, TEXT, true);
        text.setGravity(Gravity.CENTER);
        text.setBackgroundColor(BG);
        setContentView(text);
    }

    private void showLogin(String error) {
        gameVisible = false;
        stopInAppHud();
        stopHudService();
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), "com.wp.hook.MainActivity");
        intent.putExtra("target", "login");
        if (error != null && error.length() > 0) Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        startActivity(intent);
        finish();
    }

    private void showLegacyLogin(String error) {
        gameVisible = false;
        stopInAppHud();
        stopHudService();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), dp(36), dp(24), dp(24));
        scroll.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(label("LordaLorWeb", 27, ACCENT, true), matchWrap());
        TextView subtitle = label("只读采集 · WeHUD同款HUD", 13, MUTED, false);
        subtitle.setPadding(0, dp(6), 0, dp(24));
        root.addView(subtitle, matchWrap());

        final EditText phone = input("WeHUD手机号", InputType.TYPE_CLASS_PHONE);
        final EditText password = input("WeHUD密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        phone.setText(HudState.get().loginAccount);
        root.addView(phone, fieldParams());
        root.addView(password, fieldParams());

        final TextView status = label(error, 12, Color.rgb(255, 130, 130), false);
        status.setPadding(0, dp(4), 0, dp(8));
        root.addView(status, matchWrap());

        final Button submit = button("登录并进入牌桌");
        root.addView(submit, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final String account = text(phone); final String pass = text(password);
                if (!(account.length() == 11 && pass.length() != 0)) { status.setText("请输入正确手机号和密码"); return; }
                submit.setEnabled(false); status.setText("登录中...");
                login(account, pass, submit, status);
            }
        });
        setContentView(scroll);
    }

    private void login(final String account, final String password,
                       final Button submit, final TextView status) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String deviceId = "wehudweb-" + Settings.Secure.getString(
                        getContentResolver(), Settings.Secure.ANDROID_ID);
                    String response = BackendApi.passwordLogin(account, password, "", "", deviceId, Build.MODEL);
                    String token = BackendApi.extractToken(response);
                    if (token.length() == 0) throw new Exception("服务端未返回登录 token");
                    HudState state = HudState.get(); state.loginAccount = account; state.loginToken = token;
                    state.applyMembershipJson(new JSONObject(response), System.currentTimeMillis());
                    String accountInfo = BackendApi.accountInfo(token);
                    state.applyMembershipJson(new JSONObject(accountInfo), System.currentTimeMillis());
                    state.lastBackendResponse = accountInfo; state.save(WebGameActivity.this);
                    if (!state.isVipUsableNow()) throw new Exception("会员未生效或已到期");
                    handler.post(new Runnable() { @Override public void run() { startGuard(); } });
                } catch (final Exception error) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            submit.setEnabled(true); status.setText("登录失败: " + friendlyMessage(error));
                        }
                    });
                }
            }
        }, "LordaLorWeb-login").start();
    }

    private void startGuard() {
        if (!hasLocationPermission()) {
            try {
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, LOCATION_PERMISSION_REQUEST_CODE);
                return;
            } catch (RuntimeException ignored) {}
        }
        showLoading("正在检查游戏环境…");
        guardHeartbeatPolicy.recordResponse();
        handler.removeCallbacks(guardRetry);
        guardWorking = true;
        new Thread(new Runnable() {
            @Override public void run() {
                final JSONObject result;
                final boolean allowed;
                final String message;
                try {
                    result = environmentGuard.check(true);
                    allowed = result.optBoolean("allowed", false);
                    message = result.optString("message", "环境检查未通过");
                } catch (final Exception error) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            guardWorking = false;
                            if (isFinishing()) return;
                            showGuardBlocked(friendlyMessage(error), true);
                        }
                    });
                    return;
                }
                handler.post(new Runnable() {
                    @Override public void run() {
                        guardWorking = false;
                        if (isFinishing()) return;
                        if (!allowed) {
                            if (forceableNearby(result)) {
                                showNearbyRescue(message, new Runnable() {
                                    @Override public void run() {
                                        environmentGuard.confirmedNearby(true);
                                        startGuard();
                                    }
                                });
                            } else endForGuard(message);
                            return;
                        }
                        showGame();
                        environmentReady = false;
                        environmentDeadline = SystemClock.elapsedRealtime() + ENVIRONMENT_DEADLINE_MS;
                        handler.removeCallbacks(guardTick);
                        handler.postDelayed(guardTick, GUARD_HEARTBEAT_MS);
                    }
                });
            }
        }, "LordaLorWeb-guard").start();
    }

    /**
     * 后台复核。传输异常时稍后重试而不中止游戏；其余未通过的结果中止游戏。
     */
    private void verifyGuard() {
        if (guardWorking || guardEnded || isFinishing()) return;
        guardWorking = true;
        new Thread(new Runnable() {
            @Override public void run() {
                boolean allowed = false;
                boolean forceable = false;
                String message = "环境复核失败，请重新进入";
                boolean transportError = false;
                try {
                    final JSONObject result = environmentGuard.check(false);
                    allowed = result.optBoolean("allowed", false);
                    if (!allowed) {
                        forceable = result.optBoolean("forceable", false);
                        message = result.optString("message", message);
                    }
                } catch (Exception error) {
                    transportError = GuardHeartbeatPolicy.isTransportFailure(error);
                    message = friendlyMessage(error);
                }
                final boolean finalAllowed = allowed;
                final boolean finalForceable = forceable;
                final String finalMessage = message;
                final boolean retryable = transportError;
                handler.post(new Runnable() {
                    @Override public void run() {
                        guardWorking = false;
                        if (guardEnded || !gameVisible || isFinishing()) return;
                        if (retryable) {
                            final int failures = guardHeartbeatPolicy.recordTransportFailure();
                            handler.removeCallbacks(guardRetry);
                            handler.postDelayed(guardRetry, GUARD_RETRY_MS);
                            // 传输异常不中止游戏，只间隔提示
                            if (failures == 3 || failures % 6 == 0) {
                                Toast.makeText(WebGameActivity.this,
                                        "安全复核网络不稳定，正在后台重试", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            guardHeartbeatPolicy.recordResponse();
                            handler.removeCallbacks(guardRetry);
                            if (!finalAllowed) {
                                if (finalForceable && forceableNearby(null)) {
                                    showNearbyRescue(finalMessage, new Runnable() {
                                        @Override public void run() {
                                            environmentGuard.confirmedNearby(true);
                                            verifyGuard();
                                        }
                                    });
                                } else endForGuard(finalMessage);
                            }
                        }
                    }
                });
            }
        }, "LordaLorWeb-guard-heartbeat").start();
    }

    private boolean forceableNearby(JSONObject guardResult) {
        // 检测到GPS监听时不允许强行继续。
        if (environmentGuard == null || environmentGuard.profile.flag("gpsWatch")) return false;
        return guardResult == null || guardResult.optBoolean("forceable", false);
    }

    private void showNearbyRescue(String message, final Runnable continueAction) {
        new AlertDialog.Builder(this)
                .setTitle("附近设备提示")
                .setMessage(message == null || message.length() == 0
                        ? "本服务记录中附近有其他账号在线" : message)
                .setCancelable(false)
                .setNegativeButton("返回", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) { finish(); }
                })
                .setPositiveButton("确认继续", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        continueAction.run();
                    }
                })
                .show();
    }

    private void endForGuard(String message) { endForGuard(message, false); }

    private void endForGuard(String message, boolean allowRecovery) {
        if (guardEnded) return;
        if (!allowRecovery) guardEnded = true;
        handler.removeCallbacks(guardTick);
        handler.removeCallbacks(guardRetry);
        if (environmentGuard != null) environmentGuard.invalidate();
        gameVisible = false;
        stopInAppHud();
        disposeWebView();
        webContainer = null;
        showGuardBlocked(message, allowRecovery);
    }

    private void showGuardBlocked(String message, boolean allowRecovery) {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), dp(48), dp(24), dp(24));
        scroll.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(label("安全卫士", 24, ACCENT, true), matchWrap());
        final TextView blocked = label(message == null || message.length() == 0 ? "环境检查未通过" : message, 14, TEXT, false);
        blocked.setGravity(Gravity.CENTER);
        blocked.setPadding(0, dp(12), 0, dp(24));
        root.addView(blocked, matchWrap());

        if (allowRecovery) {
            final Button retry = button("重试");
            root.addView(retry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
            retry.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { startGuard(); }
            });
            TextView spacer = label("", 6, TEXT, false);
            spacer.setPadding(0, dp(8), 0, dp(8));
            root.addView(spacer, matchWrap());
        }

        final Button network = button("网络检测");
        root.addView(network, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
        network.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent().setClassName(
                        getPackageName(), "com.wp.hook.diagnostics.NetworkDiagnosticsActivity"));
            }
        });

        TextView spacer = label("", 6, TEXT, false);
        spacer.setPadding(0, dp(8), 0, dp(8));
        root.addView(spacer, matchWrap());

        final Button back = button("返回");
        root.addView(back, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        setContentView(scroll);
    }

    private void showGame() {
        gameVisible = true;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);

        webContainer = new FrameLayout(this);
        root.addView(webContainer, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout hudLayer = new FrameLayout(this);
        root.addView(hudLayer, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        final Button home = button("主页");
        final FrameLayout.LayoutParams homeParams = new FrameLayout.LayoutParams(
            dp(62), dp(38), Gravity.END | Gravity.TOP);
        homeParams.setMargins(0, dp(6), dp(6), 0);
        root.addView(home, homeParams);

        final Button linePicker = button("线路");
        final FrameLayout.LayoutParams linePickerParams = new FrameLayout.LayoutParams(
            dp(62), dp(38), Gravity.END | Gravity.TOP);
        linePickerParams.setMargins(0, dp(6), dp(72), 0);
        root.addView(linePicker, linePickerParams);
        home.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        linePicker.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showLinePicker(); }
        });
        statusView = label("", 11, MUTED, false);
        statusView.setPadding(dp(8), dp(2), dp(8), dp(2));
        statusView.setBackgroundColor(Color.argb(170, 8, 20, 38));
        root.addView(statusView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM));
        attachDraggableGameControl(root, home, "home");
        attachDraggableGameControl(root, linePicker, "line");
        setContentView(root);

        stopInAppHud();
        inAppHud = new InAppHudController(this, hudLayer);
        inAppHud.start();
        if (!isDpzx()) {
            HudState state = HudState.get();
            synchronized (state) {
                // WPK模式下清除德扑之星遗留的房间。
                if (state.currentRoomId.startsWith("dpzx:")) state.clearRoom(this);
            }
            startHudService();
        }
        reducer.reset();
        rawEventCount = 0;
        snapshotCount = 0;
        linesReady = false;
        showLineLoading(isDpzx() ? "正在获取并检测" + gameDisplayName() + "线路..."
                : "正在获取" + gameDisplayName() + "线路...");
        loadLinesAndOpen();
        handler.removeCallbacks(remoteSafetyRefreshRunnable);
        handler.postDelayed(remoteSafetyRefreshRunnable, REMOTE_SAFETY_REFRESH_MS);
    }

    /** 获取并探测线路，选出初始线路后建立WebView。 */
    private void loadLinesAndOpen() {
        final long generation = ++lineRequestGeneration;
        new Thread(new Runnable() {
            @Override public void run() {
                List<WpkWebLine> resolved = WpkWebLine.builtInLines(gamePlatform);
                String configResponse = "";
                boolean bridgeEnabled = wpkBridgeRemoteEnabled;
                boolean gameCaptureEnabled = dpzxCaptureEnabled;
                boolean gameRawCaptureEnabled = dpzxRawFrameCaptureEnabled;
                SharedPreferences earlyPrefs = linePreferences();
                String cached = earlyPrefs.getString(KEY_CACHED_CONFIG, "");
                // 先用缓存的线路配置作为后备，随后尝试从服务端获取最新配置。
                if (cached.length() > 0) {
                    try {
                        WpkWebLine.Config cachedConfig = isDpzx()
                                ? WpkWebLine.parseGameResponse(cached, gamePlatform)
                                : WpkWebLine.parseWpkResponse(cached);
                        List<WpkWebLine> cachedLines = cachedConfig.lines;
                        if (!cachedLines.isEmpty()) resolved = cachedLines;
                        if (isDpzx()) {
                            gameCaptureEnabled = cachedConfig.captureEnabled;
                            gameRawCaptureEnabled = cachedConfig.rawFrameCaptureEnabled;
                        } else {
                            bridgeEnabled = cachedConfig.bridgeEnabled;
                        }
                    } catch (Exception ignored) {}
                }
                if (!isDpzx() && earlyPrefs.contains(KEY_CACHED_BRIDGE_ENABLED)) {
                    bridgeEnabled = earlyPrefs.getBoolean(KEY_CACHED_BRIDGE_ENABLED, true);
                }
                try {
                    final String backendResponse = isDpzx()
                            ? BackendApi.gameWebLines(gamePlatform)
                            : BackendApi.wpkWebLines();
                    final WpkWebLine.Config parsedConfig = isDpzx()
                            ? WpkWebLine.parseGameResponse(backendResponse, gamePlatform)
                            : WpkWebLine.parseWpkResponse(backendResponse);
                    final List<WpkWebLine> configuredLines = parsedConfig.lines;
                    if (!configuredLines.isEmpty()) {
                        resolved = configuredLines;
                        configResponse = backendResponse;
                    }
                    if (isDpzx()) {
                        gameCaptureEnabled = parsedConfig.captureEnabled;
                        gameRawCaptureEnabled = parsedConfig.rawFrameCaptureEnabled;
                    } else {
                        bridgeEnabled = parsedConfig.bridgeEnabled;
                    }
                } catch (Exception ignored) {
                    // 服务端线路获取失败时保留内置或缓存线路，不阻断游戏。
                }
                final List<WpkWebLine> finalLines = resolved;
                Map<String, LineProbe> probes = probeLines(finalLines);
                final WpkWebLine selected = selectInitialLine(finalLines, probes, earlyPrefs);
                final String finalConfigResponse = configResponse;
                final boolean finalBridgeEnabled = bridgeEnabled;
                final boolean finalGameCaptureEnabled = gameCaptureEnabled;
                final boolean finalGameRawCaptureEnabled = gameRawCaptureEnabled;
                handler.post(new Runnable() {
                    @Override public void run() {
                        if (generation != lineRequestGeneration || !gameVisible || isFinishing()) return;
                        wpkLines = finalLines;
                        if (finalConfigResponse.length() > 0) {
                            SharedPreferences.Editor editor = earlyPrefs.edit()
                                    .putString(KEY_CACHED_CONFIG, finalConfigResponse);
                            if (!isDpzx()) {
                                editor.putBoolean(KEY_CACHED_BRIDGE_ENABLED, finalBridgeEnabled);
                            }
                            editor.apply();
                        }
                        lineProbes.clear(); lineProbes.putAll(probes);
                        syncRecoveredLineFailures(probes);
                        linesReady = true;
                        if (isDpzx()) {
                            dpzxCaptureEnabled = finalGameCaptureEnabled;
                            dpzxRawFrameCaptureEnabled = finalGameRawCaptureEnabled;
                            resetDpzxCoordinator(finalGameCaptureEnabled);
                        } else {
                            wpkBridgeRemoteEnabled = finalBridgeEnabled;
                        }
                        activeLine = selected;
                        if (activeLine == null) showAutomaticLineUnavailable();
                        else createAndLoadWebView();
                    }
                });
            }
        }, "LordaLorWeb-lines").start();
    }

    private Map<String, LineProbe> probeLines(final List<WpkWebLine> candidates) {
        if (!isDpzx()) {
            // WPK 不主动探测线路，只采用服务端提供的健康状态；未提供的线路视为可选。
            Map<String, LineProbe> health = new HashMap<>();
            for (WpkWebLine candidate : candidates) {
                if (candidate.healthKnown) {
                    health.put(candidate.id, new LineProbe(
                            candidate.id, candidate.available, candidate.latencyMs, candidate.healthMessage));
                }
            }
            return health;
        }
        final List<Callable<LineProbe>> tasks = new ArrayList<>();
        for (final WpkWebLine line : candidates) {
            tasks.add(new Callable<LineProbe>() {
                @Override public LineProbe call() { return probeLine(line); }
            });
        }
        Map<String, LineProbe> result = new HashMap<>();
        try {
            List<Future<LineProbe>> futures = lineExecutor.invokeAll(
                    tasks, 10200L, TimeUnit.MILLISECONDS);
            for (Future<LineProbe> future : futures) {
                if (future.isCancelled()) continue;
                try {
                    final LineProbe probe = future.get();
                    result.put(probe.lineId, probe);
                } catch (Exception ignored) {}
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
        return result;
    }

    private LineProbe probeLine(WpkWebLine line) {
        long start = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(line.url).openConnection();
            connection.setConnectTimeout(LINE_PROBE_TIMEOUT_MS);
            connection.setReadTimeout(LINE_PROBE_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            // 用 GET 并只读取首个字节确认线路可用。
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "text/html,*/*;q=0.8");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) LordaLorWeb/1.0");
            int code = connection.getResponseCode();
            Uri resolved = Uri.parse(connection.getURL().toString());
            if (code < 200 || code >= 400 || !line.allowsNavigation(resolved)) {
                return new LineProbe(line.id, false, -1L,
                        line.allowsNavigation(resolved) ? ("HTTP " + code) : "跳转地址未授权");
            }
            InputStream input = connection.getInputStream();
            try { input.read(); } finally { input.close(); }
            return new LineProbe(line.id, true, System.currentTimeMillis() - start, "");
        } catch (Exception error) {
            return new LineProbe(line.id, false, -1L, friendlyMessage(error));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private WpkWebLine selectInitialLine(final List<WpkWebLine> lines,
                                         final Map<String, LineProbe> probes,
                                         final SharedPreferences prefs) {
        clearStaleLinePreferences(lines, prefs);

        // 用户手动选择的线路优先。
        String savedId = prefs.getString(KEY_SELECTED_LINE, "");
        if (savedId.length() > 0) {
            WpkWebLine saved = findLine(lines, savedId);
            if (saved != null) return saved;
        }

        WpkWebLine lastSuccess = findLastSuccessLine(lines, prefs);
        if (lastSuccess != null && isLineEligible(lastSuccess, prefs)
                && isLineAvailableOrUnknown(lastSuccess, probes)) {
            return lastSuccess;
        }

        WpkWebLine available = bestAvailableLine(lines, probes);
        if (available != null) return available;

        for (WpkWebLine line : lines) {
            if (isLineEligible(line, prefs) && isLineAvailableOrUnknown(line, probes)) return line;
        }
        if (isDpzx() && !lines.isEmpty()) return lines.get(0);
        return null;
    }

    private void clearStaleLinePreferences(final List<WpkWebLine> lines, final SharedPreferences prefs) {
        String saved = prefs.getString(KEY_SELECTED_LINE, "");
        String success = prefs.getString(KEY_LAST_SUCCESS_LINE, "");
        String successUrl = prefs.getString(KEY_LAST_SUCCESS_URL, "");
        SharedPreferences.Editor editor = null;
        if (saved.length() > 0 && findLine(lines, saved) == null) {
            editor = prefs.edit().remove(KEY_SELECTED_LINE);
        }
        if ((success.length() > 0 || successUrl.length() > 0)
                && findLastSuccessLine(lines, prefs) == null) {
            if (editor == null) editor = prefs.edit();
            editor.remove(KEY_LAST_SUCCESS_LINE).remove(KEY_LAST_SUCCESS_URL)
                    .remove(KEY_LAST_SUCCESS_AT);
        }
        if (editor != null) editor.apply();
    }

    private WpkWebLine bestAvailableLine(final List<WpkWebLine> lines, final Map<String, LineProbe> probes) {
        final SharedPreferences prefs = linePreferences();
        WpkWebLine best = null; int bestPriority = Integer.MAX_VALUE; long bestLatency = Long.MAX_VALUE;
        for (WpkWebLine line : lines) {
            if (!isLineEligible(line, prefs)) continue;
            LineProbe probe = probes.get(line.id);
            if (probe == null || !probe.available) continue;
            if (line.priority < bestPriority || (line.priority == bestPriority && probe.latencyMs < bestLatency)) {
                best = line; bestPriority = line.priority; bestLatency = probe.latencyMs;
            }
        }
        return best;
    }

    private WpkWebLine nextFailoverLine(final WpkWebLine failed) {
        WpkWebLine probed = bestAvailableLine(wpkLines, lineProbes);
        if (probed != null && (failed == null || !probed.id.equals(failed.id))) return probed;
        final SharedPreferences prefs = linePreferences();
        for (WpkWebLine line : wpkLines) {
            if (failed != null && line.id.equals(failed.id)) continue;
            if (isLineEligible(line, prefs) && isLineAvailableOrUnknown(line, lineProbes)) return line;
        }
        return null;
    }

    private boolean isLineEligible(final WpkWebLine line, final SharedPreferences prefs) {
        return line != null && !failedLineIds.contains(line.id)
                && (isDpzx() || !isLineCoolingDown(line.id, prefs));
    }

    private boolean isLineCoolingDown(final String lineId, final SharedPreferences prefs) {
        if (lineId == null || lineId.length() == 0) return false;
        try {
            JSONObject times = new JSONObject(prefs.getString(KEY_LINE_FAILURE_TIMES, "{}"));
            long failedAt = times.optLong(lineId, 0L);
            if (failedAt <= 0L) return false;
            long age = System.currentTimeMillis() - failedAt;
            if (age >= 0L && age < LINE_FAILURE_COOLDOWN_MS) return true;
            times.remove(lineId);
            prefs.edit().putString(KEY_LINE_FAILURE_TIMES, times.toString()).apply();
        } catch (Exception ignored) {}
        return false;
    }

    private boolean isLineAvailableOrUnknown(final WpkWebLine line, final Map<String, LineProbe> probes) {
        final LineProbe probe = line == null ? null : probes.get(line.id);
        return isDpzx() ? (probe != null && probe.available) : (probe == null || probe.available);
    }

    private WpkWebLine findLastSuccessLine(final List<WpkWebLine> lines, final SharedPreferences prefs) {
        final String savedUrl = prefs.getString(KEY_LAST_SUCCESS_URL, "");
        final String savedHost = Uri.parse(savedUrl).getHost();
        if (savedHost != null && savedHost.length() > 0) {
            for (WpkWebLine line : lines) {
                final String host = Uri.parse(line.url).getHost();
                if (host != null && savedHost.equalsIgnoreCase(host)) return line;
            }
            return null;
        }
        return findLine(lines, prefs.getString(KEY_LAST_SUCCESS_LINE, ""));
    }

    private void recordLineSuccess(final WpkWebLine line) {
        if (line == null) return;
        failedLineIds.remove(line.id); clearLineFailure(line.id);
        linePreferences().edit()
                .putString(KEY_LAST_SUCCESS_LINE, line.id)
                .putString(KEY_LAST_SUCCESS_URL, line.url)
                .putLong(KEY_LAST_SUCCESS_AT, System.currentTimeMillis()).apply();
    }

    private void recordLineFailure(final String lineId) {
        if (isDpzx() || lineId == null || lineId.length() == 0) return;
        final SharedPreferences prefs = linePreferences();
        try {
            JSONObject times = new JSONObject(prefs.getString(KEY_LINE_FAILURE_TIMES, "{}"));
            times.put(lineId, System.currentTimeMillis());
            prefs.edit().putString(KEY_LINE_FAILURE_TIMES, times.toString()).apply();
        } catch (Exception ignored) {}
    }

    private void clearLineFailure(final String lineId) {
        if (isDpzx() || lineId == null || lineId.length() == 0) return;
        final SharedPreferences prefs = linePreferences();
        try {
            JSONObject times = new JSONObject(prefs.getString(KEY_LINE_FAILURE_TIMES, "{}"));
            if (times.has(lineId)) {
                times.remove(lineId);
                prefs.edit().putString(KEY_LINE_FAILURE_TIMES, times.toString()).apply();
            }
        } catch (Exception ignored) {}
    }

    private WpkWebLine findLine(final List<WpkWebLine> lines, final String lineId) {
        if (lineId == null || lineId.length() == 0) return null;
        for (WpkWebLine line : lines) if (lineId.equals(line.id)) return line;
        return null;
    }

    private SharedPreferences linePreferences() {
        return getSharedPreferences(isDpzx() ? "lordalor_web_lines_dpzx" : LINE_PREFS,
                MODE_PRIVATE);
    }

    private void showLineLoading(String message) {
        if (webContainer == null) return;
        disposeWebView();
        webContainer.removeAllViews();
        TextView loading = label(message, 14, TEXT, true);
        loading.setGravity(Gravity.CENTER);
        loading.setBackgroundColor(BG);
        webContainer.addView(loading, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showLinePicker() {
        if (isFinishing()) return;
        if (!linesReady) {
            Toast.makeText(this, "线路正在检测，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        if (wpkLines.isEmpty()) return;
        final SharedPreferences prefs = linePreferences();
        final String savedId = prefs.getString(KEY_SELECTED_LINE, "");
        final String[] labels = new String[wpkLines.size() + 1];
        labels[0] = "自动选择 · 推荐";
        int checked = 0;
        for (int i = 0; i < wpkLines.size(); i++) {
            WpkWebLine line = wpkLines.get(i);
            if (line.id.equals(savedId)) checked = i + 1;
            LineProbe probe = lineProbes.get(line.id);
            String status = "暂无检测结果（仍可选择）";
            if (probe != null) {
                if (probe.available) {
                    status = probe.latencyMs + "ms";
                } else if (!isPendingProbeMessage(probe.error)) {
                    status = (probe.error.length() > 0 ? probe.error : "连接失败");
                }
            }
            WpkWebLine current = activeLine;
            String suffix = current != null && current.id.equals(line.id)
                    ? " · 当前" : "";
            labels[i + 1] = line.name + "    " + status + suffix;
        }

        final int[] choice = {checked};
        new AlertDialog.Builder(this)
                .setTitle(gameDisplayName() + "游戏线路")
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        choice[0] = which;
                    }
                })
                .setNegativeButton("取消", null)
                .setNeutralButton("重新检测", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        refreshLineProbes();
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        lineRequestGeneration++;
                        final WpkWebLine selected;
                        if (choice[0] <= 0) {
                            prefs.edit().remove(KEY_SELECTED_LINE).apply();
                            selected = selectInitialLine(wpkLines, lineProbes, prefs);
                        } else {
                            selected = wpkLines.get(choice[0] - 1);
                            prefs.edit().putString(KEY_SELECTED_LINE, selected.id).apply();
                            clearLineFailure(selected.id);
                            LineProbe probe = lineProbes.get(selected.id);
                            if (probe != null && !probe.available) {
                                Toast.makeText(WebGameActivity.this,
                                        "该线路检测失败，仍为你尝试打开", Toast.LENGTH_SHORT).show();
                            }
                        }
                        failedLineIds.clear();
                        activeLine = selected;
                        if (activeLine == null) showAutomaticLineUnavailable();
                        else createAndLoadWebView();
                    }
                })
                .show();
    }

    private boolean isPendingProbeMessage(final String status) {
        return "尚未检测".equals(status) || "服务端未检测".equals(status) || "未检测".equals(status);
    }

    private void showAutomaticLineUnavailable() {
        showLineLoading("所有 WPK 线路刚刚连接失败，已暂停自动重试；请稍后再试或点击“线路”手动选择");
    }

    /** 重新获取线路配置并探测，完成后重新打开线路选择。 */
    private void refreshLineProbes() {
        final long generation = ++lineRequestGeneration;
        Toast.makeText(this, isDpzx() ? "正在重新检测线路" : "正在刷新服务端线路状态",
                Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override public void run() {
                List<WpkWebLine> latestLines = new ArrayList<>(wpkLines);
                String configResponse = "";
                boolean bridgeEnabled = wpkBridgeRemoteEnabled;
                boolean gameCaptureEnabled = dpzxCaptureEnabled;
                boolean gameRawCaptureEnabled = dpzxRawFrameCaptureEnabled;
                try {
                    final String backendResponse = isDpzx()
                            ? BackendApi.gameWebLines(gamePlatform)
                            : BackendApi.wpkWebLines();
                    final WpkWebLine.Config parsedConfig = isDpzx()
                            ? WpkWebLine.parseGameResponse(backendResponse, gamePlatform)
                            : WpkWebLine.parseWpkResponse(backendResponse);
                    final List<WpkWebLine> configuredLines = parsedConfig.lines;
                    if (!configuredLines.isEmpty()) {
                        latestLines = configuredLines;
                        configResponse = backendResponse;
                    }
                    if (isDpzx()) {
                        gameCaptureEnabled = parsedConfig.captureEnabled;
                        gameRawCaptureEnabled = parsedConfig.rawFrameCaptureEnabled;
                    } else {
                        bridgeEnabled = parsedConfig.bridgeEnabled;
                    }
                } catch (Exception ignored) {}
                final List<WpkWebLine> finalLatest = latestLines;
                final Map<String, LineProbe> latestProbes = probeLines(finalLatest);
                final String finalConfigResponse = configResponse;
                final boolean finalBridgeEnabled = bridgeEnabled;
                final boolean finalGameCaptureEnabled = gameCaptureEnabled;
                final boolean finalGameRawCaptureEnabled = gameRawCaptureEnabled;
                handler.post(new Runnable() {
                    @Override public void run() {
                        if (generation != lineRequestGeneration || !gameVisible || isFinishing()) return;
                        SharedPreferences prefs = linePreferences();
                        if (finalConfigResponse.length() > 0) {
                            SharedPreferences.Editor editor = prefs.edit()
                                    .putString(KEY_CACHED_CONFIG, finalConfigResponse);
                            if (!isDpzx()) {
                                editor.putBoolean(KEY_CACHED_BRIDGE_ENABLED, finalBridgeEnabled);
                            }
                            editor.apply();
                        }
                        clearStaleLinePreferences(finalLatest, prefs);
                        wpkLines = finalLatest;
                        lineProbes.clear(); lineProbes.putAll(latestProbes);
                        syncRecoveredLineFailures(latestProbes);
                        boolean bridgeChanged = !isDpzx()
                                && wpkBridgeRemoteEnabled != finalBridgeEnabled;
                        boolean captureChanged = isDpzx() && dpzxCaptureEnabled != finalGameCaptureEnabled;
                        boolean reloadNeeded = isDpzx() && (captureChanged
                                || dpzxRawFrameCaptureEnabled != finalGameRawCaptureEnabled);
                        if (isDpzx()) {
                            dpzxCaptureEnabled = finalGameCaptureEnabled;
                            dpzxRawFrameCaptureEnabled = finalGameRawCaptureEnabled;
                            if (captureChanged) resetDpzxCoordinator(finalGameCaptureEnabled);
                        } else {
                            wpkBridgeRemoteEnabled = finalBridgeEnabled;
                        }
                        // 远程开关变化时重建当前页面以应用新的事件桥配置。
                        if ((bridgeChanged || reloadNeeded)
                                && webView != null && activeLine != null) {
                            createAndLoadWebView();
                        }
                        showLinePicker();
                    }
                });
            }
        }, "LordaLorWeb-line-refresh").start();
    }

    private void refreshRemoteSafetyState() {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String response;
                    try {
                        response = BackendApi.gameWebSafety(gamePlatform);
                    } catch (Exception gameError) {
                        if (isDpzx()) throw gameError;
                        response = BackendApi.wpkWebSafety();
                    }
                    final WpkWebLine.Config config = isDpzx()
                            ? WpkWebLine.parseGameResponse(response, gamePlatform)
                            : WpkWebLine.parseWpkResponse(response);
                    handler.post(new Runnable() {
                        @Override public void run() {
                            if (!gameVisible || isFinishing()) return;
                            if (isDpzx()) {
                                boolean captureChanged = dpzxCaptureEnabled
                                        != config.captureEnabled;
                                boolean rawChanged = dpzxRawFrameCaptureEnabled
                                        != config.rawFrameCaptureEnabled;
                                if (!captureChanged && !rawChanged) return;
                                dpzxCaptureEnabled = config.captureEnabled;
                                dpzxRawFrameCaptureEnabled = config.rawFrameCaptureEnabled;
                                if (captureChanged) resetDpzxCoordinator(config.captureEnabled);
                                Toast.makeText(WebGameActivity.this,
                                        config.captureEnabled
                                                ? (config.rawFrameCaptureEnabled
                                                ? "德扑之星采集与原始帧已启用"
                                                : "德扑之星结构化采集已启用")
                                                : "德扑之星采集已由安全开关暂停",
                                        Toast.LENGTH_SHORT).show();
                                if (webView != null && activeLine != null) createAndLoadWebView();
                                return;
                            }
                            linePreferences().edit()
                                    .putBoolean(KEY_CACHED_BRIDGE_ENABLED, config.bridgeEnabled)
                                    .apply();
                            if (wpkBridgeRemoteEnabled == config.bridgeEnabled) return;
                            wpkBridgeRemoteEnabled = config.bridgeEnabled;
                            Toast.makeText(WebGameActivity.this,
                                    config.bridgeEnabled ? "WPK 实时事件桥已恢复"
                                            : "WPK 实时事件桥已由安全开关暂停",
                                    Toast.LENGTH_SHORT).show();
                            if (webView != null && activeLine != null) createAndLoadWebView();
                        }
                    });
                } catch (Exception ignored) {
                    // 获取失败时保持当前开关状态。
                }
            }
        }, "LordaLorWeb-safety-refresh").start();
    }

    private void resetDpzxCoordinator(final boolean logicalSessionEnabled) {
        if (!isDpzx()) return;
        if (v3Coordinator != null) v3Coordinator.shutdown();
        v3Coordinator = new GameCaptureCoordinator(this);
        if (logicalSessionEnabled) v3Coordinator.beginDpzxSession();
    }

    /**
     * 德扑之星：最新探测中可用的线路移出失败列表。
     *
     * <p>WPK 线路故障依靠时间冷却恢复，这里不处理。</p>
     */
    private void syncRecoveredLineFailures(final Map<String, LineProbe> latestProbes) {
        if (!isDpzx()) return;
        for (LineProbe probe : latestProbes.values()) if (probe.available) failedLineIds.remove(probe.lineId);
    }

    private void createAndLoadWebView() {
        if (activeLine == null || webContainer == null || isFinishing()) return;
        disposeWebView(); bridgeNonce = ""; bridgeEnabled = false; allowedHost = "";
        lineFailureRecoveryPending = false;
        final WpkWebLine line = activeLine;
        final long generation = ++webViewGeneration;
        if (useGeckoEngine()) {
            geckoEngine = new GeckoGameEngine(this, line, environmentGuard, new GeckoGameEngine.Sink() {
                @Override public void onEvent(String channel, String payload) {
                    if (generation == webViewGeneration && activeLine != null) {
                        processGameEvent(channel, payload);
                    }
                }

                @Override public void onStatus(String message, boolean error) {
                    if (generation != webViewGeneration) return;
                    setStatus(message, error ? Color.rgb(255, 120, 120) : MUTED);
                }

                @Override public void onLoadFailure(String reason) {
                    handleActiveLineLoadFailure(generation, line, reason);
                }
            });
            webContainer.addView(geckoEngine.view(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            geckoEngine.load();
            scheduleGeckoLoadTimeout(generation, line);
            return;
        }
        environmentReady = true; // WebView 不接收游戏环境，按 skipped 处理
        final WebView currentWebView = new WebView(this);
        webView = currentWebView;
        webContainer.addView(currentWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        configureWebView(currentWebView, line, generation);
        currentWebView.loadUrl(line.url);
    }

    private boolean isCurrentWebView(final WebView candidate,
                                     final long generation,
                                     final WpkWebLine line) {
        return candidate != null && candidate == webView
                && generation == webViewGeneration && activeLine != null && line != null
                && activeLine.id.equals(line.id);
    }

    private boolean isCurrentNavigation(final WebView candidate,
                                        final long generation,
                                        final WpkWebLine line,
                                        final long navigationGeneration,
                                        final String urlString) {
        if (!isCurrentWebView(candidate, generation, line)
                || navigationGeneration != pageNavigationGeneration) return false;
        String normalized = urlString == null ? "" : urlString;
        return normalized.equals(activeNavigationUrl);
    }

    private void schedulePageLoadTimeout(final WebView expectedWebView,
                                         final long generation,
                                         final WpkWebLine line,
                                         final long expectedNavigationGeneration,
                                         final String expectedNavigationUrl) {
        cancelPageLoadTimeout();
        pageLoadTimeout = new Runnable() {
            @Override public void run() {
                if (!isCurrentNavigation(expectedWebView, generation, line,
                        expectedNavigationGeneration, expectedNavigationUrl)
                        || !gameVisible) return;
                handleLineLoadFailure(expectedWebView, generation, line,
                        expectedNavigationGeneration, expectedNavigationUrl, "页面加载超时");
            }
        };
        handler.postDelayed(pageLoadTimeout, PAGE_LOAD_TIMEOUT_MS);
    }

    private void cancelPageLoadTimeout() {
        if (pageLoadTimeout != null) {
            handler.removeCallbacks(pageLoadTimeout);
            pageLoadTimeout = null;
        }
    }

    private void scheduleGeckoLoadTimeout(final long generation, final WpkWebLine line) {
        cancelPageLoadTimeout();
        pageLoadTimeout = new Runnable() {
            @Override public void run() {
                handleActiveLineLoadFailure(generation, line, "页面连接超时");
            }
        };
        handler.postDelayed(pageLoadTimeout, PAGE_LOAD_TIMEOUT_MS);
    }

    private void handleLineLoadFailure(final WebView failedWebView,
                                       final long generation,
                                       final WpkWebLine failedLine,
                                       final long navigationGeneration,
                                       final String navigationUrl,
                                       final String reason) {
        if (!isCurrentNavigation(failedWebView, generation, failedLine,
                navigationGeneration, navigationUrl)) return;
        if (lineFailureRecoveryPending || !gameVisible || isFinishing()) return;
        handleActiveLineLoadFailure(generation, failedLine, reason);
    }

    private void handleActiveLineLoadFailure(final long generation,
                                             final WpkWebLine failedLine,
                                             final String reason) {
        if (generation != webViewGeneration || activeLine == null || failedLine == null
                || !activeLine.id.equals(failedLine.id)
                || lineFailureRecoveryPending || !gameVisible || isFinishing()) return;
        lineFailureRecoveryPending = true;
        cancelPageLoadTimeout();
        bridgeEnabled = false; bridgeNonce = ""; allowedHost = "";
        failedLineIds.add(failedLine.id); recordLineFailure(failedLine.id);
        LineProbe failedProbe = new LineProbe(failedLine.id, false, -1L, reason);
        lineProbes.put(failedLine.id, failedProbe);
        SharedPreferences prefs = linePreferences();
        boolean manualSelection = prefs.getString(KEY_SELECTED_LINE, "").equals(failedLine.id);
        if (snapshotCount <= 0L && !manualSelection) {
            WpkWebLine fallback = nextFailoverLine(failedLine);
            if (fallback != null && !fallback.id.equals(failedLine.id)) {
                activeLine = fallback;
                Toast.makeText(WebGameActivity.this,
                        "当前线路不可用，正在切换到" + fallback.name,
                        Toast.LENGTH_SHORT).show();
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        if (generation == webViewGeneration && activeLine == fallback) {
                            createAndLoadWebView();
                        }
                    }
                }, 250L);
                return;
            }
        } else {
            Toast.makeText(WebGameActivity.this,
                    failedLine.name + "无法打开，请选择其他线路",
                    Toast.LENGTH_SHORT).show();
        }
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (generation == webViewGeneration && activeLine != null
                        && activeLine.id.equals(failedLine.id)) {
                    lineFailureRecoveryPending = false;
                    showLinePicker();
                }
            }
        }, 250L);
    }

    private boolean useGeckoEngine() {
        return !getSharedPreferences("lordalor_web_engine", MODE_PRIVATE)
                .getBoolean("use_webview", false);
    }

    private void disposeGeckoEngine() {
        if (geckoEngine == null) return;
        geckoEngine.dispose();
        geckoEngine = null;
    }

    private void disposeWebView() {
        cancelPageLoadTimeout();
        resolvePendingGeolocationRequests(false);
        if (geckoEngine != null) {
            if (webContainer != null) webContainer.removeView(geckoEngine.view());
            disposeGeckoEngine();
        }
        webViewGeneration++;
        pageNavigationGeneration++;
        activeNavigationUrl = "";
        bridgeEnabled = false; bridgeNonce = ""; allowedHost = "";
        final WebView oldWebView = webView;
        webView = null;
        if (oldWebView == null) return;
        try {
            oldWebView.removeJavascriptInterface("LordaLorNative");
            oldWebView.stopLoading();
            if (webContainer != null) webContainer.removeView(oldWebView);
            oldWebView.destroy();
        } catch (Exception ignored) {}
    }

    private void configureWebView(WebView targetWebView, WpkWebLine line, long generation) {
        WebView.setWebContentsDebuggingEnabled(BuildSecurityConfig.WEB_CONTENTS_DEBUGGING);
        WebSettings settings = targetWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(targetWebView, true);
        if (bridgeAllowedByRemoteConfig()) {
            targetWebView.addJavascriptInterface(
                    new ReadOnlyBridge(targetWebView, line, generation), "LordaLorNative");
        }
        targetWebView.setWebChromeClient(new WebChromeClient() {
            @Override public void onGeolocationPermissionsShowPrompt(
                    String origin, GeolocationPermissions.Callback callback) {
                handleGeolocationPermissionRequest(targetWebView, line, generation, origin, callback);
            }
        });
        targetWebView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri target = request == null ? null : request.getUrl();
                return !isCurrentWebView(view, generation, line) || !line.allowsNavigation(target);
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !isCurrentWebView(view, generation, line)
                        || !line.allowsNavigation(Uri.parse(url == null ? "" : url));
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (!isCurrentWebView(view, generation, line)) return;
                bridgeEnabled = false; bridgeNonce = ""; allowedHost = "";
                activeNavigationUrl = url == null ? "" : url;
                final long navigationGeneration = ++pageNavigationGeneration;
                schedulePageLoadTimeout(view, generation, line,
                        navigationGeneration, activeNavigationUrl);
                if (!isDpzx()) return;
                // 德扑之星在页面开始加载时即向受信地址注入探针；onPageCommitVisible 负责补注入。
                Uri earlyUri = Uri.parse(url == null ? "" : url);
                if (!line.allowsBridge(earlyUri)) return;
                allowedHost = earlyUri.getHost() == null
                        ? "" : earlyUri.getHost().toLowerCase();
                bridgeNonce = UUID.randomUUID().toString().replace("-", "");
                bridgeEnabled = true;
                injectReadOnlyBridge(view, generation, line);
            }

            @Override public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                if (!isDpzx() || !isCurrentNavigation(view, generation, line,
                        pageNavigationGeneration, url)) return;
                Uri uri = Uri.parse(url == null ? "" : url);
                if (!line.allowsBridge(uri)) return;
                if (!bridgeAllowedByRemoteConfig()) {
                    allowedHost = "";
                    bridgeNonce = "";
                    bridgeEnabled = false;
                    setStatus("WPK 实时事件桥已由安全开关暂停", Color.rgb(255, 180, 90));
                    return;
                }
                allowedHost = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
                if (bridgeNonce.length() == 0) bridgeNonce = UUID.randomUUID().toString().replace("-", "");
                bridgeEnabled = true;
                injectReadOnlyBridge(view, generation, line);
            }

            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!isCurrentNavigation(view, generation, line, pageNavigationGeneration, url)
                        || lineFailureRecoveryPending) return;
                cancelPageLoadTimeout();
                Uri finishedUri = Uri.parse(url == null ? "" : url);
                if (!line.allowsNavigation(finishedUri)) {
                    allowedHost = ""; bridgeNonce = ""; bridgeEnabled = false;
                    setStatus("已阻止非受信页面访问事件桥", Color.rgb(255, 180, 90));
                    return;
                }
                recordLineSuccess(line);
                if (!line.allowsBridge(finishedUri)) {
                    allowedHost = ""; bridgeNonce = ""; bridgeEnabled = false;
                    setStatus("页面已加载，但当前地址未授权事件桥", Color.rgb(255, 180, 90));
                    return;
                }
                if (!bridgeAllowedByRemoteConfig()) {
                    allowedHost = ""; bridgeNonce = ""; bridgeEnabled = false;
                    setStatus("WPK 实时事件桥已由安全开关暂停", Color.rgb(255, 180, 90));
                    return;
                }
                allowedHost = finishedUri.getHost() == null ? "" : finishedUri.getHost().toLowerCase();
                if (!isDpzx() || bridgeNonce.length() == 0) {
                    bridgeNonce = UUID.randomUUID().toString().replace("-", "");
                }
                bridgeEnabled = true;
                setStatus("页面已加载，正在验证事件桥", MUTED);
                injectReadOnlyBridge(view, generation, line);
            }

            @Override public void onReceivedError(
                    WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (request != null && request.isForMainFrame()
                        && isCurrentNavigation(view, generation, line, pageNavigationGeneration,
                        request.getUrl().toString())) {
                    handleLineLoadFailure(view, generation, line, pageNavigationGeneration,
                            request.getUrl().toString(), error == null
                                    ? "页面加载失败" : String.valueOf(error.getDescription()));
                }
            }

            @Override public void onReceivedHttpError(
                    WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (request != null && request.isForMainFrame() && errorResponse != null
                        && errorResponse.getStatusCode() >= 400 && isCurrentNavigation(
                                view, generation, line, pageNavigationGeneration,
                                request.getUrl().toString())) {
                    handleLineLoadFailure(view, generation, line, pageNavigationGeneration,
                            request.getUrl().toString(), "HTTP " + errorResponse.getStatusCode());
                }
            }

            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (isCurrentWebView(view, generation, line) && !rendererRecoveryPending && gameVisible) {
                    rendererRecoveryPending = true;
                    Toast.makeText(WebGameActivity.this, "网页内核已重启，正在重新加载",
                            Toast.LENGTH_SHORT).show();
                    handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            rendererRecoveryPending = false;
                            if (isCurrentWebView(targetWebView, generation, line)
                                    && gameVisible && !isFinishing()) {
                                createAndLoadWebView();
                            }
                        }
                    }, 700L);
                }
                return true;
            }
        });
    }

    private void handleGeolocationPermissionRequest(
            WebView view, WpkWebLine line, long generation, String origin,
            GeolocationPermissions.Callback callback) {
        final String safeOrigin = origin == null ? "" : origin;
        if (callback == null) return;
        if (!isCurrentWebView(view, generation, line)
                || !line.allowsBridge(Uri.parse(safeOrigin))) {
            callback.invoke(safeOrigin, false, false);
            return;
        }
        if (hasLocationPermission()) {
            callback.invoke(safeOrigin, true, false);
            return;
        }
        pendingGeolocationRequests.add(new PendingGeolocationRequest(
                view, line, generation, safeOrigin, callback));
        if (locationPermissionRequestInFlight) return;
        locationPermissionRequestInFlight = true;
        try {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, LOCATION_PERMISSION_REQUEST_CODE);
        } catch (RuntimeException ignored) {
            locationPermissionRequestInFlight = false;
            resolvePendingGeolocationRequests(false);
        }
    }

    private boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void resolvePendingGeolocationRequests(boolean permissionGranted) {
        if (pendingGeolocationRequests.isEmpty()) return;
        final List<PendingGeolocationRequest> requests =
                new ArrayList<>(pendingGeolocationRequests);
        pendingGeolocationRequests.clear();
        for (PendingGeolocationRequest request : requests) {
            boolean granted = permissionGranted
                    && isCurrentWebView(request.view, request.generation, request.line)
                    && request.line.allowsBridge(Uri.parse(request.origin));
            try {
                request.callback.invoke(request.origin, granted, false);
            } catch (RuntimeException ignored) {}
        }
    }

    private void injectReadOnlyBridge(WebView view, long generation, WpkWebLine line) {
        if (!isCurrentWebView(view, generation, line) || !bridgeAllowedByRemoteConfig()
                || !bridgeEnabled || bridgeNonce.length() == 0) return;
        if (isDpzx()) {
            injectDpzxBridge(view);
            return;
        }
        String script = "(function(){"
            + "window.__wehudwebNonce='" + bridgeNonce + "';"
            + "function send(channel,payload){"
            + "try{var text=JSON.stringify(payload===undefined?null:payload);"
            + "window.LordaLorNative.post(String(window.__wehudwebNonce||''),String(channel||'unknown'),text);"
            + "}catch(e){}}"
            + "window.LordaLorWebEmit=send;"
            + "function emitWpkRoster(target,event){try{"
            + "var type=String(event&&event.msgType||'');"
            + "if(type!=='C_updateRoomNotify'&&type!=='C_updateRoomUserNotify')return;"
            + "var body=event&&event.msgBody||{};"
            + "var listed=body.sitUserList;"
            + "if(!Array.isArray(listed))return;"
            + "var roster=listed.slice(0);"
            + "var self=target.CurrentUserInfo&&target.CurrentUserInfo.user;"
            + "var seat=parseInt(body.currentUserSeatNum||body.currentUserSeatIndex||0,10)||0;"
            + "var exists=false;"
            + "if(self&&self.userId){for(var i=0;i<roster.length;i++){"
            + "if(String(roster[i]&&roster[i].userId)===String(self.userId)){exists=true;break;}}}"
            + "if(self&&self.userId&&seat>0&&!exists){"
            + "roster.push({userId:self.userId,uid:self.userId,nickname:self.nickname||self.nickName||'',"
            + "name:self.nickname||self.nickName||'',seatNum:seat,seatIndex:seat});}"
            + "var complete=type==='C_updateRoomNotify';"
            + "var payload={rosterComplete:complete,eventName:type,roomId:body.roomId||'',players:roster};"
            + "if(complete)payload.playerCount=roster.length;"
            + "send('wpkRoster',payload);"
            + "}catch(e){}}"
            + "function installWpkDispatch(target,label){try{"
            + "var client=target.HMFClient&&typeof target.HMFClient.sharedInstance==='function'"
            + "?target.HMFClient.sharedInstance():null;"
            + "var fn=client&&client._dispatchMessageToCC;"
            + "if(client&&typeof fn==='function'&&!fn.__wehudwebWrapped){"
            + "var wrapped=function(event){try{send('wpkMessage',event);emitWpkRoster(target,event);}catch(e){}return fn.apply(this,arguments);};"
            + "wrapped.__wehudwebWrapped=true;wrapped.__wehudwebOriginal=fn;client._dispatchMessageToCC=wrapped;"
            + "send('bridgeHook',{kind:'wpkDispatch',frame:label});}}catch(e){}}"
            + "function install(target,label,depth){try{"
            + "if(!target.__wehudwebListenersInstalled){target.__wehudwebListenersInstalled=true;"
            + "target.addEventListener('message',function(e){send('postMessage',{origin:e.origin,data:e.data});},false);"
            + "target.addEventListener('wehudweb-game-event',function(e){send('customEvent',e.detail);},false);}"
            + "installWpkDispatch(target,label);"
            + "var fn=target.v_msg;"
            + "if(typeof fn==='function'&&!fn.__wehudwebWrapped){"
            + "var wrapped=function(channel,payload){send(channel,payload);return fn.apply(this,arguments);};"
            + "wrapped.__wehudwebWrapped=true;wrapped.__wehudwebOriginal=fn;target.v_msg=wrapped;"
            + "send('bridgeHook',{kind:'v_msg',frame:label});}"
            + "if(depth<4){for(var i=0;i<target.frames.length;i++){try{"
            + "var child=target.frames[i];void child.location.href;"
            + "install(child,label+'.'+i,depth+1);}catch(frameError){}}}"
            + "}catch(e){}}"
            + "window.__wehudwebInstallTargets=function(){install(window,'top',0);};"
            + "window.__wehudwebInstallTargets();"
            + "if(!window.__wehudwebScanner){window.__wehudwebScanner=window.setInterval(function(){"
            + "try{window.__wehudwebInstallTargets();}catch(e){}},1000);}"
            + "var bodyText='';try{bodyText=(document.body&&document.body.innerText)||'';}catch(e){}"
            + "send('bridgeReady',{frameCount:window.frames.length,hasVMsg:typeof window.v_msg==='function',"
            + "networkError:/网络连接异常|网络异常|Network connection exception/i.test(bodyText),"
            + "readyState:document.readyState});})();";
        view.evaluateJavascript(script, null);
    }

    private void injectDpzxBridge(final WebView view) {
        try {
            if (dpzxScript.length() == 0) {
                dpzxScript = readAssetText("lordalor_capture/bridge-core.js") + "\n"
                        + readAssetText("lordalor_capture/schema-v3.js") + "\n"
                        + readAssetText("lordalor_capture/adapter-dpzx.js");
            }
            JSONObject config = new JSONObject();
            config.put("sessionId", bridgeNonce);
            config.put("clientPlatform", "android");
            config.put("gamePlatform", "dpzx");
            config.put("protocolId", activeLine == null ? "dpzx-laya-v1" : activeLine.adapterId);
            config.put("deviceId", Settings.Secure.getString(
                    getContentResolver(), Settings.Secure.ANDROID_ID));
            config.put("allowRawFrames", dpzxRawFrameCaptureEnabled);
            view.evaluateJavascript(
                    "window.__LORDALOR_CAPTURE_CONFIG__=" + config.toString() + ";\n" + dpzxScript,
                    null);
            setStatus(dpzxCaptureEnabled
                            ? (dpzxRawFrameCaptureEnabled
                            ? "德扑之星隔离帧采集已注入，正在检测 Laya 协议入口"
                            : "德扑之星只读探针已注入，正在检测 Laya 协议入口")
                            : "德扑之星探针已注入，服务端采集开关当前关闭",
                    MUTED);
        } catch (Exception error) {
            setStatus("德扑之星探针加载失败: " + friendlyMessage(error),
                    Color.rgb(255, 120, 120));
        }
    }

    private String readAssetText(String name) throws Exception {
        InputStream input = getAssets().open(name);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                output.write(buffer, 0, count);
                if (output.size() > 1024 * 1024) throw new Exception("探针脚本过大");
            }
            return new String(output.toByteArray(), "UTF-8");
        } finally {
            input.close();
        }
    }

    private void processGameEvent(String channel, String payload) {
        try {
            if ("bridgeReady".equals(channel)) {
                cancelPageLoadTimeout();
                JSONObject ready = new JSONObject(payload == null ? "{}" : payload);
                if (ready.optBoolean("networkError", false)) {
                    setStatus("事件桥正常，但当前页面网络异常或缺少有效会话",
                            Color.rgb(255, 180, 90));
                    return;
                }
                // 页面业务和事件桥都已进入正常状态，才记录为可靠线路。
                recordLineSuccess(activeLine);
                int frames = ready.optInt("frameCount", 0);
                boolean hasVMsg = ready.optBoolean("hasVMsg", false);
                setStatus("事件桥正常 · iframe " + frames
                        + " · v_msg " + (hasVMsg ? "已发现" : "未发现") + " · 等待牌桌事件", MUTED);
                return;
            }
            if ("bridgeHook".equals(channel)) {
                String kind = new JSONObject(payload == null ? "{}" : payload).optString("kind");
                if ("wpkDispatch".equals(kind)) {
                    setStatus("已连接牌桌消息通道，等待牌局数据", MUTED);
                } else {
                    setStatus("已连接页面 v_msg 事件通道，等待牌桌数据", MUTED);
                }
                return;
            }
            if ("environmentState".equals(channel)) {
                String state = new JSONObject(payload == null ? "{}" : payload)
                        .optString("state", "missing");
                environmentReady = "ready".equals(state) || "skipped".equals(state);
                if (!environmentReady) {
                    setStatus("游戏环境正在生效…（" + state + "）", Color.rgb(255, 200, 100));
                }
                return;
            } else if ("gameIdentity".equals(channel)) {
                JSONObject identity = new JSONObject(payload == null ? "{}" : payload);
                String userId = identity.optString("userId", "");
                if (environmentGuard != null) environmentGuard.gameId(userId);
                return;
            }
            if (isDpzx()) { processDpzxEvent(channel, payload); return; }
            rawEventCount++;
            JSONObject snapshot = reducer.accept(channel, payload);
            if (snapshot == null) {
                setStatus("已收到原始事件 " + rawEventCount
                        + " 条（" + safeChannel(channel) + "），尚未识别牌桌字段",
                        Color.rgb(255, 200, 100));
                return;
            }
            snapshotCount++;
            String finalSnapshot = snapshotUploadBuffer.offer(snapshot);
            handler.removeCallbacks(uploadRunnable);
            if (finalSnapshot.length() > 0) submitSnapshot(finalSnapshot);
            else handler.postDelayed(uploadRunnable, 150L);
            final int playerCount = snapshot.optJSONArray("players") == null
                    ? 0 : snapshot.optJSONArray("players").length();
            final int actionCount = snapshot.optJSONArray("actionHistory") == null
                    ? 0 : snapshot.optJSONArray("actionHistory").length();
            handler.post(new Runnable() {
                @Override public void run() {
                    setStatus("已识别快照 " + snapshotCount + " · 玩家 "
                            + playerCount + " · 动作 " + actionCount + "，准备回传", ACCENT);
                }
            });
        } catch (final Exception error) {
            handler.post(new Runnable() {
                @Override public void run() { setStatus("事件解析失败: " + friendlyMessage(error), Color.rgb(255, 120, 120)); }
            });
        }
    }

    private void processDpzxEvent(String channel, String payload) throws Exception {
        if ("dpzxRawFrameDiagnostic".equals(channel)) {
            rawEventCount++;
            setStatus("已忽略未加密的德扑之星诊断帧", MUTED);
            return;
        }
        if (!"gameEventV3".equals(channel)) return;
        JSONObject event = new JSONObject(payload == null ? "{}" : payload);
        if (event.optInt("schemaVersion", 0) != 3
                || !"dpzx".equals(event.optString("gamePlatform", ""))) {
            throw new Exception("德扑之星事件版本不受支持");
        }
        rawEventCount++;
        String eventType = event.optString("eventType", "");
        if ("capture.probe".equals(eventType)) {
            JSONObject capabilities = event.optJSONObject("capabilities");
            boolean laya = capabilities != null && capabilities.optBoolean("laya", false);
            boolean identityHook = capabilities != null && capabilities.optBoolean("identityHook", false);
            boolean socketHook = capabilities != null && capabilities.optBoolean("socketHook", false);
            int candidates = capabilities != null && capabilities.optJSONArray("decodedParserCandidates") != null
                    ? capabilities.optJSONArray("decodedParserCandidates").length() : 0;
            String probeStatus = "DPZX探针 Laya " + (laya ? "✓" : "…")
                    + " · 身份 " + (identityHook ? "✓" : "…")
                    + " · Socket " + (socketHook ? "✓" : "…")
                    + " · 解析候选 " + candidates;
            if (!dpzxCaptureEnabled) probeStatus += " · 服务端开关关闭";
            setStatus(probeStatus, socketHook ? ACCENT : MUTED);
            long now = System.currentTimeMillis();
            if (dpzxCaptureEnabled && now - lastDpzxProbeUploadAt >= 15000L) {
                lastDpzxProbeUploadAt = now;
                submitDpzxEvent(event, true);
            }
            return;
        }
        if ("capture.identity".equals(eventType)) {
            JSONObject identity = event.optJSONObject("identity");
            String playerId = identity == null ? "" : identity.optString("playerId", "");
            setStatus("已识别德扑之星账号 " + maskPlayerId(playerId)
                    + (dpzxCaptureEnabled ? "，正在登记探针会话" : "，等待服务端启用"), ACCENT);
            if (dpzxCaptureEnabled) submitDpzxEvent(event, true);
            return;
        }
        if ("capture.frame_batch".equals(eventType)) {
            if (dpzxCaptureEnabled && dpzxRawFrameCaptureEnabled) {
                // 原始帧仅在采集与原始帧开关都开启时上报。
                submitDpzxEvent(event, false);
            }
            return;
        }
        if (!eventType.startsWith("hand.") && !"table.snapshot".equals(eventType)
                && !"table.exit".equals(eventType)) return;
        snapshotCount++;
        if (!dpzxCaptureEnabled) {
            setStatus("已识别德扑之星标准事件，但服务端采集开关关闭", MUTED);
            return;
        }
        submitDpzxEvent(event, false);
    }

    private void submitDpzxEvent(final JSONObject event, final boolean probe) {
        final GameCaptureCoordinator coordinator = v3Coordinator;
        if (coordinator == null) return;
        coordinator.accept(event, new GameCaptureCoordinator.Callback() {
            @Override public void complete(final boolean success, final String message,
                                           final JSONObject response) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        if (!gameVisible || isFinishing()) return;
                        if (success) {
                            JSONObject data = response == null ? null : response.optJSONObject("data");
                            boolean statsEligible = data != null && data.optBoolean("statsEligible", false);
                            boolean rawFrames = "capture.frame_batch".equals(
                                    event.optString("eventType", ""));
                            setStatus(probe ? "德扑之星探针会话已登记"
                                            : rawFrames
                                            ? "德扑之星协议帧已隔离保存，等待协议映射"
                                            : statsEligible
                                            ? "德扑之星完整手牌已进入 V3 统计"
                                            : "德扑之星事件已隔离保存，尚未进入统计",
                                    ACCENT);
                        } else {
                            setStatus("德扑之星 V3 上报失败: " + message, Color.rgb(255, 120, 120));
                        }
                    }
                });
            }
        });
    }

    private static String maskPlayerId(String playerId) {
        String value = playerId == null ? "" : playerId.trim();
        if (value.length() <= 4) return value.length() == 0 ? "-" : "***";
        return value.substring(0, 2) + "***" + value.substring(value.length() - 2);
    }

    private static String safeChannel(String channel) {
        String value = channel == null ? "unknown" : channel.trim();
        if (value.length() == 0) return "unknown";
        return value.length() <= 32 ? value : value.substring(0, 32);
    }

    private boolean currentTopLevelHostAllowed(WebView view, long generation, WpkWebLine line) {
        if (!isCurrentWebView(view, generation, line) || !bridgeAllowedByRemoteConfig()
                || !bridgeEnabled
                || allowedHost.length() == 0) return false;
        String currentUrl = view.getUrl();
        Uri current = Uri.parse(currentUrl == null ? "" : currentUrl);
        String host = current.getHost();
        return line.allowsBridge(current)
                && host != null && allowedHost.equals(host.toLowerCase());
    }

    private boolean bridgeAllowedByRemoteConfig() {
        return isDpzx() ? dpzxCaptureEnabled : wpkBridgeRemoteEnabled;
    }

    private void startHudService() {
        try { startForegroundService(new Intent(this, HudService.class)); }
        catch (Exception error) { setStatus("HUD启动失败: " + friendlyMessage(error), Color.rgb(255, 120, 120)); }
    }

    private void stopHudService() {
        try { stopService(new Intent(this, HudService.class)); } catch (Exception ignored) {}
    }

    private void stopInAppHud() {
        if (inAppHud != null) { inAppHud.stop(); inAppHud = null; }
    }

    private void clearLogin() {
        HudState state = HudState.get();
        state.loginToken = ""; state.vipActive = false; state.vipUntil = "";
        state.remainingDays = 0; state.memberStatus = ""; state.clearRoom(this);
        state.save(this);
    }

    private void setStatus(String message, int color) {
        if (statusView != null) {
            statusView.setText(message == null ? "" : message);
            statusView.setTextColor(color);
        }
    }

    private final class ReadOnlyBridge {
        private final WebView sourceView;
        private final WpkWebLine sourceLine;
        private final long sourceGeneration;

        ReadOnlyBridge(WebView sourceView, WpkWebLine sourceLine, long sourceGeneration) {
            this.sourceView = sourceView;
            this.sourceLine = sourceLine;
            this.sourceGeneration = sourceGeneration;
        }

        @JavascriptInterface public void post(String nonce, String channel, String payload) {
            final String sourceNonce = nonce == null ? "" : nonce;
            final String sourceChannel = channel == null ? "unknown" : channel;
            final String sourcePayload = payload == null ? "" : payload;
            // 切到主线程前先校验 nonce；主线程上再次校验并确认顶层页面仍受信。
            if (!bridgeAllowedByRemoteConfig() || !bridgeEnabled
                    || !bridgeNonce.equals(sourceNonce)) return;
            handler.post(new Runnable() {
                @Override public void run() {
                    if (!bridgeAllowedByRemoteConfig() || !bridgeEnabled
                            || !bridgeNonce.equals(sourceNonce)
                            || !currentTopLevelHostAllowed(
                            sourceView, sourceGeneration, sourceLine)) return;
                    processGameEvent(sourceChannel, sourcePayload);
                }
            });
        }
    }

    private static final class PendingGeolocationRequest {
        final WebView view;
        final WpkWebLine line;
        final long generation;
        final String origin;
        final GeolocationPermissions.Callback callback;

        PendingGeolocationRequest(WebView view, WpkWebLine line, long generation,
                                  String origin, GeolocationPermissions.Callback callback) {
            this.view = view;
            this.line = line;
            this.generation = generation;
            this.origin = origin;
            this.callback = callback;
        }
    }

    private static String normalizeHttpsUrl(String text) {
        String value = text == null ? "" : text.trim();
        if (value.length() == 0) return "";
        Uri uri = Uri.parse(value.contains("://") ? value : "https://" + value);
        return isHttps(uri) ? uri.toString() : "";
    }

    private static boolean isHttps(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
    }

    private EditText input(String hint, int type) { return ScreenViews.input(this, hint, type); }

    private Button button(String text) { return ScreenViews.button(this, text); }

    /**
     * 游戏内控件可由用户拖动，位置按平台分别保存，并限制在容器可见范围内。
     */
    private void attachDraggableGameControl(final FrameLayout root,
                                            final View control,
                                            final String storageKey) {
        final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        final boolean[] positionRestored = new boolean[] {false};
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                boolean layoutChanged = (right - left) != (oldRight - oldLeft)
                        || (bottom - top) != (oldBottom - oldTop);
                if (positionRestored[0] && !layoutChanged) return;
                restoreGameControlPosition(root, control, storageKey);
                positionRestored[0] = true;
            }
        });

        control.setOnTouchListener(new View.OnTouchListener() {
            private boolean dragging;
            private float downRawX;
            private float downRawY;
            private float startX;
            private float startY;

            @Override public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        startX = view.getX();
                        startY = view.getY();
                        dragging = false;
                        view.setPressed(true);
                        view.bringToFront();
                        root.requestDisallowInterceptTouchEvent(true);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - downRawX;
                        float dy = event.getRawY() - downRawY;
                        if (!dragging && (dx * dx + dy * dy)
                                >= (touchSlop * touchSlop)) {
                            dragging = true;
                            view.setPressed(false);
                        }
                        if (dragging) {
                            view.setX(clampGameControlX(root, view, startX + dx));
                            view.setY(clampGameControlY(root, view, startY + dy));
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        view.setPressed(false);
                        root.requestDisallowInterceptTouchEvent(false);
                        if (dragging) {
                            saveGameControlPosition(root, view, storageKey);
                        } else {
                            view.performClick();
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        view.setPressed(false);
                        root.requestDisallowInterceptTouchEvent(false);
                        if (dragging) saveGameControlPosition(root, view, storageKey);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    private void restoreGameControlPosition(final FrameLayout root,
                                            final View control,
                                            final String storageKey) {
        if (root.getWidth() <= 0 || root.getHeight() <= 0
                || control.getWidth() <= 0 || control.getHeight() <= 0) return;
        SharedPreferences prefs = controlPositionPreferences();
        String scopedKey = gamePlatform + "_" + storageKey;
        if (!prefs.contains(scopedKey + "_x") || !prefs.contains(scopedKey + "_y")) {
            control.setX(clampGameControlX(root, control, control.getX()));
            control.setY(clampGameControlY(root, control, control.getY()));
            return;
        }
        float maxX = Math.max(0f, root.getWidth() - control.getWidth());
        float maxY = Math.max(0f, root.getHeight() - control.getHeight());
        control.setX(clampGameControlX(root, control,
                prefs.getFloat(scopedKey + "_x", 0f) * maxX));
        control.setY(clampGameControlY(root, control,
                prefs.getFloat(scopedKey + "_y", 0f) * maxY));
    }

    private void saveGameControlPosition(final FrameLayout root,
                                         final View control,
                                         final String storageKey) {
        float maxX = Math.max(0f, root.getWidth() - control.getWidth());
        float maxY = Math.max(0f, root.getHeight() - control.getHeight());
        float ratioX = maxX == 0f ? 0f : control.getX() / maxX;
        float ratioY = maxY == 0f ? 0f : control.getY() / maxY;
        String scopedKey = gamePlatform + "_" + storageKey;
        controlPositionPreferences().edit()
                .putFloat(scopedKey + "_x", Math.max(0f, Math.min(1f, ratioX)))
                .putFloat(scopedKey + "_y", Math.max(0f, Math.min(1f, ratioY)))
                .apply();
    }

    private SharedPreferences controlPositionPreferences() {
        return getSharedPreferences(CONTROL_POSITION_PREFS, MODE_PRIVATE);
    }

    private float clampGameControlX(FrameLayout root, View control, float x) {
        return clampGameControlAxis(x, root.getWidth() - control.getWidth());
    }

    private float clampGameControlY(FrameLayout root, View control, float y) {
        return clampGameControlAxis(y, root.getHeight() - control.getHeight());
    }

    private float clampGameControlAxis(float value, int availableSpace) {
        int maxValue = Math.max(0, availableSpace);
        int margin = dp(4);
        if (maxValue <= margin * 2) return maxValue / 2f;
        return Math.max(margin, Math.min(maxValue - margin, value));
    }

    private TextView label(String text, float size, int color, boolean bold) {
        TextView label = new TextView(this); label.setText(text == null ? "" : text);
        label.setTextSize(size); label.setTextColor(color); if (bold) label.setTypeface(Typeface.DEFAULT_BOLD);
        return label;
    }

    private LinearLayout.LayoutParams fieldParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        params.setMargins(0, 0, 0, dp(10)); return params;
    }

    private LinearLayout.LayoutParams matchWrap() { return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); }
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private boolean isDpzx() { return "dpzx".equals(gamePlatform); }

    private String gameDisplayName() {
        return isDpzx() ? "德扑之星" : "WPK";
    }

    private static String text(EditText input) { return input == null || input.getText() == null ? "" : input.getText().toString().trim(); }
    private static String friendlyMessage(Exception error) { return error == null || error.getMessage() == null || error.getMessage().trim().length() == 0 ? "未知错误" : error.getMessage().trim(); }
}
