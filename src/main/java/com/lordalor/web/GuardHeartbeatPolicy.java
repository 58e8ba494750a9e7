package com.lordalor.web;

import java.io.IOException;

/**
 * Counts consecutive transport failures and tells I/O failures apart from
 * other errors.
 */
final class GuardHeartbeatPolicy {
    private int consecutiveTransportFailures;

    int recordTransportFailure() {
        consecutiveTransportFailures++;
        return consecutiveTransportFailures;
    }

    void recordResponse() {
        consecutiveTransportFailures = 0;
    }

    int consecutiveTransportFailures() {
        return consecutiveTransportFailures;
    }

    static boolean isTransportFailure(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof IOException) return true;
            if (current == current.getCause()) break;
        }
        return false;
    }
}
