package com.lordalor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.Button;

import com.lordalor.test.Harness;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LinesTest {
    private static SharedPreferences lines(String platform) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                "dpzx".equals(platform) ? "lordalor_web_lines_dpzx" : "lordalor_web_lines", Context.MODE_PRIVATE);
    }

    private static String loadedUrl(WebGameActivity activity) throws Exception {
        Harness.await("web view", () -> Harness.find(activity, WebView.class, null) != null);
        return shadowOf(Harness.find(activity, WebView.class, null)).getLastLoadedUrl();
    }

    private static AlertDialog openPicker(WebGameActivity activity) {
        Harness.find(activity, Button.class, "线路").performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test public void configuredLinesReplaceTheBuiltInOnesAndAManualPickIsKept() throws Exception {
        WebGameActivity activity = Harness.startGame(true, "wpk", true).get();
        assertEquals("https://h5.wpk.com/", loadedUrl(activity));
        assertTrue(lines("wpk").getString("cached_config", "").contains("wpk-2"));
        AlertDialog picker = openPicker(activity);
        CharSequence[] items = shadowOf(picker).getItems();
        assertEquals(3, items.length);
        assertTrue(items[1].toString(), items[1].toString().startsWith("WPK 线路1") && items[1].toString().endsWith("当前"));
        shadowOf(picker).clickOnItem(2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.advance(100);
        assertEquals("wpk-2", lines("wpk").getString("selected_line", ""));
        assertEquals("https://h5.sxkxys.com/", loadedUrl(activity));
    }

    @Test public void savedChoiceWinsOverTheRecommendedLine() throws Exception {
        Harness.prepare(true, true);
        lines("wpk").edit().putString("selected_line", "wpk-2").commit();
        assertEquals("https://h5.sxkxys.com/", loadedUrl(Harness.launch("wpk").get()));
    }

    @Test public void failedLineFailsOverAndCoolsDown() throws Exception {
        WebGameActivity activity = Harness.startGame(true, "wpk", true).get();
        loadedUrl(activity);
        WebView first = Harness.find(activity, WebView.class, null);
        shadowOf(first).getWebViewClient().onPageStarted(first, "https://h5.wpk.com/", null);
        Harness.advance(15_100);
        Harness.advance(300);
        assertEquals("https://h5.sxkxys.com/", loadedUrl(activity));
        assertTrue(lines("wpk").getString("line_failure_times", "").contains("wpk-1"));
        activity.finish();
        assertEquals("https://h5.sxkxys.com/", loadedUrl(Harness.launch("wpk").get()));
    }

    @Test public void dpzxPickerShowsEachLinesProbe() throws Exception {
        WebGameActivity activity = Harness.startGame(true, "dpzx", true).get();
        assertEquals("https://h5.dpzx.com/", loadedUrl(activity));
        String item = shadowOf(openPicker(activity)).getItems()[1].toString();
        assertTrue(item, item.startsWith("德扑之星线路1"));
        assertFalse(item, Arrays.asList("暂无检测结果（仍可选择）", "ms").stream().anyMatch(item::contains));
    }
}
