package qsbk.app.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * The live-room websocket, a plain stand-in for the room's game server: a client connects to
 * /room/{roomId}, a heartbeat (a JSON message whose type "p" is 15, the app's
 * GameMessageFactory.TYPE_HEARTBEAT) is answered to its sender, and every other frame is relayed as it
 * is to the other clients of the room.
 */
class RoomSocket extends WebSocketServer {
    static final int HEARTBEAT = 15;
    private final Store store;
    private final CountDownLatch started = new CountDownLatch(1);

    RoomSocket(Store store) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.store = store;
        setReuseAddr(true);
    }

    void awaitStart() {
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void close() {
        try {
            stop(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // the room is the path's /room/{id}, or the query's room_id
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^/room/(\\d+)|[?&]room_id=(\\d+)").matcher(handshake.getResourceDescriptor());
        long room = -1;
        while (m.find()) room = Long.parseLong(m.group(1) != null ? m.group(1) : m.group(2));
        synchronized (store) {
            if (!store.rooms.containsKey(room)) {
                conn.close(4004, "No such room");
                return;
            }
        }
        conn.setAttachment(room);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        if (isHeartBeat(message)) conn.send(message);
        else relay(conn, message, null);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        if (isHeartBeat(new String(bytes, StandardCharsets.UTF_8))) conn.send(bytes);
        else relay(conn, null, bytes);
    }

    private static boolean isHeartBeat(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            if (!e.isJsonObject()) return false;
            JsonObject o = e.getAsJsonObject();
            return o.has("p") && o.get("p").getAsInt() == HEARTBEAT;
        } catch (RuntimeException notJson) {
            return false;
        }
    }

    private void relay(WebSocket from, String text, byte[] bytes) {
        Object room = from.getAttachment();
        for (WebSocket c : getConnections()) {
            if (c == from || !c.isOpen() || !room.equals(c.getAttachment())) continue;
            if (text != null) c.send(text);
            else c.send(bytes);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) started.countDown();
    }
}
