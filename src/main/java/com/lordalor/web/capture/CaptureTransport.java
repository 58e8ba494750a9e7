package com.lordalor.web.capture;

/** Tracks the last accepted transport sequence number. */
public final class CaptureTransport {
    private long sequence;

    /**
     * Returns -1 for a non-positive or non-advancing sequence, 1 when a forward gap
     * is observed, and 0 for the directly following sequence.
     */
    public int accept(long eventSequence) {
        if (eventSequence <= 0 || eventSequence <= sequence) return -1;
        int gap = eventSequence != sequence + 1 ? 1 : 0;
        sequence = eventSequence;
        return gap;
    }

    public void reset() { sequence = 0; }
}
