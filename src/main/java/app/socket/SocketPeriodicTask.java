/*
 * Runnable with three jobs picked by mode, each rescheduling itself on a SocketManager handler.
 * Mode 0 retries authenticate on /control and the default mode does the same on /map, both with
 * growing delays on mainHandler while the session is active and that namespace is not yet authed.
 * Mode 1 sends a car location report on /map when the report policy allows and reposts itself on
 * mapHandler every 30 seconds. All read the owner's sockets, deviceId, auth flags and retry
 * counters, which the connect listener sets back to 0.
 */
package app.socket;

import android.os.SystemClock;
import android.util.Log;

import com.soldeno.remote.tablet.services.location.CarLocationPayload;
import com.soldeno.remote.tablet.services.location.CarLocationReportPolicy;
import com.soldeno.remote.tablet.services.location.LocationService;

import io.socket.client.Socket;

import kotlin.ranges.RangesKt;

import org.json.JSONObject;

public final class SocketPeriodicTask implements Runnable {

    /**
     * 0 is the /control auth retry, 1 the location report, any other value the /map auth retry.
     */
    public final int mode;
    public final SocketManager owner;

    public SocketPeriodicTask(SocketManager owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                SocketManager controlOwner = this.owner;
                // The loop ends without reposting if the session is inactive, controlAuthed
                // is set, the socket is missing or disconnected, or deviceId is null. Something
                // else must post it again.
                if (controlOwner.sessionActive && !controlOwner.controlAuthed) {
                    Socket controlSocket = this.owner.controlSocket;
                    if (controlSocket != null && controlSocket.connected()) {
                        SocketManager owner = this.owner;
                        String deviceId = owner.deviceId;
                        if (deviceId != null) {
                            // Emit and log share one try, so a failing emit is logged but still
                            // falls through to scheduling the next attempt.
                            try {
                                Socket socket = owner.controlSocket;
                                if (socket != null) {
                                    JSONObject data = new JSONObject();
                                    data.put("deviceId", deviceId);
                                    data.put("deviceType", "head_unit");
                                    socket.emit("authenticate", data);
                                }
                                Log.w("SocketManager",
                                        "/control: retry authenticate (attempt " + (this.owner.controlRetryCount + 1) + ")");
                            } catch (Exception e) {
                                Log.e("SocketManager", "/control auth retry emit failed", e);
                            }
                            // exponential backoff from 2s, capped at 15s
                            long delay = Math.min(2000L << RangesKt.coerceIn(this.owner.controlRetryCount++, 0, 5), 15000L);
                            // Removing any pending post of this runnable first keeps at most one
                            // queued copy on the handler.
                            this.owner.mainHandler.removeCallbacks(this);
                            this.owner.mainHandler.postDelayed(this, delay);
                        }
                    }
                }
                return;
            }
            case 1: {
                SocketManager owner = this.owner;
                try {
                    if (owner.mapAuthed) {
                        Socket mapSocket = owner.mapSocket;
                        if (mapSocket != null && mapSocket.connected()) {
                            String deviceId = owner.deviceId;
                            if (deviceId != null) {
                                LocationService.LastLocation lastLoc = LocationService.Companion
                                        .getInstance(owner.appContext).getLastLocation();
                                // elapsedRealtime is not affected by wall-clock changes, so it
                                // matches the clock stored in lastSentReport.
                                long currentTime = SystemClock.elapsedRealtime();
                                // A null last location skips the report; the policy gets the
                                // previous SentReport and the current time to decide.
                                if (lastLoc != null && CarLocationReportPolicy.INSTANCE.shouldReport(owner.lastSentReport,
                                        lastLoc, currentTime)) {
                                    JSONObject report = new JSONObject(CarLocationPayload.INSTANCE.build(deviceId, deviceId,
                                            owner.tabletId, lastLoc));
                                    Socket socket = owner.mapSocket;
                                    if (socket != null) {
                                        socket.emit("car_location_report", report);
                                    }
                                    // lastSentReport is replaced only in this branch, so runs the
                                    // policy skips are judged against the last report it allowed.
                                    owner.lastSentReport = new CarLocationReportPolicy.SentReport(lastLoc.getLat(),
                                            lastLoc.getLng(), currentTime);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("SocketManager", " [/map] Error sending car_location_report", e);
                }
                // Reposted on every run, even when not authed, disconnected or after an exception,
                // so this 30-second loop never stops on its own.
                this.owner.mapHandler.postDelayed(this, 30000L);
                return;
            }
            default: {
                SocketManager mapOwner = this.owner;
                // Mirrors mode 0 for /map, using mapRetryCount and the same 2 s to 15 s delays,
                // and likewise stops reposting once mapAuthed is set or any check fails.
                if (mapOwner.sessionActive && !mapOwner.mapAuthed) {
                    Socket mapSocket = this.owner.mapSocket;
                    if (mapSocket != null && mapSocket.connected()) {
                        SocketManager owner = this.owner;
                        String deviceId = owner.deviceId;
                        if (deviceId != null) {
                            try {
                                Socket socket = owner.mapSocket;
                                if (socket != null) {
                                    JSONObject data = new JSONObject();
                                    data.put("deviceId", deviceId);
                                    data.put("deviceType", "head_unit");
                                    socket.emit("authenticate", data);
                                }
                                Log.w("SocketManager", "/map: retry authenticate (attempt " + (this.owner.mapRetryCount + 1) + ")");
                            } catch (Exception e) {
                                Log.e("SocketManager", "/map auth retry emit failed", e);
                            }
                            // exponential backoff from 2s, capped at 15s
                            long delay = Math.min(2000L << RangesKt.coerceIn(this.owner.mapRetryCount++, 0, 5), 15000L);
                            this.owner.mainHandler.removeCallbacks(this);
                            this.owner.mainHandler.postDelayed(this, delay);
                        }
                    }
                }
                return;
            }
        }
    }
}
