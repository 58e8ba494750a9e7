/* Stand-in for GeckoView (a browser engine Maven Central does not serve): only what the app calls. */
package org.mozilla.geckoview;

public final class GeckoRuntimeSettings {
    public final boolean remoteDebuggingEnabled;
    public final String configFilePath;

    private GeckoRuntimeSettings(Builder builder) {
        remoteDebuggingEnabled = builder.remoteDebugging;
        configFilePath = builder.configFilePath;
    }

    public static final class Builder {
        private boolean remoteDebugging;
        private String configFilePath;

        public Builder remoteDebuggingEnabled(boolean enabled) { remoteDebugging = enabled; return this; }

        public Builder configFilePath(String path) { configFilePath = path; return this; }

        public GeckoRuntimeSettings build() { return new GeckoRuntimeSettings(this); }
    }
}
