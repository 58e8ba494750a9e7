package com.wp.hook.util;

import android.content.Context;

public final class BuglyCrashReporter {
    private BuglyCrashReporter() {}

    public static void initIfAllowed(Context context) {
        // 不集成第三方 SDK
    }
}
