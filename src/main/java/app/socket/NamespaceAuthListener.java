/*
 * Socket.IO event listeners that send a head_unit authenticate event on the /camera or /media
 * namespace socket, chosen by mode. The deviceId is read from the shared SocketManager each time
 * the event fires, not at construction, so a listener registered before the id is known still
 * authenticates on a later connect.
 */
package app.socket;

import android.util.Log;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Namespace-connect listeners: {@link Mode#CAMERA} authenticates {@code /camera} on
 * connect; {@link Mode#MEDIA} authenticates {@code /media} on connect.
 */
public final class NamespaceAuthListener implements Emitter.Listener {
    /**
     * Selects the branch in call; MEDIA and any value other than CAMERA take the default branch.
     */
    public final int mode;
    public final SocketManager owner;
    public final Socket socket;

    public NamespaceAuthListener(SocketManager owner, Socket socket, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.socket = socket;
    }

    @Override
    public final void call(Object... args) {
        switch (mode) {
            case Mode.CAMERA: {
                String deviceId = owner.deviceId;
                // Both a null and an empty id skip the emit and only log a warning; nothing here
                // retries it.
                if (deviceId != null && deviceId.length() != 0) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("deviceId", deviceId);
                        data.put("deviceType", "head_unit");
                    } catch (JSONException e) {
                        // call cannot throw a checked exception, so a JSONException is rethrown
                        // unchecked.
                        throw new IllegalStateException(e);
                    }
                    socket.emit("authenticate", data);
                } else {
                    Log.w("SocketManager", "Cannot authenticate /camera: missing deviceId");
                }
                return;
            }
            // Same steps as the camera branch; only the warning text names /media.
            default: {
                String deviceId = owner.deviceId;
                if (deviceId != null && deviceId.length() != 0) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("deviceId", deviceId);
                        data.put("deviceType", "head_unit");
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    socket.emit("authenticate", data);
                } else {
                    Log.w("SocketManager", "Cannot authenticate /media: missing deviceId");
                }
                return;
            }
        }
    }

    /** Namespace tag for the two auth listeners. */
    static final class Mode {
        /** {@code /camera}: authenticate the camera namespace on connect. */
        static final int CAMERA = 0;
        /** {@code /media}: authenticate the media namespace on connect. */
        static final int MEDIA = 1;
    }
}
