/* Stand-in for GeckoView (a browser engine Maven Central does not serve): only what the app calls.
 * A session loads nothing; it records what it is asked to load and hands the registered delegates
 * to whoever plays the page. */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoSession {
    private NavigationDelegate navigationDelegate;
    private ProgressDelegate progressDelegate;
    private ContentDelegate contentDelegate;
    private final SessionController extensions = new SessionController();
    private final List<String> loaded = new ArrayList<>();

    public interface NavigationDelegate {
        final class LoadRequest {
            public final String uri;
            public final boolean isDirectNavigation;

            public LoadRequest(String uri, boolean isDirectNavigation) {
                this.uri = uri;
                this.isDirectNavigation = isDirectNavigation;
            }
        }

        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) { return null; }
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {}
        default void onPageStop(GeckoSession session, boolean success) {}
    }

    public interface ContentDelegate {
        default void onCrash(GeckoSession session) {}
    }

    public static final class SessionController {
        private WebExtension.MessageDelegate messageDelegate;
        private String nativeApp = "";

        public void setMessageDelegate(WebExtension extension, WebExtension.MessageDelegate delegate, String nativeApp) {
            this.messageDelegate = delegate;
            this.nativeApp = nativeApp;
        }
    }

    public void setNavigationDelegate(NavigationDelegate delegate) { navigationDelegate = delegate; }
    public void setProgressDelegate(ProgressDelegate delegate) { progressDelegate = delegate; }
    public void setContentDelegate(ContentDelegate delegate) { contentDelegate = delegate; }
    public NavigationDelegate getNavigationDelegate() { return navigationDelegate; }
    public ProgressDelegate getProgressDelegate() { return progressDelegate; }
    public ContentDelegate getContentDelegate() { return contentDelegate; }
    public SessionController getWebExtensionController() { return extensions; }

    /** No content process to start or end in the stand-in. */
    public void open(GeckoRuntime runtime) { }
    public void close() { }

    public void loadUri(String uri) { loaded.add(uri); }

    /** Page side: every URI the app asked this session to load. */
    public List<String> loadedUris() { return new ArrayList<>(loaded); }

    /** Page side: the extension opens a port to the native app, as its content script would. */
    public WebExtension.Port connect(String nativeApp, String senderUrl) {
        WebExtension.Port port = new WebExtension.Port(this, senderUrl);
        if (extensions.messageDelegate != null && extensions.nativeApp.equals(nativeApp)) {
            extensions.messageDelegate.onConnect(port);
        }
        return port;
    }
}
