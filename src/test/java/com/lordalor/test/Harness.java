package com.lordalor.test;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lordalor.stub.BackendStub;
import com.wp.hook.environment.EnvironmentGuard;
import com.wp.hook.server.WpkHttpServer;
import com.wp.hook.state.HudState;
import com.wp.hook.util.BackendApi;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Test plumbing: one backend stand-in per JVM, a clean app state per test, waiting on the main looper. */
public final class Harness {
    private static final AtomicInteger PHONES = new AtomicInteger();
    private static BackendStub backend;

    private Harness() {}

    public static synchronized BackendStub backend() throws Exception {
        if (backend == null) backend = BackendStub.start();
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
        return context;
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
