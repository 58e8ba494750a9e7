package com.wp.hook.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wp.hook.state.HudState;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class RoomRulesTest {
    @Test public void roomTransitionPolicy() {
        assertTrue(RoomTransitionPolicy.shouldKeepExistingSeats("R1", "R2", 3, 0));
        assertFalse(RoomTransitionPolicy.shouldKeepExistingSeats("R1", "R2", 3, 3));
        assertFalse(RoomTransitionPolicy.shouldKeepExistingSeats("R1", "R2", 0, 0));
        assertFalse(RoomTransitionPolicy.shouldKeepExistingSeats("R1", "", 3, 0));
        assertFalse(RoomTransitionPolicy.shouldKeepExistingSeats("", "R2", 3, 0));
        assertTrue(RoomTransitionPolicy.isCompleteRoster(true, true, 0, 2));
        assertTrue(RoomTransitionPolicy.isCompleteRoster(true, false, 2, 2));
        assertFalse(RoomTransitionPolicy.isCompleteRoster(true, false, 6, 2));
        assertFalse(RoomTransitionPolicy.isCompleteRoster(false, true, 2, 2));
        assertFalse(RoomTransitionPolicy.shouldApplyActions(true, 3, false));
        assertTrue(RoomTransitionPolicy.shouldApplyActions(true, 0, false));
    }

    @Test public void seatLeavesAfterItsCountAndComesBackClean() {
        SeatAbsenceTracker tracker = new SeatAbsenceTracker(3, 5);
        List<String> seated = Arrays.asList("1:a", "2:b");
        List<String> onlyA = Collections.singletonList("1:a");
        assertTrue(tracker.observe("R", seated, Collections.<String>emptyList(), 0).isEmpty());
        assertTrue(tracker.observe("R", seated, onlyA, 1).isEmpty());
        assertTrue(tracker.observe("R", seated, onlyA, 1).isEmpty());
        assertEquals(Collections.singletonList("2:b"), tracker.observe("R", seated, onlyA, 1));
        tracker.forget(Collections.singletonList("2:b"));
        for (int i = 0; i < 4; i++) assertTrue(tracker.observe("R", seated, onlyA, 0).isEmpty());
        assertTrue(tracker.observe("R", seated, seated, 0).isEmpty());
        assertTrue("seen again: the count starts over", tracker.observe("R", seated, onlyA, 0).isEmpty());
        assertTrue("another room starts over", tracker.observe("R2", seated, onlyA, 1).isEmpty());
    }

    @Test public void membershipRules() throws Exception {
        HudState state = HudState.get();
        state.applyMembershipJson(new JSONObject().put("data", new JSONObject()
                .put("vipActive", true).put("vipUntil", "2020-01-01 00:00:00").put("memberStatus", "active")), 1L);
        assertFalse(state.isVipUsableNow());
        assertEquals("expired", state.memberStatus);
        assertEquals("https://api.backend.example", HudState.normalizeBackendBaseUrl("http://backend.lordalor.test"));
        assertEquals("https://api.backend.example", HudState.normalizeBackendBaseUrl("https://127.0.0.1:8443"));
        assertEquals("https://backend.lordalor.test:8443", HudState.normalizeBackendBaseUrl("https://backend.lordalor.test:8443/"));
    }
}
