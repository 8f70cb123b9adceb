/*
 * Keeps a WebSocket long link open through OkHttp and reports its lifecycle to a LongLink.Listener
 * and a ProgressCallback. connect sets CONNECTING and opens the socket; every WebSocketListener
 * event is re-posted to the handler's looper, and a DISCONNECT state there drops the event. Once
 * the socket is open, HeartbeatTask sends a text PING one minute later and then every
 * heartbeatIntervalSec seconds. A heartbeat that finds the previous PING still unanswered cancels
 * the socket, which shows up in onFailure as a ping timeout. Text frames are PONG, type 1 JSON
 * carrying a heartbeat interval, or type 2 JSON passed to the listener.
 */
package app.fragment;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velnetec.platform.zpush.LongLink;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

import okio.ByteString;

public class SocketConnection implements LongLink {

    private final Handler handler;
    private ConnectState state = ConnectState.DISCONNECT;
    private final WebSocket.Factory socketFactory;
    private final HttpUrl url;
    private WebSocket socket;
    private LongLink.Listener listener;
    private ProgressCallback callback;
    /**
     * True from sending a PING until the next PONG arrives; a heartbeat that finds it still true
     * treats the link as dead.
     */
    private boolean awaitingPong;
    /**
     * Set when the heartbeat cancels the socket, so onFailure reports ping timeout instead of
     * transport error.
     */
    private boolean pingTimedOut;
    private int pingCount;
    private int pongCount;
    /**
     * Seconds between PINGs after the first one: 4 minutes, or 240 s, until the server sends a
     * type 1 heartbeat.
     */
    private int heartbeatIntervalSec = (int) TimeUnit.MINUTES.toSeconds(4);

    private WakeupTimer heartbeatTimer;

    public SocketConnection(Looper looper, WebSocket.Factory socketFactory, String host, int port, String path, boolean ssl) {
        handler = new Handler(looper);
        this.socketFactory = socketFactory;
        // The leading slash is dropped, so /push/ws and push/ws build the same segments.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // The WebSocket request uses an http or https URL, chosen by ssl.
        url = new HttpUrl.Builder()
                .scheme(ssl ? "https" : "http")
                .host(host)
                .port(port)
                .addPathSegments(path)
                .build();
    }

