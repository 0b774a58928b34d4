/*
 * Runs the WebSocketClient base class against a real java_websocket server on the loopback
 * interface. The test subclass decides how frames are parsed and what a heartbeat looks like. An
 * object handed to send must reach the server as one binary JSON frame. Whatever the server sends
 * back must come out of the listener already parsed. Because each side works on its own thread,
 * every wait polls against one shared ten-second deadline.
 */
package qsbk.app.core.utils.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebSocketClientTest {
    /**
     * Created per test and stopped in tearDown so the port and threads do not leak into the next
     * test.
     */
    private WebSocketServer mServer;
    /**
     * Synchronized because the server adds to it from its own threads while the test thread reads
     * it.
     */
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void tearDown() throws Exception {
        // The argument is a timeout in milliseconds for the server's threads to end.
        if (mServer != null) mServer.stop(1000);
    }

    /** Reads frames as maps; frames with "p" 9 are ignorable. */
    private static class MapClient extends WebSocketClient {
        @Override
        protected String getTag() {
            return "test";
        }

        @Override
        protected Object parseMessage(byte[] msg) throws IOException {
            // Uses the mObjectMapper inherited from WebSocketClient, so incoming frames reach the
            // listener as Maps and compare by their toString form.
            return mObjectMapper.readValue(msg, Map.class);
        }

        @Override
        protected Object createHeartBeatMessage() {
            // Heartbeats are Maps too, so they go out through the same JSON path as ordinary
            // messages.
            return Collections.singletonMap("p", 0);
        }
    }

    @Test
    public void sentMessagesGoAsJsonAndFramesReachTheListenerParsed() throws Exception {
        // Port 0 lets the system choose a free port, so getPort stays 0 until the server is bound,
        // which is why a wait loop follows start.
        mServer = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            public void onMessage(WebSocket conn, String message) { mReceived.add("text " + message); }
            public void onMessage(WebSocket conn, ByteBuffer message) {
                // Binary frames from the client are decoded as UTF-8 JSON text.
                String text = StandardCharsets.UTF_8.decode(message).toString();
                mReceived.add(text);
                // Echoes the received JSON nested under "echo" with "p" 1. For an input of
                // {"m":"hi"}, the client should parse {p=1, echo={m=hi}}.
                conn.send(("{\"p\":1,\"echo\":" + text + "}").getBytes(StandardCharsets.UTF_8));
            }
            public void onError(WebSocket conn, Exception ex) { }
            public void onStart() { }
        };
        mServer.setReuseAddr(true);
        mServer.start();
        // One deadline covers binding, connecting and the reply, so a stuck step fails the test
        // within ten seconds instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (mServer.getPort() == 0 && System.currentTimeMillis() < end) Thread.sleep(10);

        final List<Object> messages = new ArrayList<>();
        final List<Boolean> states = new ArrayList<>();
        MapClient client = new MapClient();
        client.setOnMessageListener(new WebSocketClient.OnMessageListener() {
            public void onConnectionChanged(boolean connected) { states.add(connected); }
            public void onMessage(Object message) { messages.add(message); }
        });
        client.connect("ws://127.0.0.1:" + mServer.getPort() + "/live");
        while (!client.isConnected() && System.currentTimeMillis() < end) {
            // Idling the Robolectric main looper lets work posted to it run while the test thread
            // waits, including the listener calls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // send returns true only once the connection is open, which the loop above waits for.
        assertTrue(client.send(Collections.singletonMap("m", "hi")));
        while (messages.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        client.disconnect();

        // A single entry with no "text " prefix shows the map arrived as exactly one binary JSON
        // frame.
        assertEquals("[{\"m\":\"hi\"}]", mReceived.toString());
        assertEquals("{p=1, echo={m=hi}}", messages.get(0).toString());
        // Only the connect transition is expected, because the looper is not idled after
        // disconnect.
        assertEquals("[true]", states.toString());
    }
}
