package com.lordalor.web;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lordalor.web.capture.CaptureTransport;
import com.wp.hook.environment.EnvironmentGuard;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;

final class GeckoGameEngine {
    interface Sink {
        void onStatus(String message, boolean warning);
        void onEvent(String channel, String payload);
        void onLoadFailure(String message);
    }

    private static GeckoRuntime sharedRuntime;
    private final Activity activity;
    private final WpkWebLine line;
    private final EnvironmentGuard guard;
    private final Sink sink;
    private final GeckoView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<WebExtension.Port, String> ports = new HashMap<>();
    private final Map<WebExtension.Port, CaptureTransport> transports = new HashMap<>();
    private GeckoSession session;
    private boolean disposed;
    private int loggedEvents;

    GeckoGameEngine(Activity activity, WpkWebLine line, EnvironmentGuard guard, Sink sink) {
        this.activity = activity;
        this.line = line;
        this.guard = guard;
        this.sink = sink;
        view = new GeckoView(activity);
    }

    View view() { return view; }

    private static synchronized GeckoRuntime runtime(Activity activity) {
        if (sharedRuntime == null) {
            GeckoRuntimeSettings.Builder builder = new GeckoRuntimeSettings.Builder()
                    .remoteDebuggingEnabled(false);
            String configPath = GeckoRuntimeConfig.softwareRendererConfigPath(
                    activity.getApplicationContext());
            if (configPath != null) builder.configFilePath(configPath);
            sharedRuntime = GeckoRuntime.create(activity.getApplicationContext(),
                    builder.build());
        }
        return sharedRuntime;
    }

    void load() {
        session = new GeckoSession();
        final String envelope;
        try {
            envelope = guard.profile.envelope(line.bridgeHosts, guard.location()).toString();
        } catch (Exception error) {
            sink.onStatus("游戏环境准备失败", true);
            return;
        }
        session.setNavigationDelegate(new GeckoSession.NavigationDelegate() {
            @Override public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession source,
                    LoadRequest request) {
                boolean allowed = request.isDirectNavigation
                        ? permitted(request.uri) : permittedSubresource(request.uri);
                if (!allowed) Log.i("LordaLorGecko", "blocked load: " + request.uri
                        + " direct=" + request.isDirectNavigation);
                return GeckoResult.fromValue(allowed ? AllowOrDeny.ALLOW : AllowOrDeny.DENY);
            }
        });
        session.setProgressDelegate(new GeckoSession.ProgressDelegate() {
            @Override public void onPageStart(GeckoSession source, String url) {
                sink.onStatus("页面加载中…", false);
            }
            @Override public void onPageStop(GeckoSession source, boolean success) {
                Log.i("LordaLorGecko", "page stop success=" + success);
                sink.onStatus(success ? "页面已载入，等待牌桌事件" : "页面未能载入",
                        !success);
                if (!success) sink.onLoadFailure("页面未能载入");
            }
        });
        session.setContentDelegate(new GeckoSession.ContentDelegate() {
            @Override public void onCrash(GeckoSession source) {
                Log.i("LordaLorGecko", "content process crashed");
                sink.onStatus("浏览器进程中断，请返回后重新进入", true);
                sink.onLoadFailure("浏览器进程中断");
            }
        });
        session.open(runtime(activity));
        view.setSession(session);

        runtime(activity).getWebExtensionController()
                .ensureBuiltIn("resource://android/assets/capture/", "capture@lordalor.app")
                .accept(extension -> handler.post(() -> {
                    if (disposed || session == null) return;
                    session.getWebExtensionController()
                            .setMessageDelegate(extension, new Messages(), "lordalor");
                    String url = Uri.parse(line.url).buildUpon()
                            .encodedFragment("lordalor-environment-v1=" + Uri.encode(envelope))
                            .build().toString();
                    session.loadUri(url);
                }), error -> handler.post(() -> {
                    if (disposed) return;
                    sink.onStatus("采集组件加载失败", true);
                    sink.onLoadFailure("采集组件加载失败");
                }));
    }

    private boolean permitted(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equals(uri.getScheme())) return false;
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
            return line.navigationHosts.contains(host) || line.bridgeHosts.contains(host);
        } catch (Exception error) {
            return false;
        }
    }

    private boolean permittedSubresource(String value) {
        try {
            URI uri = new URI(value);
            if ("https".equals(uri.getScheme())) return uri.getUserInfo() == null;
            return "http".equals(uri.getScheme()) && "127.0.0.1".equals(uri.getHost());
        } catch (Exception error) {
            return false;
        }
    }

    private void configure(WebExtension.Port port) {
        try {
            if (!ports.containsKey(port)) return;
            port.postMessage(new JSONObject()
                    .put("kind", "config")
                    .put("allowed", true)
                    .put("nonce", ports.get(port))
                    .put("environment", guard.profile.envelope(line.bridgeHosts, guard.location())));
        } catch (Exception ignored) { }
    }

    void dispose() {
        disposed = true;
        handler.removeCallbacksAndMessages(null);
        for (WebExtension.Port port : new ArrayList<>(ports.keySet())) port.disconnect();
        ports.clear();
        transports.clear();
        if (session != null) {
            session.close();
            session = null;
        }
    }

    private final class Messages implements WebExtension.MessageDelegate {
        @Override public void onConnect(WebExtension.Port port) {
            if (port.sender.session != session) {
                port.disconnect();
                return;
            }
            Log.i("LordaLorGecko", "capture port connected from " + port.sender.url);
            ports.put(port, UUID.randomUUID().toString());
            transports.put(port, new CaptureTransport());
            port.setDelegate(new WebExtension.PortDelegate() {
                @Override public void onPortMessage(Object value, WebExtension.Port source) {
                    if (!(value instanceof JSONObject)) return;
                    JSONObject message = (JSONObject) value;
                    if ("hello".equals(message.optString("kind"))) {
                        Log.i("LordaLorGecko", "capture bridge handshake");
                        configure(source);
                        return;
                    }
                    String expected = ports.get(source);
                    if (expected == null
                            || !expected.equals(message.optString("nonce"))) return;
                    CaptureTransport transport = transports.get(source);
                    if (transport == null) return;
                    long sequence = message.optLong("sequence");
                    if (transport.accept(sequence) < 0) return;
                    String channel = message.optString("channel");
                    String payload = message.optString("payload");
                    if (loggedEvents++ < 12) {
                        Log.i("LordaLorGecko", "capture event: " + channel
                                + " bytes=" + payload.length());
                    }
                    handler.post(() -> {
                        if (!disposed) sink.onEvent(channel, payload);
                    });
                }
                @Override public void onDisconnect(WebExtension.Port source) {
                    Log.i("LordaLorGecko", "capture port disconnected");
                    ports.remove(source);
                    transports.remove(source);
                }
            });
            configure(port);
        }
    }
}
