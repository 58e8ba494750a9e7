package com.wp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lordalor.test.Harness;
import com.lordalor.web.WebGameActivity;
import com.wp.hook.MainActivity;
import com.wp.hook.diagnostics.NetworkDiagnosticsActivity;
import com.wp.hook.state.HudState;
import com.wp.hook.util.BackendApi;
import com.wp.ui.userdetail.UserDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static MainActivity loginWith(String phone, String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText[] fields = new EditText[2];
        int found = 0;
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            if (view instanceof EditText && found < 2) fields[found++] = (EditText) view;
        }
        fields[0].setText(phone);
        fields[1].setText(password);
        Harness.find(activity, Button.class, "登录").performClick();
        return activity;
    }

    @Test public void loginLandsOnTheGameChoice() throws Exception {
        Harness.freshApp();
        String phone = Harness.newAccount(false);
        MainActivity activity = loginWith(phone, "secret123");
        Harness.await("game choice", () -> Harness.texts(activity).contains("选择游戏"));
        assertEquals(phone, HudState.get().loginAccount);
        assertTrue(Harness.texts(activity).contains("会员未开通或已到期"));
        Harness.find(activity, Button.class, "进入 德扑之星").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebGameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dpzx", next.getStringExtra("gamePlatform"));
    }

    @Test public void emptyFieldAndWrongPasswordAreRefused() throws Exception {
        Harness.freshApp();
        String phone = Harness.newAccount(false);
        assertTrue(Harness.texts(loginWith(phone, "")).contains("请输入手机号和密码"));
        MainActivity wrong = loginWith(phone, "not-it");
        Harness.await("refusal", () -> Harness.texts(wrong).contains("登录失败: 手机号或密码错误"));
        assertEquals("", HudState.get().loginToken);
    }

    @Test public void userDetailShowsTheSeatAndItsAiSummary() throws Exception {
        Context context = Harness.freshApp();
        Harness.login(context, Harness.newAccount(true));
        BackendApi.captureV3Data(new JSONObject().put("schemaVersion", 3).put("gamePlatform", "dpzx")
                .put("eventType", "hand.finalized").put("eventId", "ud-1").put("sessionId", "ud")
                .put("players", new JSONArray().put(new JSONObject().put("playerId", "q1").put("seatIndex", 4)
                        .put("nickname", "Kim")))
                .put("actions", new JSONArray().put(new JSONObject().put("playerId", "q1").put("action", "call"))));
        HudState.get().updateSeat(context, "dpzx:q1", 4, "Kim");
        HudState.get().updateSeatStats(context, "dpzx:q1", "Kim", "H:1 V:100 P:0", "{}");
        Intent intent = new Intent(context, UserDetailActivity.class).putExtra("userId", "q1").putExtra("gamePlatform", "dpzx");
        UserDetailActivity activity = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
        assertTrue(Harness.texts(activity).contains("Kim"));
        assertTrue(Harness.texts(activity).contains("H:1   V:100   P:0"));
        Harness.await("no summary yet", () -> Harness.texts(activity).contains("暂无 AI 总结"));
        Harness.find(activity, Button.class, "生成新的 AI 总结").performClick();
        Harness.await("summary", () -> Harness.texts(activity).stream().anyMatch(t -> t.startsWith("Kim 共 1 手，入池率 100%")));
    }

    @Test public void networkCheckShowsSuccessAndTheErrorWhenTheBackendIsDown() throws Exception {
        Harness.freshApp();
        NetworkDiagnosticsActivity up = Robolectric.buildActivity(NetworkDiagnosticsActivity.class).setup().get();
        Harness.await("success", () -> Harness.texts(up).stream().anyMatch(t -> t.startsWith("服务连接正常")));
        HudState.get().backendBaseUrl = "https://" + com.lordalor.stub.BackendStub.HOST + ":1";
        NetworkDiagnosticsActivity down = Robolectric.buildActivity(NetworkDiagnosticsActivity.class).setup().get();
        Harness.await("failure", () -> Harness.texts(down).stream().anyMatch(t -> t.startsWith("服务连接失败")));
    }
}
