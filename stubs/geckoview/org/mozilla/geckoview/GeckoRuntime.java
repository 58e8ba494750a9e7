/* Stand-in for GeckoView (a browser engine Maven Central does not serve): only what the app calls. */
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    public final GeckoRuntimeSettings settings;
    private final WebExtensionController extensions = new WebExtensionController();

    private GeckoRuntime(GeckoRuntimeSettings settings) { this.settings = settings; }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(settings);
    }

    public WebExtensionController getWebExtensionController() { return extensions; }
}
