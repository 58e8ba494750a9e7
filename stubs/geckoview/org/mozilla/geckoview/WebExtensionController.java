/* Stand-in for GeckoView (a browser engine Maven Central does not serve): only what the app calls. */
package org.mozilla.geckoview;

public final class WebExtensionController {
    /** Installs nothing: the built-in extension is handed back at once. */
    public GeckoResult<WebExtension> ensureBuiltIn(String location, String id) {
        return GeckoResult.fromValue(new WebExtension(location, id));
    }
}
