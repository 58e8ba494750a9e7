package com.wp.hook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordalor.test.Harness;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackendTransportTest {
    @Before public void setUp() throws Exception {
        Harness.login(Harness.freshApp(), Harness.newAccount(false));
    }

    @Test public void errorStatusIsRaisedWithItsCode() throws Exception {
        try {
            BackendApi.noticeDetail(999);
            fail("a 404 must not read as a body");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("404"));
        }
    }

    @Test public void uploadEnvelopeReachesTheBackendIntact() throws Exception {
        JSONObject event = new JSONObject().put("schemaVersion", 3).put("gamePlatform", "dpzx")
                .put("eventType", "table.snapshot").put("eventId", "e-1").put("note", "中文 & symbols \"quoted\"")
                .put("players", new JSONArray().put(new JSONObject().put("playerId", "p1").put("seatIndex", 1)));
        BackendApi.captureV3Data(event);
        JSONObject received = Harness.backend().uploads().get(Harness.backend().uploads().size() - 1);
        assertEquals(event.toString(), received.toString());
    }
}
