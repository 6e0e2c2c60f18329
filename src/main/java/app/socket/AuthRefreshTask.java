/*
 * Timer task that re-sends the head_unit authenticate event, carrying the owner's deviceId, on the
 * /control and /map sockets of the shared SocketManager, each only while that socket exists and is
 * connected.
 */
package app.socket;

import android.util.Log;

import io.socket.client.Socket;

import java.util.TimerTask;

import org.json.JSONObject;

public final class AuthRefreshTask extends TimerTask {

    public final SocketManager owner;

    public AuthRefreshTask(SocketManager owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        SocketManager owner = this.owner;
        // One try covers both sockets, so a failure on /control skips /map for that run; catching
        // every exception keeps it from escaping run, where it would end the Timer thread and
        // cancel all later runs.
        try {
            Socket controlSocket = owner.controlSocket;
            if (controlSocket != null && controlSocket.connected() && owner.deviceId != null) {
                Socket socket = owner.controlSocket;
                if (socket != null) {
                    JSONObject data = new JSONObject();
                    data.put("deviceId", owner.deviceId);
                    data.put("deviceType", "head_unit");
                    socket.emit("authenticate", data);
                }
            }
            Socket mapSocket = owner.mapSocket;
            if (mapSocket != null && mapSocket.connected() && owner.deviceId != null) {
                Socket socket = owner.mapSocket;
                if (socket != null) {
                    JSONObject data = new JSONObject();
                    data.put("deviceId", owner.deviceId);
                    data.put("deviceType", "head_unit");
                    socket.emit("authenticate", data);
                }
            }
        } catch (Exception e) {
            Log.e("SocketManager", "Error refreshing auth", e);
        }
    }
}
