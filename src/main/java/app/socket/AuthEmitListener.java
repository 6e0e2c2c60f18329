package app.socket;

import com.soldeno.remote.tablet.core.PairingHelper;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connect listeners for the control, map and tablet sockets.
 *
 * <ul>
 * <li>{@link Mode#RETRY_CONTROL}: authenticates {@code /control} and restarts its auth retry loop.</li>
 * <li>{@link Mode#RETRY_MAP}: authenticates {@code /map} and restarts its auth retry loop.</li>
 * <li>{@link Mode#AUTH_PROBE}: joins as tablet and requests a pairing code while a screen is bound.</li>
 * </ul>
 */
public final class AuthEmitListener implements Emitter.Listener {
    public final int mode;
    public final Socket socket;
    public final SocketManager owner;
    public final String deviceId;

    public AuthEmitListener(Socket socket, SocketManager owner, String deviceId, int mode) {
        this.mode = mode;
        this.socket = socket;
        this.owner = owner;
        this.deviceId = deviceId;
    }

    @Override
    public final void call(Object... args) {
        // Any mode other than RETRY_CONTROL or RETRY_MAP takes the tablet-join branch, so an
        // unknown value behaves like AUTH_PROBE.
        switch (mode) {
            case Mode.RETRY_CONTROL: {
                JSONObject data = new JSONObject();
                try {
                    data.put("deviceId", deviceId);
                    data.put("deviceType", "head_unit");
                } catch (JSONException e) {
                    // A JSON failure escapes the listener unchecked, so nothing is emitted and no
                    // retry loop is started.
                    throw new IllegalStateException(e);
                }
                socket.emit("authenticate", data);
                // Removing any pending copy first keeps a single retry loop across reconnects. The
                // count reset makes the backoff start again at 2 s.
                owner.mainHandler.removeCallbacks(owner.controlRetryTask);
                owner.controlRetryCount = 0;
                // keep retrying until the control auth is confirmed
                owner.mainHandler.postDelayed(owner.controlRetryTask, 2000L);
                return;
            }
            case Mode.RETRY_MAP: {
                JSONObject data = new JSONObject();
                try {
                    data.put("deviceId", deviceId);
                    data.put("deviceType", "head_unit");
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                socket.emit("authenticate", data);
                // As with /control, at most one map retry task is pending, and its backoff
                // restarts from zero.
                owner.mainHandler.removeCallbacks(owner.mapRetryTask);
                owner.mapRetryCount = 0;
                // keep retrying until the map auth is confirmed
                owner.mainHandler.postDelayed(owner.mapRetryTask, 2000L);
                return;
            }
            default: {
                JSONObject data = new JSONObject();
                try {
                    data.put("tabletId", deviceId);
                    data.put("tabletKey", PairingHelper.INSTANCE.getOrCreateTabletKey(owner.appContext));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                // tablet_join goes out on this socket before pairing_code_request.
                socket.emit("tablet_join", data);
                // a pairing code is only requested while a screen is bound
                if (owner.pairingCodeCallback != null) {
                    socket.emit("pairing_code_request");
                }
                return;
            }
        }
    }

    /** Call-site tag for the three listener bodies. */
    static final class Mode {
        /** Authenticate {@code /control} and restart its auth retry loop. */
        static final int RETRY_CONTROL = 0;
        /** Authenticate {@code /map} and restart its auth retry loop. */
        static final int RETRY_MAP = 1;
        /** Join as tablet and request a pairing code while a screen is bound. */
        static final int AUTH_PROBE = 2;
    }
}
