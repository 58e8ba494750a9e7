package com.lordalor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.lordalor.test.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebGameStartTest {
    @Test public void paidAccountPassesTheGuardAndSeesTheGame() throws Exception {
        WebGameActivity activity = Harness.startGame(true, "wpk", false).get();
        Harness.await("game screen", () -> Harness.find(activity, Button.class, "线路") != null);
        assertNotNull(Harness.find(activity, Button.class, "主页"));
        assertTrue(Harness.backend().lastGuardRequest().has("marker"));
    }

    @Test public void noTokenGoesToLogin() throws Exception {
        Harness.freshApp();
        WebGameActivity activity = org.robolectric.Robolectric.buildActivity(WebGameActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.wp.hook.MainActivity", next.getComponent().getClassName());
        assertEquals("login", next.getStringExtra("target"));
        assertTrue(activity.isFinishing());
    }

    @Test public void unpaidAccountIsSentBackToLogin() throws Exception {
        ActivityController<WebGameActivity> game = Harness.startGame(false, "wpk", false);
        Harness.await("login", () -> game.get().isFinishing());
        assertEquals("login", shadowOf(game.get()).getNextStartedActivity().getStringExtra("target"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("会员未生效或已到期"));
    }

    @Test public void refusedGuardShowsTheSafetyScreen() throws Exception {
        Harness.prepare(true, false);
        Harness.backend().setGuardMode("refuse");
        WebGameActivity activity = Harness.launch("wpk").get();
        Harness.await("guard screen", () -> Harness.texts(activity).contains("安全卫士"));
        assertTrue(Harness.texts(activity).contains("当前环境存在风险，已拒绝进入"));
        assertNotNull(Harness.find(activity, Button.class, "网络检测"));
    }
}
