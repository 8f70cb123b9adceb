package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velnetec.platform.zpush.LongLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> serverGot = new CopyOnWriteArrayList<>();

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The push server: sets a 30 s heartbeat, pushes one payload, answers only the first PING. */
    private MockResponse pushServer() {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send("{\"type\":1,\"data\":{\"heartbeat\":\"30\"}}");
                webSocket.send("{\"type\":2,\"data\":{\"op\":\"unlock\"}}");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                serverGot.add(text);
                if (serverGot.size() == 1) {
                    webSocket.send("PONG");
                    webSocket.send("{\"type\":2,\"data\":{\"op\":\"after-pong\"}}");
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
            }
        });
    }

    @Test
    public void heartbeatAnsweredThenMissedPongDropsLinkAndListenerReconnects() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(pushServer());
        server.enqueue(pushServer());
        server.start();
        final List<ErrorCode> outcomes = new CopyOnWriteArrayList<>();
        final SocketConnection connection = new SocketConnection(Looper.getMainLooper(), new OkHttpClient(),
                server.getHostName(), server.getPort(), "/push", false);
        connection.setCallback((progress, network) -> outcomes.add(progress));
        connection.setListener(new LongLink.Listener() {
            @Override
            public void onConnected(Object... args) {
                events.add("connected");
            }

            @Override
            public void onDisconnected(String reason, Object... args) {
                events.add("disconnected:" + reason);
                connection.connect();
            }

            @Override
            public void onError(String reason, Throwable t) {
                events.add("error:" + reason);
            }

            @Override
            public boolean onMessage(String message, String topic, Object... args) {
                events.add(message);
                return true;
            }
        });
        try {
            connection.connect();
            await(() -> events.contains("{\"op\":\"unlock\"}"));
            assertEquals("connected", events.get(0));
            assertEquals(ErrorCode.kEctOK, outcomes.get(0));

            // First PING a minute after open, answered.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
            await(() -> events.contains("{\"op\":\"after-pong\"}"));
            assertEquals("PING", serverGot.get(0));
            // Next one after the pushed interval, raised to its 60 s minimum; it goes unanswered.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
            await(() -> serverGot.size() == 2);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
            await(() -> events.contains("disconnected:ping timeout"));
            assertTrue(outcomes.contains(ErrorCode.kEctServerClose));

            await(() -> events.lastIndexOf("connected") > 0);
            assertEquals(2, server.getRequestCount());
            assertEquals("file://zpush", server.takeRequest().getHeader("Origin"));
        } finally {
            connection.disconnect();
            server.shutdown();
        }
    }
}
