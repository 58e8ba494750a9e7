/* Stand-in for GeckoView (a browser engine Maven Central does not serve): only what the app calls. */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public final class WebExtension {
    public final String location;
    public final String id;

    WebExtension(String location, String id) {
        this.location = location;
        this.id = id;
    }

    public interface MessageDelegate {
        default void onConnect(Port port) {}
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {}
        default void onDisconnect(Port port) {}
    }

    public static final class MessageSender {
        public final GeckoSession session;
        public final String url;

        MessageSender(GeckoSession session, String url) {
            this.session = session;
            this.url = url;
        }
    }

    /** One extension port. The app side posts and disconnects; the page side reads and sends. */
    public static final class Port {
        public final MessageSender sender;
        private final List<Object> posted = new ArrayList<>();
        private PortDelegate delegate;
        private boolean disconnected;

        Port(GeckoSession session, String url) { sender = new MessageSender(session, url); }

        public void postMessage(Object message) { if (!disconnected) posted.add(message); }

        public void disconnect() { disconnected = true; }

        public void setDelegate(PortDelegate delegate) { this.delegate = delegate; }

        /** Page side: what the app posted so far. */
        public List<Object> posted() { return new ArrayList<>(posted); }

        /** Page side: delivers a message to the app's delegate. */
        public void send(Object message) {
            if (!disconnected && delegate != null) delegate.onPortMessage(message, this);
        }
    }
}
