package com.velnetec.edu.mate.store;

import android.text.TextUtils;

import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.gardatia.emm.framework.flux.ReplyWrapper;
import com.velnetec.edu.mate.store.bean.ControlCommand;
import com.velnetec.edu.mate.store.bean.UnlockBean;
import com.velnetec.platform.log.ZLog;
import com.velnetec.platform.zpush.LongLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.fragment.JsonUtils;
import app.fragment.NotifyHelper;
import app.fragment.SocketConnection;
import app.fragment.UserConfigStore;
import app.fragment.ZPushContext;

/**
 * The push channel: a WebSocket to the server whose path ends with the device's ueid. Event 1
 * (re)starts it after binding; a caller waits with a callback on a push code (100 unlock with an
 * UnlockBean, 101 uninstall approved, 102 bound), in place of the one that waited on it before, and
 * is answered once when that push arrives.
 * Location and screenshot pushes become notification records.
 */
public class PushStore extends FluxStore {
    private static final String TAG = "PushStore";

    public static final int ACTION_START = 1;
    public static final int CODE_UNLOCK = 100;
    public static final int CODE_UNINSTALL = 101;
    public static final int CODE_BIND = 102;

    private static final String PUSH_HOST = "push.example";
    private static final int PUSH_PORT = 80;
    private static final String PUSH_PATH = "/zpush/";
    private static final long RETRY_MS = TimeUnit.SECONDS.toMillis(30);

    private final Map<Integer, List<ReplyWrapper>> waiting = new HashMap<>();
    private LongLink link;
    private String linkUeid;

    private final Runnable retry = this::connect;

    public PushStore(Flux flux) {
        super(flux);
    }

    @Override
    protected void onPrepare(boolean firstTime) {
        super.onPrepare(firstTime);
        connect();
    }

    @Override
    public void handle(Object arg) {
        if (arg instanceof Integer && (Integer) arg == ACTION_START) {
            disconnect();
            connect();
        }
    }

    @Override
    public void handleCallback(ReplyWrapper reply, Object arg) {
        if (!(arg instanceof Integer)) {
            return;
        }
        synchronized (waiting) {
            // Only the page that waits now is answered: one left before waits no more.
            List<ReplyWrapper> replies = new ArrayList<>();
            replies.add(reply);
            waiting.put((Integer) arg, replies);
        }
        connect();
    }

    /**
     * Opens the link unless it is open for the device's ueid or the device has none yet; a new
     * ueid (the device registered again) gets a new link.
     */
    private void connect() {
        handler.removeCallbacks(retry);
        String ueid = UserConfigStore.getUeid();
        if (link != null && TextUtils.equals(ueid, linkUeid) || TextUtils.isEmpty(ueid)) {
            return;
        }
        disconnect();
        final SocketConnection connection = new SocketConnection(handler.getLooper(),
                ZPushContext.createHttpClient(), PUSH_HOST, PUSH_PORT, PUSH_PATH + ueid, false);
        connection.setCallback((code, network) -> ZLog.c(TAG, "push " + code));
        connection.setListener(new LongLink.Listener() {
            @Override
            public void onConnected(Object... args) {
                ZLog.c(TAG, "connected");
            }

            @Override
            public void onDisconnected(String reason, Object... args) {
                dropped(connection, reason);
            }

            @Override
            public void onError(String reason, Throwable t) {
                dropped(connection, reason + " " + t);
            }

            @Override
            public boolean onMessage(String message, String topic, Object... args) {
                ControlCommand command = JsonUtils.fromJson(message, ControlCommand.class);
                if (command == null) {
                    return false;
                }
                onCommand(command);
                return true;
            }
        });
        link = connection;
        linkUeid = ueid;
        connection.connect();
    }

    private void disconnect() {
        LongLink old = link;
        link = null;
        if (old != null) {
            old.disconnect();
        }
    }

    /** A drop of the current link is retried after RETRY_MS. */
    private void dropped(LongLink connection, String reason) {
        ZLog.c(TAG, "dropped: " + reason);
        if (link == connection) {
            link = null;
            handler.postDelayed(retry, RETRY_MS);
        }
    }

    private void onCommand(ControlCommand command) {
        ZLog.c(TAG, "command " + command.code + " " + command.command);
        if (command.isGpsCommand()) {
            NotifyHelper.insert(NotifyHelper.LOCATION_TITLE, NotifyHelper.TYPE_LOCATION);
        } else if (command.isSnapCommand()) {
            NotifyHelper.insert(NotifyHelper.SCREEN_TITLE, NotifyHelper.TYPE_SCREEN);
        } else if (command.isUnlockCommand()) {
            // The parent approved the unlock code the device shows, for min minutes.
            answer(CODE_UNLOCK, new UnlockBean(UserConfigStore.getUnlockPwd(), command.min));
        } else if (command.isUninstallCommand()) {
            answer(CODE_UNINSTALL, command.code);
        } else if (command.isSetupCommand()) {
            answer(CODE_BIND, command.code);
        }
    }

    private void answer(int code, Object value) {
        List<ReplyWrapper> replies;
        synchronized (waiting) {
            replies = waiting.remove(code);
        }
        if (replies == null) {
            return;
        }
        for (ReplyWrapper reply : replies) {
            sendBackResult(reply, value);
        }
    }
}
