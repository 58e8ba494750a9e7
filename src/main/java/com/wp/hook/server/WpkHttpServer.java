package com.wp.hook.server;

import android.content.Context;
import android.content.Intent;

import com.wp.hook.HudService;
import com.wp.hook.state.HudState;
import com.wp.hook.util.CryptoUtils;
import com.wp.hook.util.HttpUtils;
import com.wp.hook.util.UploadEnvelopeCrypto;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WpkHttpServer {
    public static final int PORT = 8990;

    private static volatile WpkHttpServer shared;

    private final Context context;
    private Thread serverThread;
    private ServerSocket serverSocket;
    private ThreadPoolExecutor clientExecutor;
    private ThreadPoolExecutor taskExecutor;
    private volatile boolean running;

    public WpkHttpServer(Context context) {
        this.context = context.getApplicationContext();
    }

    public static String ingestRoomData(Context context, String json) {
        WpkHttpServer server = shared;
        if (server == null) {
            synchronized (WpkHttpServer.class) {
                if (shared == null) {
                    WpkHttpServer created = new WpkHttpServer(context);
                    created.running = true;
                    created.taskExecutor = newBoundedExecutor("LordaLor-bg", 3, 48);
                    shared = created;
                }
                server = shared;
            }
        }
        Response response = server.handleRoomData(json == null ? "" : json);
        return "HTTP/1.1 " + response.status + " local-ingest";
    }

    public static void shutdownShared() {
        WpkHttpServer current = shared;
        shared = null;
        if (current != null) {
            current.running = false;
            current.shutdownExecutors();
        }
    }

    public synchronized void start() throws Exception {
        if (running) {
            return;
        }
        running = true;
        clientExecutor = newBoundedExecutor("LordaLor-HTTP-client", 4, 32);
        taskExecutor = newBoundedExecutor("LordaLor-bg", 3, 48);
        HudState.get().ensureLocalHttpToken(context);
        try {
            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
            serverThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    acceptLoop();
                }
            }, "LordaLor-HTTP");
            serverThread.start();
            HudState.get().log(context, "本地服务已启动: 127.0.0.1:" + PORT + "，已启用本地 token 鉴权");
        } catch (Exception e) {
            running = false;
            closeServerSocket();
            shutdownExecutors();
            throw e;
        }
    }

    public synchronized void stop() {
        running = false;
        closeServerSocket();
        shutdownExecutors();
        HudState.get().log(context, "本地服务已停止");
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket socket = serverSocket.accept();
                executeClient(socket);
            } catch (Exception e) {
                if (running) {
                    HudState.get().log(context, "HTTP accept 异常: " + e.getMessage());
                }
            }
        }
    }

    private void executeClient(Socket socket) {
        final ThreadPoolExecutor executor = clientExecutor;
        if (executor == null || executor.isShutdown()) {
            closeSocket(socket);
            return;
        }
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    handle(socket);
                }
            });
        } catch (RejectedExecutionException e) {
            try {
                write(socket.getOutputStream(), json(503, "{\"code\":503,\"msg\":\"server busy\"}"));
            } catch (Exception ignored) {
            }
            closeSocket(socket);
            HudState.get().log(context, "HTTP 请求过多，已拒绝新连接");
        }
    }

    private boolean executeTask(String name, Runnable task) {
        ThreadPoolExecutor executor = taskExecutor;
        if (!running || executor == null || executor.isShutdown()) {
            return false;
        }
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            HudState.get().log(context, name + "任务过多，已跳过");
            return false;
        }
    }

    private static ThreadPoolExecutor newBoundedExecutor(String prefix, int threads, int queueSize) {
        return new ThreadPoolExecutor(
            threads,
            threads,
            30L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(queueSize),
            new NamedThreadFactory(prefix),
            new ThreadPoolExecutor.AbortPolicy()
        );
    }

    private void shutdownExecutors() {
        if (clientExecutor != null) {
            clientExecutor.shutdownNow();
            clientExecutor = null;
        }
        if (taskExecutor != null) {
            taskExecutor.shutdownNow();
            taskExecutor = null;
        }
        synchronized (this) {
            statsFetchRunning = false;
        }
    }

    private void closeServerSocket() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception ignored) {
        }
        serverSocket = null;
    }

    private static void closeSocket(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ignored) {
        }
    }

    private void handle(Socket socket) {
        try {
            socket.setSoTimeout(10000);
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            String headerText = readHeaders(in);
            if (headerText.length() == 0) {
                socket.close();
                return;
            }
            String[] lines = headerText.split("\r\n");
            String[] requestLine = lines[0].split(" ");
            String method = requestLine.length > 0 ? requestLine[0] : "GET";
            String target = requestLine.length > 1 ? requestLine[1] : "/";
            Map<String, String> headers = parseHeaders(lines);
            int contentLength = 0;
            for (int i = 1; i < lines.length; i++) {
                int pos = lines[i].indexOf(':');
                if (pos > 0) {
                    String key = lines[i].substring(0, pos).trim().toLowerCase(Locale.US);
                    if ("content-length".equals(key)) {
                        contentLength = Integer.parseInt(lines[i].substring(pos + 1).trim());
                    }
                }
            }
            if (!socket.getInetAddress().isLoopbackAddress()) {
                write(socket.getOutputStream(), json(403, "{\"code\":403,\"msg\":\"loopback only\"}"));
                return;
            }
            if (contentLength < 0 || contentLength > MAX_BODY_BYTES) {
                write(socket.getOutputStream(), json(413, "{\"code\":413,\"msg\":\"request body too large\"}"));
                return;
            }
            byte[] bodyBytes = readBody(in, contentLength);
            String body = new String(bodyBytes, StandardCharsets.UTF_8);
            Response response = dispatch(method, target, body, headers);
            write(socket.getOutputStream(), response);
        } catch (Exception e) {
            try {
                write(socket.getOutputStream(), json(500, "{\"code\":500,\"msg\":\"" + escape(e.getMessage()) + "\"}"));
            } catch (Exception ignored) {
            }
            HudState.get().log(context, "HTTP 处理异常: " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private Response dispatch(String method, String target, String body, Map<String, String> headers) throws Exception {
        int q = target.indexOf('?');
        String path;
        String query = "";
        if (q >= 0) {
            path = target.substring(0, q);
            query = target.substring(q + 1);
        } else {
            path = target;
        }
        path = decode(path);
        Map<String, String> params = parseQuery(query);
        if (!isAuthorized(path, headers, params)) {
            HudState.get().log(context, "HTTP 拒绝未授权请求: " + method + " " + path);
            return json(401, "{\"code\":401,\"msg\":\"missing or invalid local token\"}");
        }
        if ("/".equals(path)) {
            return handleRoot(method, params, body);
        }
        if (path.startsWith("/wp/deviceId/")) {
            return handleDevice(stripPathValue(path, "/wp/deviceId/"), params);
        }
        if (path.startsWith("/wp/token/")) {
            return handleToken(stripPathValue(path, "/wp/token/"));
        }
        if (path.startsWith("/wp/room/")) {
            return handleRoom(stripPathValue(path, "/wp/room/"), params);
        }
        if ("/wp/setCurRoomInfo".equals(path) || "/wp/setCurRoomInfo/".equals(path)) {
            return handleSetCurRoom(params, body);
        }
        if ("/wp/roomData".equals(path) || "/wp/roomData/".equals(path)) {
            return handleRoomData(body);
        }
        HudState.get().log(context, method + " " + path + " 未匹配");
        return json(404, "{\"code\":404,\"msg\":\"not found\"}");
    }

    private Response handleRoot(String method, Map<String, String> params, String body) {
        HudState state = HudState.get();
        try {
            JSONObject json = body.length() == 0 ? new JSONObject() : new JSONObject(body);
            String action = firstNonEmpty(params.get("action"), json.optString("action", ""));
            String devId = firstNonEmpty(
                    params.get("devId"),
                    params.get("deviceId"),
                    json.optString("devId", ""),
                    json.optString("deviceId", "")
            );
            if (devId.length() == 0) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    devId = firstNonEmpty(data.optString("devId", ""), data.optString("deviceId", ""));
                }
            }
            if (devId.length() > 0) {
                state.account.devId = devId;
                state.save(context);
            }
            state.log(context, "root " + method + " action=" + action + "，设备标识已脱敏");
        } catch (Exception e) {
            state.log(context, "root " + method + " 请求体解析失败，原始内容未记录");
        }
        HudService.requestOverlayRefresh();
        return json(200, "{\"code\":0,\"msg\":\"ok\",\"success\":true,\"hwnd\":true,\"data\":{\"hwnd\":true,\"success\":true}}");
    }

    private Response handleDevice(String pathValue, Map<String, String> params) {
        HudState state = HudState.get();
        synchronized (state) {
            state.account.devId = pathValue;
            state.account.userId = value(params, "userId", state.account.userId);
            state.account.sessionToken = "";
            state.account.lang = value(params, "lang", state.account.lang);
            state.account.deviceType = value(params, "deviceType", state.account.deviceType);
            state.account.idfa = value(params, "idfa", state.account.idfa);
            state.account.platform = value(params, "platform", state.account.platform);
            state.account.channel = value(params, "channel", state.account.channel);
            state.save(context);
        }
        state.log(context, "设备初始化完成，账号标识已脱敏");
        asyncRegisterDevice(effectiveDeviceId(state), state.account.userId);
        HudService.requestOverlayRefresh();
        return ok();
    }

    private Response handleToken(String pathValue) {
        HudState state = HudState.get();
        state.account.sessionToken = "";
        state.save(context);
        state.log(context, "已忽略目标应用 sessionToken，避免保存或复用账号凭据");
        HudService.requestOverlayRefresh();
        return ok();
    }

    private static final long HEARTBEAT_ROOM_SWITCH_MS = 2000L;
    private static final long HEARTBEAT_CURRENT_ROOM_STALE_MS = 3000L;
    private static final int HEARTBEAT_ROOM_SWITCH_COUNT = 3;
    private static final int SINGLE_SEAT_ABSENCE_CONFIRMATIONS = 5;
    private static final int ACTION_ROSTER_ABSENCE_CONFIRMATIONS = 3;
    private String pendingHeartbeatRoomId = "";
    private int pendingHeartbeatCount = 0;
    private long pendingHeartbeatFirstMillis = 0L;
    private final SeatAbsenceTracker seatAbsenceTracker = new SeatAbsenceTracker(
            ACTION_ROSTER_ABSENCE_CONFIRMATIONS,
            SINGLE_SEAT_ABSENCE_CONFIRMATIONS
    );

    private Response handleRoom(String pathRoomId, Map<String, String> params) {
        HudState state = HudState.get();
        String event = params.get("status");
        if ("exitroom".equals(event)) {
            resetPendingHeartbeatRoom();
            seatAbsenceTracker.reset();
            state.log(context, "退出房间清空座位: room=" + maskRoomId(state.currentRoomId) + " seats=" + state.seats.size());
            state.clearRoom(context);
            state.log(context, "退出房间");
        } else {
            boolean keepCurrent = RoomTransitionPolicy.shouldKeepExistingSeats(
                    state.currentRoomId,
                    pathRoomId,
                    state.seats.size(),
                    0
            );
            if ("inroombeat".equals(event) && keepCurrent) {
                long now = System.currentTimeMillis();
                if (state.lastHeartbeatMillis > 0L && now - state.lastHeartbeatMillis <= HEARTBEAT_CURRENT_ROOM_STALE_MS) {
                    HudService.requestOverlayRefresh();
                    return ok();
                }
                if (!shouldSwitchRoomFromHeartbeat(pathRoomId)) {
                    HudService.requestOverlayRefresh();
                    return ok();
                }
                seatAbsenceTracker.reset();
                state.log(context, "心跳发现候选房间，保留当前座位等待完整快照: old=" + maskRoomId(state.currentRoomId)
                        + " new=" + maskRoomId(pathRoomId) + " seats=" + state.seats.size());
            }
            if (!"inroombeat".equals(event) && keepCurrent) {
                seatAbsenceTracker.reset();
                state.log(context, "房间事件发现候选房间，保留当前座位等待完整快照: status=" + event
                        + " old=" + maskRoomId(state.currentRoomId) + " new=" + maskRoomId(pathRoomId)
                        + " seats=" + state.seats.size());
            }
            resetPendingHeartbeatRoom();
            if (!keepCurrent) {
                state.currentRoomId = pathRoomId;
            }
            if ("inroombeat".equals(event) && !keepCurrent) {
                state.lastHeartbeatMillis = System.currentTimeMillis();
            }
            state.save(context);
            state.log(context, "房间事件 status=" + event);
        }
        HudService.requestOverlayRefresh();
        return ok();
    }

    private synchronized boolean shouldSwitchRoomFromHeartbeat(String pathRoomId) {
        long now = System.currentTimeMillis();
        if (!pathRoomId.equals(pendingHeartbeatRoomId)) {
            pendingHeartbeatRoomId = pathRoomId;
            pendingHeartbeatCount = 1;
            pendingHeartbeatFirstMillis = now;
            return false;
        }
        pendingHeartbeatCount++;
        return pendingHeartbeatCount >= HEARTBEAT_ROOM_SWITCH_COUNT
                || now - pendingHeartbeatFirstMillis >= HEARTBEAT_ROOM_SWITCH_MS;
    }

    private synchronized void resetPendingHeartbeatRoom() {
        pendingHeartbeatRoomId = "";
        pendingHeartbeatCount = 0;
        pendingHeartbeatFirstMillis = 0L;
    }

    private Response handleSetCurRoom(Map<String, String> params, String body) {
        HudState state = HudState.get();
        String raw = params.containsKey("data") ? params.get("data") : body;
        try {
            JSONObject json = raw == null || raw.length() == 0 ? new JSONObject() : new JSONObject(raw);
            applyRoomSnapshot(json, "setCurRoomInfo");
            state.log(context, "setCurRoomInfo 已处理，原始内容未记录");
        } catch (Exception e) {
            state.log(context, "setCurRoomInfo 解析失败，原始内容未记录");
        }
        HudService.requestOverlayRefresh();
        return ok();
    }

    private Response handleRoomData(String body) {
        HudState state = HudState.get();
        if (!HudService.isLocalMembershipAllowed()) {
            state.deactivateMembership(context);
            state.log(context, "roomData 已拒绝: 会员未生效或已到期");
            HudService.stopForMembershipExpired("roomData 会员拦截");
            return json(403, "{\"code\":403,\"msg\":\"membership expired\"}");
        }
        HudService.requestMembershipCheck("roomData 触发会员复核");
        state.lastRoomData = "";
        state.save(context);
        state.log(context, "接收 roomData: " + body.length() + " bytes，原始内容未记录");
        try {
            JSONObject json = new JSONObject(body);
            DecodedRoomData decoded = decodeRoomData(json);
            state.lastDecodedRoomData = "";
            boolean mayApplyRoomActions = true;
            if (decoded.json != null) {
                updateAccountFromJson(decoded.json);
                mayApplyRoomActions = applyRoomSnapshot(decoded.json, "roomData");
            }
            if (mayApplyRoomActions) {
                applyExtractedActions(decoded.actions);
            } else if (decoded.actions.length() > 0) {
                seatAbsenceTracker.reset();
                state.log(context, "候选房间名单未确认，暂不应用行动座位: actions=" + decoded.actions.length());
            }
            state.save(context);
            archiveRoomData(decoded.archiveText());
            notifyMain("上报数据:" + roomDataCount(json, decoded) + "条");
            asyncForwardRoomData(body, decoded);
        } catch (Exception e) {
            state.log(context, "roomData 解析失败: " + e.getMessage());
        }
        HudService.requestOverlayRefresh();
        return ok();
    }

    private void archiveRoomData(String text) {
        // Decoded plaintext is not written anywhere; only the fact is logged.
        HudState.get().log(context, "牌局明文归档已关闭");
    }

    private void notifyMain(String info) {
        try {
            JSONObject o = new JSONObject();
            o.put("type", 6);
            o.put("content", new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + ":" + info);
            Intent intent = new Intent("action_to_main");
            intent.putExtra("data", o.toString());
            context.sendBroadcast(intent, "com.game.ai.permission.INTERNAL_BROADCAST");
        } catch (Exception ignored) {
        }
    }

    private static int roomDataCount(JSONObject json, DecodedRoomData decoded) {
        JSONArray data = json.optJSONArray("data");
        if (data != null) {
            return data.length();
        }
        if (decoded.json != null) {
            JSONArray arr = decoded.json.optJSONArray("data");
            if (arr != null) {
                return arr.length();
            }
            JSONArray users = decoded.json.optJSONArray("users");
            if (users != null) {
                return users.length();
            }
            JSONObject dataObj = decoded.json.optJSONObject("data");
            if (dataObj != null) {
                JSONArray usersInData = dataObj.optJSONArray("users");
                if (usersInData != null) {
                    return usersInData.length();
                }
            }
        }
        if (decoded.actions.length() > 0) {
            return decoded.actions.length();
        }
        return 1;
    }

    private DecodedRoomData decodeRoomData(JSONObject json) throws Exception {
        DecodedRoomData result = new DecodedRoomData();
        JSONArray dataArr = json.optJSONArray("data");
        if (dataArr == null) {
            result.json = json;
            result.text = json.toString();
            result.actions = extractActionsFromText(result.text);
            return result;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < dataArr.length(); i++) {
            text.append(CryptoUtils.rsaDecryptOrRaw(dataArr.optString(i, "")));
        }
        result.text = text.toString();
        result.actions = extractActionsFromText(result.text);
        try {
            String trimmed = result.text.trim();
            if (trimmed.startsWith("{")) {
                result.json = new JSONObject(result.text);
            } else if (trimmed.startsWith("[")) {
                JSONObject wrapped = new JSONObject();
                wrapped.put("data", new JSONArray(result.text));
                result.json = wrapped;
            }
        } catch (Exception e) {
            HudState.get().log(context, "roomData JSON 不完整，启用容错提取: " + e.getMessage());
        }
        return result;
    }

    private static final class DecodedRoomData {
        String text = "";
        JSONObject json;
        JSONArray actions = new JSONArray();

        String archiveText() {
            if (json != null) {
                return json.toString();
            }
            try {
                JSONObject o = new JSONObject();
                o.put("decodedText", text == null ? "" : text);
                o.put("extractedActions", actions);
                return o.toString();
            } catch (Exception ignored) {
                return text == null ? "" : text;
            }
        }
    }

    private static JSONArray extractActionsFromText(String text) {
        JSONArray arr = new JSONArray();
        if (text == null || text.length() == 0) {
            return arr;
        }
        Matcher uidMatcher = Pattern.compile("\\\"(?:uid|userId|seatUserId)\\\"\\s*:\\s*\\\"?\\d+\\\"?").matcher(text);
        int[] uidPositions = new int[256];
        int count = 0;
        while (uidMatcher.find() && count < uidPositions.length) {
            uidPositions[count++] = uidMatcher.start();
        }
        for (int i = 0; i < count; i++) {
            int start = uidPositions[i];
            int end = i + 1 < count ? uidPositions[i + 1] : Math.min(text.length(), start + 1600);
            try {
                String block = text.substring(start, end);
                String uid = extractStringOrInt(block, "uid", "userId", "seatUserId");
                String nickname = extractString(block, "name", "nickname", "nickName", "userName");
                int seatIndex = extractInt(block, "seat_id", "seatIndex", "seatId", "seat");
                if (uid.length() == 0 || nickname.length() == 0 || seatIndex <= 0) {
                    continue;
                }
                JSONObject action = new JSONObject();
                action.put("userId", uid);
                action.put("uid", uid);
                action.put("nickname", nickname);
                action.put("name", nickname);
                action.put("seatIndex", seatIndex);
                action.put("seat_id", seatIndex);
                String operate = extractString(block, "action", "operate", "event");
                if (operate.length() > 0) {
                    action.put("action", operate);
                }
                String stack = extractStringOrInt(block, "total_amount", "totalAmount", "stack");
                if (stack.length() > 0) {
                    action.put("total_amount", Integer.parseInt(stack));
                }
                String amount = extractStringOrInt(block, "amount", "betAmount");
                if (amount.length() > 0) {
                    action.put("amount", Integer.parseInt(amount));
                }
                String profit = extractStringOrInt(block, "profit", "winLose");
                if (profit.length() > 0) {
                    action.put("profit", Integer.parseInt(profit));
                }
                arr.put(action);
            } catch (Exception ignored) {
            }
        }
        return arr;
    }

    private static String extractString(String block, String... names) {
        for (String name : names) {
            Matcher m = Pattern.compile("\\\"" + Pattern.quote(name) + "\\\"\\s*:\\s*\\\"([^\\\"]*)\\\"").matcher(block);
            if (m.find()) {
                return m.group(1);
            }
        }
        return "";
    }

    private static String extractStringOrInt(String block, String... names) {
        for (String name : names) {
            Matcher m = Pattern.compile("\\\"" + Pattern.quote(name) + "\\\"\\s*:\\s*\\\"?(-?\\d+)\\\"?").matcher(block);
            if (m.find()) {
                return m.group(1);
            }
        }
        return "";
    }

    private static int extractInt(String block, String... names) {
        String value = extractStringOrInt(block, names);
        if (value.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private void applyExtractedActions(JSONArray actions) {
        if (actions == null) {
            seatAbsenceTracker.reset();
            return;
        }
        for (int i = 0; i < actions.length(); i++) {
            JSONObject item = actions.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String uid = firstString(item, "userId", "uid");
            int seat = firstInt(item, "seatIndex", "seat_id");
            String name = firstString(item, "nickname", "name");
            String action = firstString(item, "action", "operate", "event");
            int amount = firstInt(item, "amount", "betAmount");
            if (uid.length() > 0 && seat > 0) {
                HudState.get().updateLiveAction(context, uid, seat, name, action, amount);
            }
        }
        reconcileConfirmedSeatAbsences(actions);
    }

    private void reconcileConfirmedSeatAbsences(JSONArray actions) {
        ArrayList<HudState.Seat> incoming = actionRosterSeats(actions);
        int confirmedPlayerCount = settlementSeatCount(actions, incoming);
        HudState state = HudState.get();
        String roomId;
        LinkedHashMap<String, String> observedBefore = new LinkedHashMap<String, String>();
        HashSet<String> incomingIdentities = new HashSet<String>();
        synchronized (state) {
            roomId = state.currentRoomId;
            for (HudState.Seat seat : state.seats.values()) {
                observedBefore.put(seatIdentity(seat), seat.userId);
            }
        }
        for (HudState.Seat seat : incoming) {
            incomingIdentities.add(seatIdentity(seat));
        }
        ArrayList<String> confirmed = seatAbsenceTracker.observe(
                roomId,
                observedBefore.keySet(),
                incomingIdentities,
                confirmedPlayerCount
        );
        if (confirmed.isEmpty()) {
            return;
        }
        synchronized (state) {
            if (!roomId.equals(state.currentRoomId)) {
                seatAbsenceTracker.reset();
                return;
            }
            int oldCount = state.seats.size();
            int removed = 0;
            for (String identity : confirmed) {
                String userId = observedBefore.get(identity);
                HudState.Seat current = state.seats.get(userId);
                if (current != null && identity.equals(seatIdentity(current))) {
                    state.seats.remove(userId);
                    removed++;
                }
            }
            seatAbsenceTracker.forget(confirmed);
            if (removed > 0) {
                state.playerCount = Math.max(1, Math.min(9, state.seats.size()));
                state.seatRosterComplete = true;
                state.save(context);
                state.log(context, "连续结算名单确认，清理离桌座位: oldSeats=" + oldCount
                        + " newSeats=" + state.seats.size());
            }
        }
    }

    private static int settlementSeatCount(JSONArray actions, ArrayList<HudState.Seat> roster) {
        HashSet<String> rosterUserIds = new HashSet<String>();
        HashSet<String> revealedUserIds = new HashSet<String>();
        for (HudState.Seat seat : roster) {
            rosterUserIds.add(seat.userId);
        }
        for (int i = 0; i < actions.length(); i++) {
            JSONObject item = actions.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String userId = firstString(item, "userId", "uid", "seatUserId", "playerId");
            String action = firstString(item, "action", "operate", "event");
            if (rosterUserIds.contains(userId) && ("开牌".equals(action) || "show".equalsIgnoreCase(action))) {
                revealedUserIds.add(userId);
            }
        }
        return revealedUserIds.size();
    }

    private static String seatIdentity(HudState.Seat seat) {
        if (seat == null) {
            return "";
        }
        return seat.seatIndex + ":" + seat.userId;
    }

    private static ArrayList<HudState.Seat> actionRosterSeats(JSONArray actions) {
        LinkedHashMap<Integer, HudState.Seat> bySeat = new LinkedHashMap<Integer, HudState.Seat>();
        HashMap<String, Integer> seatByUser = new HashMap<String, Integer>();
        boolean contradictory = false;
        for (int i = 0; i < actions.length(); i++) {
            JSONObject item = actions.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String userId = firstString(item, "userId", "uid", "seatUserId", "playerId");
            int seatIndex = firstInt(item, "seatIndex", "seat_id", "seatId", "seat");
            if (userId.length() == 0 || seatIndex <= 0) {
                continue;
            }
            HudState.Seat currentBySeat = bySeat.get(seatIndex);
            Integer currentBySeatUser = seatByUser.get(userId);
            if (currentBySeat != null && !userId.equals(currentBySeat.userId)
                    || currentBySeatUser != null && currentBySeatUser != seatIndex) {
                contradictory = true;
                break;
            }
            HudState.Seat seat = currentBySeat;
            if (seat == null) {
                seat = new HudState.Seat();
                seat.userId = userId;
                seat.seatIndex = seatIndex;
                bySeat.put(seatIndex, seat);
                seatByUser.put(userId, seatIndex);
            }
            String nickname = firstString(item, "nickname", "nickName", "name", "userName");
            if (nickname.length() > 0) {
                seat.nickname = nickname;
            }
        }
        ArrayList<HudState.Seat> result = new ArrayList<HudState.Seat>();
        if (contradictory) {
            return result;
        }
        result.addAll(bySeat.values());
        Collections.sort(result, new Comparator<HudState.Seat>() {
            @Override
            public int compare(HudState.Seat a, HudState.Seat b) {
                return a.seatIndex - b.seatIndex;
            }
        });
        return result;
    }

    private boolean applyRoomSnapshot(JSONObject json, String source) {
        HudState state = HudState.get();
        String roomId = firstStringDeep(json, "roomId", "room_id", "roomID");
        int gamePersonNum = firstIntDeep(json, "gamePersonNum", "playerCount", "personNum", "seatNum", "maxPlayerCount");
        ArrayList<HudState.Seat> full = new ArrayList<HudState.Seat>();
        boolean hasNamedRoster = collectNamedRosterSeats(json, full);
        if (!hasNamedRoster) {
            collectSeats(json, full);
        }
        ArrayList<HudState.Seat> seats = uniqueSeats(full);
        boolean completeRoster = RoomTransitionPolicy.isCompleteRoster(
                hasNamedRoster,
                "setCurRoomInfo".equals(source),
                gamePersonNum,
                seats.size()
        );
        synchronized (state) {
            boolean roomChanged = state.currentRoomId.length() > 0
                    && roomId.length() > 0
                    && !roomId.equals(state.currentRoomId);
            boolean keepCurrent = RoomTransitionPolicy.shouldKeepExistingSeats(
                    state.currentRoomId,
                    roomId,
                    state.seats.size(),
                    completeRoster ? seats.size() : 0
            );
            boolean mayApplyRoomActions = RoomTransitionPolicy.shouldApplyActions(roomChanged, state.seats.size(), completeRoster);
            if (completeRoster) {
                seatAbsenceTracker.reset();
                if (roomChanged) {
                    state.log(context, source + " 完整快照确认房间切换，原子替换座位: old=" + maskRoomId(state.currentRoomId)
                            + " new=" + maskRoomId(roomId)
                            + " oldSeats=" + state.seats.size()
                            + " newSeats=" + seats.size());
                }
                if (roomId.length() > 0) {
                    state.currentRoomId = roomId;
                }
                state.replaceSeats(context, seats);
            } else if (keepCurrent) {
                state.log(context, source + " 房间号变化但玩家快照不完整，保留当前座位: old=" + maskRoomId(state.currentRoomId)
                        + " candidate=" + maskRoomId(roomId)
                        + " oldSeats=" + state.seats.size()
                        + " incomingSeats=" + seats.size());
            } else {
                if (roomId.length() > 0) {
                    state.currentRoomId = roomId;
                }
                state.mergeSeats(context, seats);
            }
            if (gamePersonNum > 0) {
                state.playerCount = Math.max(1, Math.min(9, gamePersonNum));
            }
            state.save(context);
            return mayApplyRoomActions;
        }
    }

    private void updateAccountFromJson(Object node) {
        if (node instanceof JSONObject) {
            JSONObject json = (JSONObject) node;
            JSONObject accountInfo = json.optJSONObject("accountInfo");
            if (accountInfo != null) {
                applyAccountInfo(accountInfo);
            }
            JSONArray names = json.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    Object value = json.opt(names.optString(i));
                    if (value instanceof JSONObject || value instanceof JSONArray) {
                        updateAccountFromJson(value);
                    }
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) {
                Object value = arr.opt(i);
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    updateAccountFromJson(value);
                }
            }
        }
    }

    private void applyAccountInfo(JSONObject account) {
        HudState state = HudState.get();
        synchronized (state) {
            state.account.userId = firstNonEmpty(account.optString("userId", ""), account.optString("uid", ""), state.account.userId);
            state.account.sessionToken = "";
            state.account.lang = firstNonEmpty(account.optString("lang", ""), state.account.lang);
            state.account.deviceType = firstNonEmpty(account.optString("deviceType", ""), state.account.deviceType);
            state.account.devId = firstNonEmpty(account.optString("deviceId", ""), account.optString("devId", ""), state.account.devId);
            state.account.idfa = firstNonEmpty(account.optString("idfa", ""), state.account.idfa);
            state.account.platform = firstNonEmpty(account.optString("platform", ""), state.account.platform);
            state.account.channel = firstNonEmpty(account.optString("channel", ""), state.account.channel);
            state.save(context);
        }
    }

    private void extractSeats(Object node) {
        if (node instanceof JSONObject) {
            JSONObject json = (JSONObject) node;
            String uid = firstString(json, "userId", "uid", "seatUserId", "playerId");
            int seat = firstInt(json, "seatIndex", "seat_id", "seatId", "seat");
            String name = firstString(json, "nickname", "nickName", "name", "userName");
            if (uid.length() > 0 && seat > 0) {
                HudState.get().updateSeat(context, uid, seat, name);
            }
            JSONArray names = json.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    Object value = json.opt(names.optString(i));
                    if (value instanceof JSONObject || value instanceof JSONArray) {
                        extractSeats(value);
                    }
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) {
                Object value = arr.opt(i);
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    extractSeats(value);
                }
            }
        }
    }

    private void collectSeats(Object node, ArrayList<HudState.Seat> out) {
        if (node instanceof JSONObject) {
            JSONObject json = (JSONObject) node;
            String uid = firstString(json, "userId", "uid", "seatUserId", "playerId");
            int seat = firstInt(json, "seatIndex", "seat_id", "seatId", "seat");
            String name = firstString(json, "nickname", "nickName", "name", "userName");
            if (uid.length() > 0 && seat > 0) {
                HudState.Seat item = new HudState.Seat();
                item.userId = uid;
                item.seatIndex = seat;
                item.nickname = name;
                out.add(item);
            }
            JSONArray names = json.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    Object value = json.opt(names.optString(i));
                    if (value instanceof JSONObject || value instanceof JSONArray) {
                        collectSeats(value, out);
                    }
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) {
                Object value = arr.opt(i);
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    collectSeats(value, out);
                }
            }
        }
    }

    private boolean collectNamedRosterSeats(Object node, ArrayList<HudState.Seat> out) {
        if (node instanceof JSONObject) {
            JSONObject json = (JSONObject) node;
            JSONArray names = json.names();
            if (names == null) {
                return false;
            }
            boolean found = false;
            for (int i = 0; i < names.length(); i++) {
                String key = names.optString(i);
                Object value = json.opt(key);
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    if (isRosterKey(key)) {
                        int before = out.size();
                        collectSeats(value, out);
                        found |= out.size() > before;
                    } else {
                        found |= collectNamedRosterSeats(value, out);
                    }
                }
            }
            return found;
        }
        if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            boolean found = false;
            for (int i = 0; i < arr.length(); i++) {
                Object value = arr.opt(i);
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    found |= collectNamedRosterSeats(value, out);
                }
            }
            return found;
        }
        return false;
    }

    private static boolean isRosterKey(String key) {
        String normalized = key == null ? "" : key.toLowerCase(Locale.US).replace("_", "");
        return "users".equals(normalized)
                || "players".equals(normalized)
                || "seats".equals(normalized)
                || "userlist".equals(normalized)
                || "playerlist".equals(normalized)
                || "seatlist".equals(normalized)
                || "gameplayers".equals(normalized)
                || "roomplayers".equals(normalized)
                || "tableplayers".equals(normalized)
                || "playerinfos".equals(normalized)
                || "userinfos".equals(normalized);
    }

    private static ArrayList<HudState.Seat> uniqueSeats(ArrayList<HudState.Seat> input) {
        LinkedHashMap<Integer, HudState.Seat> map = new LinkedHashMap<Integer, HudState.Seat>();
        for (HudState.Seat seat : input) {
            if (seat != null && seat.userId.length() > 0 && seat.seatIndex > 0) {
                map.put(seat.seatIndex, seat);
            }
        }
        return new ArrayList<HudState.Seat>(map.values());
    }

    private void asyncRegisterDevice(final String deviceId, final String userId) {
        executeTask("设备注册", new Runnable() {
            @Override
            public void run() {
                try {
                    registerDevice(HudState.get(), deviceId, userId, "注册设备");
                } catch (Exception e) {
                    HudState.get().log(context, "设备注册失败: " + e.getMessage());
                }
            }
        });
    }

    private String registerDevice(HudState state, String deviceId, String userId, String remark) throws Exception {
        if (deviceId == null || deviceId.length() == 0) {
            return "";
        }
        JSONObject data = new JSONObject();
        data.put("deviceId", deviceId);
        data.put("userId", userId == null ? "" : userId);
        data.put("lang", state.account.lang);
        data.put("deviceType", state.account.deviceType);
        data.put("idfa", state.account.idfa);
        data.put("platform", state.account.platform);
        data.put("channel", state.account.channel);
        data.put("remark", remark);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("x-app", "wepoker");
        String url = backendBase() + "/prod-api/wepoker/client/register";
        String result = HttpUtils.postJson(url, data.toString(), headers);
        JSONObject json = new JSONObject(result);
        String token = json.optString("data", "");
        if (token.length() > 0) {
            state.account.userToken = token;
            state.save(context);
        }
        state.log(context, "设备注册完成，响应内容未记录");
        return token;
    }

    private void asyncForwardRoomData(final String body, final DecodedRoomData decoded) {
        executeTask("roomData 转发", new Runnable() {
            @Override
            public void run() {
                HudState state = HudState.get();
                if (state.account.userToken.length() == 0) {
                    try {
                        String token = registerDevice(state, effectiveDeviceId(state), state.account.userId, "roomData自动注册");
                        if (token.length() == 0) {
                            state.log(context, "roomData 未转发: userToken 为空，设备注册未返回 token");
                            return;
                        }
                    } catch (Exception e) {
                        state.log(context, "roomData 未转发: userToken 为空且自动注册失败: " + e.getMessage()
                                + " backend=" + backendBase());
                        return;
                    }
                }
                try {
                    JSONObject payload = new JSONObject(body);
                    String deviceId = effectiveDeviceId(state);
                    payload.put("deviceId", deviceId);
                    payload.put("token", state.account.userToken);
                    if (state.currentRoomId.length() > 0) {
                        payload.put("currentRoomId", state.currentRoomId);
                    }
                    if (decoded != null) {
                        payload.put("decodedText", decoded.text == null ? "" : decoded.text);
                        payload.put("extractedActions", decoded.actions);
                        if (decoded.json != null) {
                            payload.put("decodedData", decoded.json);
                        }
                    }
                    String timestamp = String.valueOf((System.currentTimeMillis() / 1000L) * 1000L);
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", state.account.userToken);
                    headers.put("x-timestamp", timestamp);
                    headers.put("x-app", "wepoker");
                    headers.put("x-signature", CryptoUtils.wpkSignature(deviceId, timestamp));
                    String uploadBody = UploadEnvelopeCrypto.encryptForBackend(backendBase(), payload.toString(), headers);
                    headers.put("x-upload-envelope", "v1");
                    String result = HttpUtils.postJson(backendBase() + "/prod-api/wepoker/games/data", uploadBody, headers);
                    state.log(context, "roomData 转发完成，响应内容未记录");
                    try {
                        JSONObject response = new JSONObject(result);
                        extractSeats(response);
                        state.save(context);
                    } catch (Exception ignored) {
                    }
                    asyncFetchStats();
                    HudService.requestOverlayRefresh();
                } catch (Exception e) {
                    state.log(context, "roomData 转发失败: " + e.getMessage());
                }
            }
        });
    }

    private void asyncRefreshWePokerRoom(String reason) {
        HudState.get().log(context, "目标应用线上房间刷新已禁用: " + reason);
    }

    private volatile long lastStatsFetchStartedMillis;
    private volatile boolean statsFetchRunning;
    private static final long STATS_FETCH_MIN_INTERVAL_MS = 3000L;

    private void asyncFetchStats() {
        final long now = System.currentTimeMillis();
        synchronized (this) {
            if (statsFetchRunning) {
                return;
            }
            if (now - lastStatsFetchStartedMillis < STATS_FETCH_MIN_INTERVAL_MS) {
                return;
            }
            statsFetchRunning = true;
            lastStatsFetchStartedMillis = now;
        }
        boolean submitted = executeTask("批量统计", new Runnable() {
            @Override
            public void run() {
                try {
                    HudState state = HudState.get();
                    if (state.account.userToken.length() == 0 || state.seats.isEmpty()) {
                        return;
                    }
                    StringJoiner ids = new StringJoiner(",");
                    String expectedRoomId;
                    synchronized (state) {
                        expectedRoomId = state.currentRoomId;
                        for (HudState.Seat seat : state.seats.values()) {
                            if (seat.userId.length() > 0 && seat.seatIndex > 0) {
                                ids.add(seat.userId);
                            }
                        }
                    }
                    String seatUserIds = ids.toString();
                    if (seatUserIds.length() == 0) {
                        return;
                    }
                    String timestamp = String.valueOf((System.currentTimeMillis() / 1000L) * 1000L);
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", state.account.userToken);
                    headers.put("x-timestamp", timestamp);
                    headers.put("x-app", "wepoker");
                    headers.put("x-signature", CryptoUtils.wpkSignature(effectiveDeviceId(state), timestamp));
                    String url = backendBase() + "/prod-api/wepoker/games/stats/batch?seatUserIds=" + seatUserIds;
                    String result = HttpUtils.get(url, headers);
                    JSONObject json = new JSONObject(result);
                    JSONArray arr = json.optJSONArray("data");
                    if (arr == null) {
                        return;
                    }
                    // Drop the reply if the room changed while the request was in flight.
                    synchronized (state) {
                        if (!expectedRoomId.equals(state.currentRoomId)) {
                            state.log(context, "丢弃过期统计回包");
                            return;
                        }
                    }
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject item = arr.optJSONObject(i);
                        if (item == null) {
                            continue;
                        }
                        String uid = firstString(item, "userId", "seatUserId", "uid");
                        String name = firstString(item, "nickName", "nickname", "name");
                        String summary = summarizeStats(item);
                        state.updateSeatStats(context, uid, name, summary, item.toString());
                    }
                    state.log(context, "批量统计更新: " + arr.length() + "人");
                    HudService.requestOverlayRefresh();
                } catch (Exception e) {
                    HudState.get().log(context, "批量统计失败: " + e.getMessage());
                } finally {
                    synchronized (WpkHttpServer.this) {
                        statsFetchRunning = false;
                    }
                }
            }
        });
        if (!submitted) {
            synchronized (this) {
                statsFetchRunning = false;
            }
        }
    }

    private static String summarizeStats(JSONObject item) {
        JSONArray rateList = item.optJSONArray("rateList");
        if (rateList == null) {
            rateList = item.optJSONArray("aggList");
        }
        String handNum = "";
        String vpip = "";
        String pfr = "";
        String threeBet = "";
        String foldTo3Bet = "";
        String cbRate = "";
        String wtsd = "";
        String af = "";
        if (rateList != null) {
            for (int i = 0; i < rateList.length(); i++) {
                JSONObject metric = rateList.optJSONObject(i);
                if (metric == null) {
                    continue;
                }
                String name = metric.optString("name", "");
                String value = metric.optString("value", "");
                if (name.contains("手数")) {
                    handNum = value;
                } else if (name.contains("入池")) {
                    vpip = value;
                } else if (name.contains("翻前加注") || "PFR".equalsIgnoreCase(name)) {
                    pfr = value;
                } else if ((name.contains("弃给3B") || name.contains("F23B")) && foldTo3Bet.length() == 0) {
                    foldTo3Bet = value;
                } else if (name.contains("3B")) {
                    threeBet = value;
                } else if (name.contains("持续下注") || "CB".equalsIgnoreCase(name)) {
                    cbRate = value;
                } else if (name.contains("摊牌") || "WTSD".equalsIgnoreCase(name)) {
                    wtsd = value;
                } else if (name.contains("激进比") || "AF".equalsIgnoreCase(name)) {
                    af = value;
                }
            }
        }
        JSONObject hudProfile = item.optJSONObject("hudProfile");
        JSONObject styleMetrics = item.optJSONObject("styleMetrics");
        String type = "";
        if (hudProfile != null) {
            type = firstString(hudProfile, "playerType", "styleLabel", "style");
        }
        if (type.length() == 0 && styleMetrics != null) {
            type = firstString(styleMetrics, "playerType", "styleLabel", "style");
        }
        if (type.length() == 0) {
            type = firstString(item, "playerType", "styleLabel", "style");
        }
        String hands = handNum.length() == 0 ? item.optString("hands", item.optString("handCount", "")) : handNum;
        if (vpip.length() == 0) {
            vpip = item.optString("vpip", "");
        }
        if (pfr.length() == 0) {
            pfr = item.optString("pfr", "");
        }
        if (threeBet.length() == 0) {
            threeBet = item.optString("threeBet", item.optString("threeBetRate", ""));
        }
        if (hudProfile != null) {
            if (foldTo3Bet.length() == 0) {
                foldTo3Bet = hudProfile.optString("foldTo3Bet", "");
            }
            if (cbRate.length() == 0) {
                cbRate = hudProfile.optString("cbRate", "");
            }
            if (wtsd.length() == 0) {
                wtsd = hudProfile.optString("wtsd", "");
            }
            if (af.length() == 0) {
                af = hudProfile.optString("af", "");
            }
        }
        if (styleMetrics != null) {
            if (foldTo3Bet.length() == 0 && styleMetrics.optInt("foldTo3BetOpportunities", 0) > 0) {
                foldTo3Bet = percentString(styleMetrics.optString("foldTo3Bet", ""));
            }
            if (cbRate.length() == 0) {
                cbRate = percentString(styleMetrics.optString("cbRate", ""));
            }
            if (wtsd.length() == 0) {
                wtsd = percentString(styleMetrics.optString("wtsd", styleMetrics.optString("showdownRate", "")));
            }
            if (af.length() == 0) {
                af = styleMetrics.optString("af", "");
            }
        }
        StringBuilder sb = new StringBuilder();
        appendStat(sb, "TY", type);
        appendStat(sb, "H", hands);
        appendStat(sb, "V", vpip);
        appendStat(sb, "P", pfr);
        appendStat(sb, "3B", threeBet);
        appendStat(sb, "F3B", foldTo3Bet);
        appendStat(sb, "CB", cbRate);
        appendStat(sb, "WT", wtsd);
        appendStat(sb, "AF", af);
        return sb.toString();
    }

    private static String percentString(String value) {
        if (value == null || value.length() == 0 || "null".equals(value)) {
            return "";
        }
        if (value.endsWith("%")) {
            return value;
        }
        return value + "%";
    }

    private static void appendStat(StringBuilder sb, String label, String value) {
        if (value == null || value.length() == 0 || "null".equals(value)) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(" ");
        }
        sb.append(label).append(":").append(value);
    }

    private static final int MAX_BODY_BYTES = 512 * 1024;

    private static String readHeaders(BufferedInputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Number of bytes of the "\r\n\r\n" terminator matched so far.
        int count = 0;
        while (true) {
            int b = in.read();
            if (b == -1) {
                break;
            }
            bytes.write(b);
            if (count == 0 && b == '\r') {
                count = 1;
            } else if (count == 1 && b == '\n') {
                count = 2;
            } else if (count == 2 && b == '\r') {
                count = 3;
            } else if (count == 3 && b == '\n') {
                break;
            } else {
                count = 0;
            }
        }
        return bytes.toString("UTF-8");
    }

    private static byte[] readBody(BufferedInputStream in, int contentLength) throws Exception {
        byte[] body = new byte[contentLength];
        int read = 0;
        while (read < contentLength) {
            int n = in.read(body, read, contentLength - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        return body;
    }

    private static Map<String, String> parseHeaders(String[] lines) {
        LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        if (lines == null) {
            return headers;
        }
        for (int i = 1; i < lines.length; i++) {
            int pos = lines[i].indexOf(':');
            if (pos > 0) {
                String key = lines[i].substring(0, pos).trim().toLowerCase(Locale.US);
                String value = lines[i].substring(pos + 1).trim();
                headers.put(key, value);
            }
        }
        return headers;
    }

    private static boolean isAuthorized(String path, Map<String, String> headers, Map<String, String> params) {
        if (isWpkCompatPath(path)) {
            return true;
        }
        String expected = HudState.get().localHttpToken;
        if (expected == null || expected.length() == 0) {
            return false;
        }
        String supplied = "";
        if (headers != null) {
            supplied = firstNonEmpty(headers.get("x-lordalor-token"), headers.get("x-aihub-token"));
            if ((supplied == null || supplied.length() == 0) && headers.containsKey("authorization")) {
                String auth = headers.get("authorization");
                if (auth != null && auth.toLowerCase(Locale.US).startsWith("bearer ")) {
                    supplied = auth.substring(7).trim();
                }
            }
        }
        if ((supplied == null || supplied.length() == 0) && params != null) {
            supplied = firstNonEmpty(params.get("lordalorToken"), params.get("aihubToken"), params.get("hudToken"));
        }
        return expected.equals(supplied);
    }

    private static boolean isWpkCompatPath(String path) {
        return "/".equals(path)
                || path.startsWith("/wp/deviceId/")
                || path.startsWith("/wp/token/")
                || path.startsWith("/wp/room/")
                || "/wp/setCurRoomInfo".equals(path)
                || "/wp/setCurRoomInfo/".equals(path)
                || "/wp/roomData".equals(path)
                || "/wp/roomData/".equals(path);
    }

    private static void write(OutputStream out, Response response) throws Exception {
        byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + response.status + " OK\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private static Response ok() {
        return json(200, "{\"code\":0,\"msg\":\"ok\"}");
    }

    private static Response json(int status, String body) {
        return new Response(status, body);
    }

    private static final class NamedThreadFactory implements ThreadFactory {
        private final String prefix;
        private final AtomicInteger seq = new AtomicInteger(1);

        NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, prefix + "-" + seq.getAndIncrement());
        }
    }

    private static final class Response {
        final int status;
        final String body;
        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Map<String, String> parseQuery(String query) throws Exception {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        if (query == null || query.length() == 0) {
            return map;
        }
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int pos = pair.indexOf('=');
            if (pos >= 0) {
                map.put(decode(pair.substring(0, pos)), decode(pair.substring(pos + 1)));
            } else {
                map.put(decode(pair), "");
            }
        }
        return map;
    }

    private static String stripPathValue(String path, String prefix) throws Exception {
        String raw = path.substring(prefix.length());
        while (raw.endsWith("/") && raw.length() > 0) {
            raw = raw.substring(0, raw.length() - 1);
        }
        return decode(raw);
    }

    private static String decode(String value) throws Exception {
        return URLDecoder.decode(value, "UTF-8");
    }

    private static String value(Map<String, String> params, String key, String fallback) {
        String value = params.get(key);
        return value == null || value.length() == 0 ? fallback : value;
    }

    private static String maskRoomId(String roomId) {
        if (roomId == null || roomId.length() == 0) {
            return "-";
        }
        if (roomId.length() <= 8) {
            return roomId;
        }
        return roomId.substring(0, 4) + "..." + roomId.substring(roomId.length() - 4);
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && value.length() > 0 && !"null".equals(value)) {
                return value;
            }
        }
        return "";
    }

    private static String firstString(JSONObject json, String... names) {
        for (String name : names) {
            String value = json.optString(name, "");
            if (value.length() > 0 && !"null".equals(value)) {
                return value;
            }
        }
        return "";
    }

    private static int firstInt(JSONObject json, String... names) {
        for (String name : names) {
            int value = json.optInt(name, 0);
            if (value > 0) {
                return value;
            }
        }
        return 0;
    }

    private static String firstStringDeep(Object node, String... names) {
        if (node instanceof JSONObject) {
            JSONObject json = (JSONObject) node;
            String value = firstString(json, names);
            if (value.length() > 0) {
                return value;
            }
            JSONArray keys = json.names();
            if (keys == null) {
                return "";
            }
            for (int i = 0; i < keys.length(); i++) {
                Object child = json.opt(keys.optString(i));
                if (child instanceof JSONObject || child instanceof JSONArray) {
                    value = firstStringDeep(child, names);
                    if (value.length() > 0) {
                        return value;
                    }
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) {
                String value = firstStringDeep(arr.opt(i), names);
                if (value.length() > 0) {
                    return value;
                }
            }
        }
        return "";
    }

    private static int firstIntDeep(Object node, String... names) {
        if (node instanceof JSONObject) {
            JSONObject json = (JSONObject) node;
            int value = firstInt(json, names);
            if (value > 0) {
                return value;
            }
            JSONArray keys = json.names();
            if (keys == null) {
                return 0;
            }
            for (int i = 0; i < keys.length(); i++) {
                Object child = json.opt(keys.optString(i));
                if (child instanceof JSONObject || child instanceof JSONArray) {
                    value = firstIntDeep(child, names);
                    if (value > 0) {
                        return value;
                    }
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) {
                int value = firstIntDeep(arr.opt(i), names);
                if (value > 0) {
                    return value;
                }
            }
        }
        return 0;
    }

    private static String escape(String value) {
        if (value == null) return "";
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String compact(String value) {
        if (value == null) return "";
        String one = value.replace('\n', ' ').replace('\r', ' ');
        if (one.length() > 260) {
            return one.substring(0, 260) + "...";
        }
        return one;
    }

    private static String backendBase() {
        String base = HudState.get().backendBaseUrl;
        if (base == null || base.trim().length() == 0) {
            base = "https://api.backend.example";
        }
        base = base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    private static String effectiveDeviceId(HudState state) {
        if (state.loginAccount != null && state.loginAccount.length() > 0) {
            return CryptoUtils.md5(state.loginAccount);
        }
        return state.account.devId == null ? "" : state.account.devId;
    }
}
