package com.wp.hook.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Counts, per seat identity, the consecutive action rosters that did not include it. A seat is
 * confirmed absent after {@code actionRosterConfirmations} rosters that came with a showdown
 * (the roster of a settled hand), or after {@code singleSeatConfirmations} other rosters.
 */
final class SeatAbsenceTracker {
    private final int actionRosterConfirmations;
    private final int singleSeatConfirmations;
    private final Map<String, Integer> missing = new HashMap<>();
    private String roomId = "";

    SeatAbsenceTracker(int actionRosterConfirmations, int singleSeatConfirmations) {
        this.actionRosterConfirmations = actionRosterConfirmations;
        this.singleSeatConfirmations = singleSeatConfirmations;
    }

    synchronized ArrayList<String> observe(String room, Collection<String> current,
                                           Collection<String> incoming, int confirmedPlayerCount) {
        ArrayList<String> confirmed = new ArrayList<>();
        String observedRoom = room == null ? "" : room;
        if (!observedRoom.equals(roomId)) {
            missing.clear();
            roomId = observedRoom;
        }
        // An empty roster says nothing about who left.
        if (incoming.isEmpty()) return confirmed;
        int needed = confirmedPlayerCount > 0 ? actionRosterConfirmations : singleSeatConfirmations;
        for (Iterator<String> it = missing.keySet().iterator(); it.hasNext(); ) {
            if (!current.contains(it.next())) it.remove();
        }
        for (String identity : current) {
            if (incoming.contains(identity)) {
                missing.remove(identity);
                continue;
            }
            Integer before = missing.get(identity);
            int count = before == null ? 1 : before + 1;
            missing.put(identity, count);
            if (count >= needed) confirmed.add(identity);
        }
        return confirmed;
    }

    synchronized void forget(Collection<String> identities) {
        for (String identity : identities) missing.remove(identity);
    }

    synchronized void reset() {
        missing.clear();
        roomId = "";
    }
}
