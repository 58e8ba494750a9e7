package com.wp;

import android.app.Application;
import android.content.Context;

import com.wp.hook.state.HudState;
import com.wp.hook.util.AgentConfig;
import com.wp.hook.util.BuglyCrashReporter;

public class BaseApp extends Application {
    private static volatile Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        AgentConfig.initialize(this);
        BuglyCrashReporter.initIfAllowed(this);
        HudState.get().load(this);
    }
}
