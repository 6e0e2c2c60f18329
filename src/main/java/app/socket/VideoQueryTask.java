/*
 * Runnable that resolves a search query to a video id through SocketService and plays it, using
 * playWithNewPipe in mode 0 and playYouTube otherwise, then calls scheduleConnect.
 */
package app.socket;

import android.util.Log;

import vector.path.PathShapes;

public final class VideoQueryTask implements Runnable {

    public final int mode;
    public final SocketService service;
    public final String query;
    public final int playMode;

    public VideoQueryTask(SocketService service, String query, int playMode, int mode) {
        this.mode = mode;
        this.service = service;
        this.query = query;
        this.playMode = playMode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                String videoId = service.resolveVideoId(query);
                if (videoId != null) {
                    // In this mode scheduleConnect runs only if playWithNewPipe returns true.
                    if (service.playWithNewPipe(playMode, videoId)) {
                        service.scheduleConnect();
                    }
                } else {
                    // A null id only logs a warning; no playback starts and scheduleConnect is not
                    // called.
                    PathShapes.logWarning(" NovaTube: không tìm thấy videoId cho query='", query, "'",
                            "SocketService");
                }
                return;
            }
            default: {
                String videoId = service.resolveVideoId(query);
                if (videoId != null) {
                    // Unlike mode 0, scheduleConnect runs after playYouTube without checking any
                    // result.
                    service.playYouTube(playMode, videoId);
                    service.scheduleConnect();
                } else {
                    Log.w("SocketService", " YouTube: Không tìm thấy videoId cho query: " + query);
                }
                return;
            }
        }
    }
}
