/*
 * On each metadata change, takes the artwork, turns it into a data URI and sends it, with the
 * source, its label and the track duration, to the socket service instance obtained through the
 * listener service. Nothing is sent without metadata, artwork or a source.
 */
package app.media;

import app.socket.SocketService;

import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;

import com.soldeno.remote.tablet.services.media.MediaNotificationListenerService;

/** Forwards artwork and duration of changed media metadata to the socket service. */
public final class MetadataCallback extends MediaController.Callback {
    public final MediaNotificationListenerService listenerService;
    public final String source;
    public final String sourceLabel;

    public MetadataCallback(
            MediaNotificationListenerService listenerService,
            String source,
            String sourceLabel) {
        this.listenerService = listenerService;
        this.source = source;
        this.sourceLabel = sourceLabel;
    }

    @Override
    public final void onMetadataChanged(MediaMetadata metadata) {
        if (metadata == null) return;
        Bitmap art = MediaNotificationListenerService.extractArtwork(metadata);
        if (art == null || source == null) return;
        String artwork = MediaNotificationListenerService.bitmapToDataUri(art);
        Long duration = null;
        if (metadata.containsKey(MediaMetadata.METADATA_KEY_DURATION)) {
            long d = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
            // A zero or negative duration is sent as null, the same as a missing key; for example
            // 0 or -1 gives null.
            if (d > 0L) duration = d;
        }
        // Duration is a boxed Long so that null can stand for an unknown length.
        SocketService.Companion.getInstance(this.listenerService).sendArtwork(source, this.sourceLabel, artwork,
                duration);
    }
}