    @Override
    public void connect() {
        // Set before the socket exists, so a failure during the handshake can be told apart from
        // one after onOpen.
        state = ConnectState.CONNECTING;
        Request.Builder builder = new Request.Builder().url(url);
        builder.addHeader("Origin", "file://zpush");
        Request request = builder.build();

        socket = socketFactory.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Events that arrive after disconnect or releaseConnection are ignored.
                        if (state == ConnectState.DISCONNECT) {
                            return;
                        }
                        state = ConnectState.CONNECTED;
                        listener.onConnected(new Object[0]);
                        // Looper.myLooper() here is the handler's looper, since this runnable runs
                        // on it.
                        heartbeatTimer = newTimer(new HeartbeatTask(), Looper.myLooper());
                        // The first heartbeat fires after 60000 ms, whatever heartbeatIntervalSec
                        // is.
                        heartbeatTimer.schedule((int) TimeUnit.MINUTES.toMillis(1));
                    }
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, final String text) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (state == ConnectState.DISCONNECT) {
                            return;
                        }

                        // A PONG only clears awaitingPong and is never passed to the listener.
                        if ("PONG".equals(text)) {
                            handlePong();
                            return;
                        }
                        try {
                            JSONObject pkg = new JSONObject(text);
                            int type = pkg.getInt("type");
                            JSONObject data = pkg.getJSONObject("data");
                            if (type == 1) {
                                if (data.has("heartbeat")) {
                                    // The interval arrives as a string and is raised to at least
                                    // 60 s, e.g. 30 becomes 60 while 300 stays 300; it takes
                                    // effect at the next rescheduling. A non-numeric value throws
                                    // and is only printed.
                                    int heartbeatSec = Integer.parseInt(data.getString("heartbeat"));
                                    long minimumHeartbeat = TimeUnit.MINUTES.toSeconds(1);
                                    if (heartbeatSec < minimumHeartbeat) {
                                        heartbeatSec = (int) minimumHeartbeat;
                                    }
                                    heartbeatIntervalSec = heartbeatSec;
                                }
                            } else if (type == 2) {
                                // The data object is serialized again and handed to the listener;
                                // its boolean result picks kEctOK or kEctLocalInvalid.
                                if (listener.onMessage(data.toString(), null, new Object[0])) {
                                    callback.onUpdate(ErrorCode.kEctOK, 0);
                                } else {
                                    callback.onUpdate(ErrorCode.kEctLocalInvalid, 0);
                                }
                            } else {
                                // Unknown types, like malformed JSON or missing fields, end in the
                                // catch below and are dropped without any callback.
                                throw new JSONException("illegal type: " + type);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // The superclass method does nothing, so binary frames are ignored.
                super.onMessage(webSocket, bytes);
            }

            @Override
            public void onClosed(final WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (state == ConnectState.DISCONNECT) {
                            return;
                        }
                        // Runs in any state other than DISCONNECT: it notifies the listener,
                        // resets the state, then reports kEctServerClose.
                        listener.onDisconnected("transport close");
                        releaseConnection();
                        callback.onUpdate(ErrorCode.kEctServerClose, 0);
                    }
                });
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the peer's close frame with normal closure code 1000.
                webSocket.close(1000, "");
            }

            @Override
            public void onFailure(WebSocket webSocket, final Throwable t, final Response response) {
                super.onFailure(webSocket, t, response);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (state == ConnectState.DISCONNECT) {
                            return;
                        }

                        // Captured because releaseConnection resets state to DISCONNECT.
                        ConnectState prev = state;
                        releaseConnection();
                        // A failure before onOpen is a connect error reported as kEctSocket; later
                        // failures, including the heartbeat's cancel, report kEctServerClose.
                        if (prev == ConnectState.CONNECTING) {
                            listener.onError("connect error", t);
                            callback.onUpdate(ErrorCode.kEctSocket, 0);
                        } else {
                            String action = pingTimedOut ? "ping timeout" : "transport error";
                            listener.onDisconnected(action, t);
                            callback.onUpdate(ErrorCode.kEctServerClose, 0);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void disconnect() {
        // onDisconnected is called only if onConnected was reported (CONNECTED or above).
        // Releasing sets DISCONNECT, so the onClosed that follows this close is ignored.
        if (state != ConnectState.DISCONNECT) {
            socket.close(1000, "");
            if (state.isAtLeast(ConnectState.CONNECTED)) {
                listener.onDisconnected("io client disconnect");
            }
            releaseConnection();
        }
    }

    /**
     * Drops every runnable posted to the handler, including queued socket events, and stops the
     * heartbeat timer.
     */
    private void releaseConnection() {
        handler.removeCallbacksAndMessages(null);
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
        awaitingPong = false;
        state = ConnectState.DISCONNECT;
    }

    @Override
    public void setListener(LongLink.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setTopics(Collection<String> topics) {
    }

    @Override
    public void setCallback(ProgressCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean send(String message) {
        // Returns false before the first connect; otherwise it returns OkHttp's own send result.
        if (null == socket) {
            return false;
        }
        return socket.send(message);
    }

    @Override
    public boolean send(byte[] message) {
        if (null == socket) {
            return false;
        }
        return socket.send(ByteString.of(message));
    }

    @Override
    public void refresh() {

    }

    /**
     * One heartbeat: if the previous PING is still unanswered, mark a ping timeout and cancel the
     * socket without rescheduling; otherwise send PING and schedule a fresh one-shot timer for the
     * next run. With the default interval, a PING sent at 60 s is checked at 300 s.
     */
    private final class HeartbeatTask implements Runnable {

        @Override
        public void run() {
            if (state == ConnectState.DISCONNECT) {
                // Already disconnected.
                return;
            }
            // -1 means the last PING was answered or none was sent; any other value only signals a
            // timeout.
            int missedPongs = awaitingPong ? pingCount : -1;
            pingCount++;
            awaitingPong = true;
            if (missedPongs != -1) {
                pingTimedOut = true;
                // Cancelling makes OkHttp call onFailure, which uses pingTimedOut to report the
                // ping timeout.
                socket.cancel();
                return;
            }

            socket.send("PING");
            heartbeatTimer = newTimer(new HeartbeatTask(), Looper.myLooper());
            // Seconds to ms: 240 * 1000 = 240000 with the default.
            heartbeatTimer.schedule(heartbeatIntervalSec * 1000);
        }
    }

    /**
     * The task runs on the given looper; the alarm may wake the device when exact alarms are
     * allowed.
     */
    private static WakeupTimer newTimer(Runnable task, Looper looper) {
        return new WakeupTimer(ZPushContext.getAppContext(), task, looper, false, ZPushContext.isExactAlarmAllowed(), false);
    }

    /**
     * Clearing awaitingPong lets the next heartbeat send another PING instead of cancelling the
     * socket.
     */
    private void handlePong() {
        Log.i("ZPush", "onReadPong ");
        pongCount++;
        awaitingPong = false;
    }
}
