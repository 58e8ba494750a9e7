package com.lordalor.web.capture;

import org.json.JSONObject;

/**
 * Newest-value buffer for live snapshots.
 *
 * <p>Intermediate snapshots replace each other, so only the latest one is kept
 * pending. A finalized snapshot clears any pending checkpoint and is returned
 * for immediate upload.</p>
 */
public final class GameSnapshotUploadBuffer {
  private String pending = "";

  /**
   * Returns a finalized snapshot for immediate upload; an intermediate snapshot is
   * kept pending and an empty string is returned.
   */
  public synchronized String offer(JSONObject snapshot) {
    if (snapshot == null) return "";
    String json = snapshot.toString();
    if (isFinalized(snapshot)) {
      // A completion always supersedes obsolete intermediate checkpoints.
      pending = "";
      return json;
    }
    pending = json;
    return "";
  }

  /** Removes and returns the latest intermediate snapshot awaiting upload. */
  public synchronized String takePending() {
    String value = pending;
    pending = "";
    return value;
  }

  public synchronized void clear() { pending = ""; }

  public static boolean isFinalized(JSONObject snapshot) {
    if (snapshot == null) return false;
    return snapshot.optBoolean("finalized", false)
        || snapshot.optBoolean("isFinal", false)
        || "hand.finalized".equals(snapshot.optString("eventType", ""))
        || "complete".equalsIgnoreCase(snapshot.optString("handStatus", ""));
  }
}
