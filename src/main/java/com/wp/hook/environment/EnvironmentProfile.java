package com.wp.hook.environment;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The environment settings that EnvironmentGuard checks with, kept in the app's preferences:
 * the location source ("device" or "ip") and the ipWatch, sameCity and gpsWatch flags.
 */
public final class EnvironmentProfile {
    private static final String PREFS = "lordalor_environment_profile";
    private static final String[] FLAGS = {"ipWatch", "sameCity", "gpsWatch"};

    private final SharedPreferences preferences;

    public EnvironmentProfile(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String source() {
        return "ip".equals(preferences.getString("source", "device")) ? "ip" : "device";
    }

    public boolean flag(String name) {
        return preferences.getBoolean(name, false);
    }

    /** Changes whenever the source or a flag changes. */
    public String revision() {
        StringBuilder out = new StringBuilder(source());
        for (String name : FLAGS) out.append(flag(name) ? '1' : '0');
        return out.toString();
    }

    /** A stable id for this install, made on first use. */
    public synchronized String marker() {
        String marker = preferences.getString("marker", "");
        if (marker.length() == 0) {
            marker = UUID.randomUUID().toString();
            preferences.edit().putString("marker", marker).apply();
        }
        return marker;
    }

    /** What the game page is handed: version, trusted hosts, location and the settings. */
    public JSONObject envelope(List<String> bridgeHosts, JSONObject location) throws JSONException {
        JSONObject flags = new JSONObject();
        for (String name : FLAGS) flags.put(name, flag(name));
        return new JSONObject()
                .put("version", 1)
                .put("hosts", new JSONArray(bridgeHosts))
                .put("location", location == null ? JSONObject.NULL : location)
                .put("source", source())
                .put("revision", revision())
                .put("flags", flags);
    }
}
