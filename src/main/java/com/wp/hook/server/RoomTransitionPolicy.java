package com.wp.hook.server;

/**
 * Room switching rules: a candidate room keeps the current seats until a complete roster
 * confirms it, and actions of an unconfirmed room are not applied to the current seats.
 */
public final class RoomTransitionPolicy {
    private RoomTransitionPolicy() {}

    /**
     * True while an event names another room than the current one, seats are shown, and no
     * complete roster of the new room came with it.
     */
    public static boolean shouldKeepExistingSeats(String currentRoomId, String incomingRoomId,
                                                  int currentSeatCount, int completeIncomingSeatCount) {
        String current = currentRoomId == null ? "" : currentRoomId;
        String incoming = incomingRoomId == null ? "" : incomingRoomId;
        return current.length() > 0 && incoming.length() > 0 && !incoming.equals(current)
                && currentSeatCount > 0 && completeIncomingSeatCount <= 0;
    }

    /**
     * A named roster is complete when it comes from the current-room info, or when it holds as
     * many seats as the room says it has players.
     */
    public static boolean isCompleteRoster(boolean hasNamedRoster, boolean fromCurrentRoomInfo,
                                           int roomPlayerCount, int seatCount) {
        if (!hasNamedRoster || seatCount <= 0) return false;
        return fromCurrentRoomInfo || (roomPlayerCount > 0 && seatCount >= roomPlayerCount);
    }

    public static boolean shouldApplyActions(boolean roomChanged, int currentSeatCount, boolean completeRoster) {
        return !roomChanged || completeRoster || currentSeatCount == 0;
    }
}
