package com.lordalor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lordalor.test.Harness;
import com.lordalor.web.WebGameActivity;
import com.wp.hook.MainActivity;
import com.wp.hook.util.BackendApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: the backend stand-in and the launcher under Robolectric, which plays
 * the device. Prints each screen; with -Dphone and -Dpassword it signs that new account up on the
 * stand-in, logs in, and goes on to the WPK table as the user would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        Harness.freshApp();
        System.out.println("LordaLor backend stand-in: " + Harness.backend().base());
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(launcher);
        String phone = System.getProperty("phone", "");
        String password = System.getProperty("password", "");
        if (phone.isEmpty()) return;

        String uuid = "start-" + System.nanoTime();
        JSONObject captcha = new JSONObject(BackendApi.captchaImage(uuid));
        System.out.println("captcha image: " + captcha.getString("img").length() + " base64 characters");
        JSONObject signup = new JSONObject(BackendApi.register(phone, password, "", "", "",
                Harness.backend().captchaCode(uuid), uuid));
        System.out.println("register: " + signup.optString("msg"));

        List<EditText> fields = new ArrayList<>();
        collectFields(launcher.getWindow().getDecorView(), fields);
        fields.get(0).setText(phone);
        fields.get(1).setText(password);
        Harness.find(launcher, Button.class, "登录").performClick();
        Harness.await("login", () -> Harness.find(launcher, Button.class, "进入 WPK") != null
                || Harness.texts(launcher).stream().anyMatch(text -> text.startsWith("登录失败")));
        print(launcher);
        Button wpk = Harness.find(launcher, Button.class, "进入 WPK");
        if (wpk == null) return;

        wpk.performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        WebGameActivity game = Robolectric.buildActivity(WebGameActivity.class, next).setup().get();
        Harness.await("game start", () -> game.isFinishing() || Harness.find(game, Button.class, "线路") != null);
        print(game);
        if (!game.isFinishing()) return;
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        print(Robolectric.buildActivity(MainActivity.class, shadowOf(game).getNextStartedActivity()).setup().get());
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printViews(activity.getWindow().getDecorView());
    }

    private static void printViews(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            System.out.println("  [" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof Button) {
            System.out.println("  (" + ((Button) view).getText() + ")");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printViews(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void collectFields(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectFields(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
