package com.lordalor.test;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordalor.web.WebGameActivity;

import com.lordalor.stub.BackendStub;
import com.wp.hook.environment.EnvironmentGuard;
import com.wp.hook.server.WpkHttpServer;
import com.wp.hook.state.HudState;
import com.wp.hook.util.BackendApi;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test plumbing: one backend stand-in per JVM, a clean app state per test, waiting on the main looper. */
public final class Harness {
    private static final AtomicInteger PHONES = new AtomicInteger();
    private static BackendStub backend;

    private Harness() {}

    public static synchronized BackendStub backend() {
        try {
            if (backend == null) backend = BackendStub.start();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        return backend;
    }

    /** Clears what the app keeps in static singletons and points it at the stand-in. */
    public static Context freshApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WpkHttpServer.shutdownShared();
        Field shared = EnvironmentGuard.class.getDeclaredField("shared");
        shared.setAccessible(true);
        shared.set(null, null);
        HudState state = HudState.get();
        synchronized (state) {
            state.loginAccount = "";
            state.loginToken = "";
            state.vipActive = false;
            state.vipUntil = "";
            state.memberStatus = "";
            state.remainingDays = 0;
            state.account.devId = "";
            state.account.userId = "";
            state.account.userToken = "";
            state.statCache.clear();
            state.playerCount = 9;
            state.backendBaseUrl = backend().base();
            state.clearRoom(context);
        }
        backend().setGuardMode("allow");
        backend().setGuardHook(null);
        backend().setBridgeEnabled(true);
        backend().setCapture(true, false);
        backend().setUploadsFailing(false);
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The IP source: the guard takes its location from the backend, not from a device fix.
        context.getSharedPreferences("lordalor_environment_profile", Context.MODE_PRIVATE).edit()
                .putString("source", "ip").commit();
        return context;
    }

    /** A logged-in account, paid or not, then the game screen for the platform ("wpk" or "dpzx"). */
    public static ActivityController<WebGameActivity> startGame(boolean paid, String platform, boolean webView)
            throws Exception {
        prepare(paid, webView);
        return launch(platform);
    }

    public static String prepare(boolean paid, boolean webView) throws Exception {
        Context context = freshApp();
        String phone = newAccount(paid);
        login(context, phone);
        context.getSharedPreferences("lordalor_web_engine", Context.MODE_PRIVATE).edit()
                .putBoolean("use_webview", webView).commit();
        return phone;
    }

    public static ActivityController<WebGameActivity> launch(String platform) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebGameActivity.class);
        if ("dpzx".equals(platform)) intent.putExtra("gamePlatform", "dpzx");
        return Robolectric.buildActivity(WebGameActivity.class, intent).setup();
    }

    /** Every text the activity shows, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The first view of the type (and text, when given) under the activity's window. */
    public static <T extends View> T find(Activity activity, Class<T> type, String text) {
        return find(activity.getWindow().getDecorView(), type, text);
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper's tasks that are due after the fake clock moves on. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static String newAccount(boolean paid) throws Exception {
        String phone = String.valueOf(13800000000L + PHONES.incrementAndGet());
        backend().addAccount(phone, "secret123");
        if (paid) backend().markPaid(phone, 30);
        return phone;
    }

    /** Logs in as the app does and stores the membership. */
    public static void login(Context context, String phone) throws Exception {
        String token = BackendApi.extractToken(BackendApi.passwordLogin(phone, "secret123", "", ""));
        HudState state = HudState.get();
        state.loginAccount = phone;
        state.loginToken = token;
        state.applyMembershipJson(new JSONObject(BackendApi.accountInfo(token)), System.currentTimeMillis());
        state.save(context);
    }

    /** Runs the next guard heartbeat, waits until its answer is handled and returns its request. */
    public static JSONObject heartbeat(JSONObject before) throws Exception {
        advance(30_000);
        return answered(before);
    }

    /** Waits until a guard request after {@code before} has been answered and handled. */
    public static JSONObject answered(JSONObject before) throws Exception {
        await("heartbeat", () -> backend().lastGuardRequest() != before && Thread.getAllStackTraces().keySet()
                .stream().noneMatch(thread -> "LordaLorWeb-guard-heartbeat".equals(thread.getName())));
        advance(10);
        return backend().lastGuardRequest();
    }

    public static void await(String what, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
