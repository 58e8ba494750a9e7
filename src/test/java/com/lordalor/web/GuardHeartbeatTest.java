package com.lordalor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import com.lordalor.test.Harness;
import com.wp.hook.environment.EnvironmentGuard;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GuardHeartbeatTest {
    /** A running game whose page reported its environment ready. */
    private static WebGameActivity readyGame() throws Exception {
        WebGameActivity activity = Harness.startGame(true, "wpk", false).get();
        Harness.await("game", () -> {
            GeckoView view = Harness.find(activity, GeckoView.class, null);
            return view != null && view.getSession() != null && !view.getSession().loadedUris().isEmpty();
        });
        GeckoSession session = Harness.find(activity, GeckoView.class, null).getSession();
        WebExtension.Port port = session.connect("lordalor", "https://h5.wpk.com/");
        String nonce = ((JSONObject) port.posted().get(0)).getString("nonce");
        port.send(new JSONObject().put("nonce", nonce).put("sequence", 1).put("channel", "environmentState")
                .put("payload", "{\"state\":\"ready\"}"));
        port.send(new JSONObject().put("nonce", nonce).put("sequence", 2).put("channel", "bridgeReady")
                .put("payload", "{\"frameCount\":0}"));
        Harness.advance(10);
        return activity;
    }

    @Test public void transportFailureRetriesAndRefusalEndsTheGame() throws Exception {
        WebGameActivity activity = readyGame();
        Harness.backend().setGuardMode("down");
        JSONObject failed = Harness.heartbeat(Harness.backend().lastGuardRequest());
        assertFalse(Harness.texts(activity).contains("安全卫士"));
        Harness.backend().setGuardMode("allow");
        Harness.advance(5_000);
        assertTrue(Harness.answered(failed).optString("sessionId").length() > 0);

        Harness.backend().setGuardMode("refuse");
        Harness.heartbeat(Harness.backend().lastGuardRequest());
        Harness.await("ended", () -> Harness.texts(activity).contains("安全卫士"));
        assertNull(Harness.find(activity, Button.class, "重试"));
    }

    @Test public void nearbyDevicesAskAndConfirmationChecksAgain() throws Exception {
        readyGame();
        Harness.backend().setGuardMode("nearby");
        Harness.heartbeat(Harness.backend().lastGuardRequest());
        Harness.await("dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认继续", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        JSONObject asked = Harness.backend().lastGuardRequest();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.await("confirmed check", () -> Harness.backend().lastGuardRequest() != asked);
        assertTrue(Harness.backend().lastGuardRequest().getBoolean("confirmNearby"));
    }

    @Test public void pageThatNeverReadiesItsEnvironmentIsEnded() throws Exception {
        WebGameActivity activity = Harness.startGame(true, "wpk", false).get();
        Harness.await("game", () -> Harness.find(activity, Button.class, "线路") != null);
        Harness.advance(30_000);
        Harness.advance(30_000);
        Harness.await("ended", () -> Harness.texts(activity).contains("游戏环境未能在页面启动时生效，请重新进入"));
    }

    @Test public void guardSendsTheProfileAndDropsAResultWhenItChanges() throws Exception {
        Context context = Harness.freshApp();
        Harness.login(context, Harness.newAccount(true));
        context.getSharedPreferences("lordalor_environment_profile", Context.MODE_PRIVATE).edit()
                .putBoolean("ipWatch", true).commit();
        EnvironmentGuard guard = new EnvironmentGuard(context);
        assertTrue(guard.check(true).getBoolean("allowed"));
        JSONObject sent = Harness.backend().lastGuardRequest();
        assertTrue(sent.getBoolean("ipWatch"));
        assertFalse(sent.getBoolean("gpsWatch"));
        assertEquals(guard.profile.marker(), sent.getString("marker"));

        Harness.backend().setGuardHook(() -> RuntimeEnvironment.getApplication()
                .getSharedPreferences("lordalor_environment_profile", Context.MODE_PRIVATE).edit()
                .putBoolean("sameCity", true).commit());
        try {
            guard.check(false);
            fail("a check that outlived its profile must be discarded");
        } catch (Exception expected) {
            assertEquals("账号或环境配置已改变，检查结果已丢弃", expected.getMessage());
        }
        assertFalse(guard.valid());
    }
}
