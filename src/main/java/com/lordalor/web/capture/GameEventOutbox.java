package com.lordalor.web.capture;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durable store for finalized hand events only. */
final class GameEventOutbox {
    private static final String PREFS = "lordalor_dpzx_capture_outbox";
    private static final String KEY_EVENTS = "finalized_events_v1";
    private static final int MAX_EVENTS = 32;

    private final SharedPreferences preferences;

    GameEventOutbox(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    synchronized void save(JSONObject event) {
        if (!"hand.finalized".equals(event.optString("eventType", ""))) return;
        JSONArray source = readArray();
        JSONArray kept = new JSONArray();
        String key = eventKey(event);
        // Keep at most MAX_EVENTS entries, including the new one.
        for (int i = 0; i < source.length(); i++) {
            JSONObject existing = source.optJSONObject(i);
            if (existing != null && !key.equals(eventKey(existing))) kept.put(existing);
        }
        while (kept.length() > MAX_EVENTS - 1) kept.remove(0);
        try {
            kept.put(new JSONObject(event.toString()));
        } catch (Exception clone) {
            return;
        }
        preferences.edit().putString(KEY_EVENTS, kept.toString()).apply();
    }

    synchronized void remove(JSONObject event) {
        JSONArray source = readArray();
        JSONArray kept = new JSONArray();
        String key = eventKey(event);
        for (int i = 0; i < source.length(); i++) {
            JSONObject existing = source.optJSONObject(i);
            if (existing != null && !key.equals(eventKey(existing))) kept.put(existing);
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (kept.length() == 0) editor.remove(KEY_EVENTS);
        else editor.putString(KEY_EVENTS, kept.toString());
        editor.apply();
    }

    synchronized List<JSONObject> load() {
        JSONArray source = readArray();
        ArrayList<JSONObject> events = new ArrayList<JSONObject>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject event = source.optJSONObject(i);
            if (event != null && "hand.finalized".equals(event.optString("eventType", ""))) events.add(event);
        }
        return events;
    }

    static String eventKey(JSONObject event) {
        return event.optString("sessionId", "") + "|" + event.optString("eventId", "");
    }

    private JSONArray readArray() {
        try { return new JSONArray(preferences.getString(KEY_EVENTS, "[]")); }
        catch (Exception reset) { return new JSONArray(); }
    }
}
