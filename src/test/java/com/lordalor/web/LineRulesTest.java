package com.lordalor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineRulesTest {
    private static JSONObject line(String id, String url) throws Exception {
        return new JSONObject().put("id", id).put("url", url);
    }

    @Test public void parsingKeepsOnlySafeDistinctLines() throws Exception {
        JSONArray lines = new JSONArray()
                .put(line("a", "https://h5.example.com/").put("navigationHosts", new JSONArray().put("cdn.example.com").put("10.0.0.1:80"))
                        .put("bridgeHosts", new JSONArray().put("cdn.example.com").put("evil.example.net")))
                .put(line("b", "http://plain.example.com/"))
                .put(line("c", "https://user@h5.example.org/"))
                .put(line("d", "https://h5.example.org:8443/"))
                .put(line("a", "https://other.example.com/"))
                .put(line("e", "https://h5.example.com/"))
                .put(line("f", "https://dz.example.cn/").put("gamePlatform", "DPZX").put("available", true).put("latencyMs", 80));
        String body = new JSONObject().put("code", 200).put("data", new JSONObject().put("lines", lines)
                .put("bridgeEnabled", false).put("captureEnabled", true)).toString();
        List<WpkWebLine> parsed = WpkWebLine.parseResponse(body);
        assertEquals(2, parsed.size());
        WpkWebLine first = parsed.get(0);
        assertEquals("[h5.example.com, cdn.example.com]", first.navigationHosts.toString());
        assertEquals("[cdn.example.com]", first.bridgeHosts.toString());
        assertTrue(first.allowsNavigation(Uri.parse("https://cdn.example.com/x")));
        assertFalse(first.allowsBridge(Uri.parse("https://h5.example.com/")));
        assertFalse(first.allowsNavigation(Uri.parse("https://cdn.example.com:444/")));
        assertEquals("dpzx-laya-v1", parsed.get(1).adapterId);
        assertEquals(80, parsed.get(1).latencyMs);

        assertFalse(WpkWebLine.parseWpkResponse(body).bridgeEnabled);
        WpkWebLine.Config dpzx = WpkWebLine.parseGameResponse(body, "dpzx");
        assertEquals(1, dpzx.lines.size());
        assertTrue(dpzx.captureEnabled);
        try {
            WpkWebLine.parseResponse("{\"code\":500,\"msg\":\"关闭\"}");
            fail("an error code must not read as no lines");
        } catch (Exception expected) {
            assertEquals("关闭", expected.getMessage());
        }
    }
}
