package com.lordalor.web.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lordalor.test.Harness;
import com.wp.hook.state.HudState;
import com.wp.ui.userdetail.UserDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppHudControllerTest {
    private Activity activity;
    private FrameLayout host;

    private InAppHudController start() throws Exception {
        Context context = Harness.freshApp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new FrameLayout(activity);
        activity.setContentView(host);
        HudState state = HudState.get();
        state.updateSeat(context, "dpzx:p5", 2, "Gus");
        state.updateSeat(context, "7001", 1, "Hal");
        InAppHudController hud = new InAppHudController(activity, host);
        hud.start();
        Harness.advance(1000);
        return hud;
    }

    private List<View> seatViews(boolean visibleOnly) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            if (!(child instanceof TextView) && (!visibleOnly || child.getVisibility() == View.VISIBLE)) out.add(child);
        }
        return out;
    }

    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test public void seatsFollowHudStateAndHideToggles() throws Exception {
        start();
        assertEquals(2, seatViews(true).size());
        HudState.get().updateSeat(activity, "7002", 3, "Ian");
        Harness.advance(1000);
        assertEquals(3, seatViews(true).size());

        TextView control = Harness.find(activity, TextView.class, "隐藏");
        control.performClick();
        assertTrue(seatViews(true).isEmpty());
        assertEquals("显示", control.getText().toString());
        control.performClick();
        assertEquals(3, seatViews(true).size());
    }

    @Test public void tapOpensThePlayerAndDragIsSaved() throws Exception {
        start();
        seatViews(true).get(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("7001", opened.getStringExtra("userId"));
        assertNull(opened.getStringExtra("gamePlatform"));
        seatViews(true).get(1).performClick();
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("p5", opened.getStringExtra("userId"));
        assertEquals("dpzx", opened.getStringExtra("gamePlatform"));

        View seat = seatViews(true).get(0);
        seat.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        seat.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 50));
        seat.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 30, 50));
        int saved = activity.getSharedPreferences("wehudweb_in_app_hud", Context.MODE_PRIVATE).getInt("seat_0_y", -1);
        assertEquals(((FrameLayout.LayoutParams) seat.getLayoutParams()).topMargin, saved);
        assertTrue(saved > 0);
    }
}
