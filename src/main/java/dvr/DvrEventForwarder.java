/*
 * Routes DVR callback events into a UsbDvrCapture session. Playback and download events go to
 * session.playbackListener when one is set, and status JSON is parsed into session.configJson.
 * Shared YUV memory events manage session.frameBuffer, so an open must come before updates and a
 * close clears it. On each update the whole shared region is read with pread, the frame after a
 * 20-byte header is copied into the buffer, frameCount is incremented and onYuvFrame receives the
 * buffer, width and height.
 */
package dvr;

import android.os.ParcelFileDescriptor;
import android.system.Os;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import kotlin.jvm.functions.Function3;

import org.json.JSONObject;

public final class DvrEventForwarder extends DefaultDvrCallback {

	public final UsbDvrCapture session;

	public DvrEventForwarder(UsbDvrCapture session) {
		this.session = session;
	}

	@Override
	public void onDownloadFileCompletion(String target) {
		// The listener is read once into a local, so the null check and the call use the same
		// reference even if the field changes between them.
		PlaybackListener listener = session.playbackListener;
		if (listener != null) listener.downloadDone(target);
	}

	@Override
	public void onDownloadFileError(String target) {
		PlaybackListener listener = session.playbackListener;
		// The target path is not passed on; the listener only learns that the download failed.
		if (listener != null) listener.downloadError();
	}

	@Override
	public void onDownloadFileProgress(int progress, int max) {
		PlaybackListener listener = session.playbackListener;
		if (listener != null) listener.downloadProgress(progress, max);
	}

	@Override
	public void onDvrStatusJson(String config) {
		// unparsable or missing status becomes null
		JSONObject status = null;
		if (config != null) {
			try {
				status = new JSONObject(config);
			} catch (Throwable e) {
				status = null;
			}
		}
		// The previous status is replaced even when the new one is null.
		session.configJson = status;
	}

	@Override
	public void onLoadPlaybackCompletionJson(int playFormat, String list) {
		PlaybackListener listener = session.playbackListener;
		if (listener != null) listener.playlist(playFormat, list);
	}

	@Override
	public void onLoadPlaybackError(int playFormat) {
		PlaybackListener listener = session.playbackListener;
		if (listener != null) listener.playlist(playFormat, null);
	}

	@Override
	public void onLoadPlaybackExit(int playFormat) {
		PlaybackListener listener = session.playbackListener;
		if (listener != null) listener.playbackExited();
	}

	@Override
	public void onPlaybackPlaying(int position, int duration) {
		PlaybackListener listener = session.playbackListener;
		if (listener != null) listener.playing(position, duration);
	}

	@Override
	public void onPlaybackStopped() {
		PlaybackListener listener = session.playbackListener;
		if (listener != null) listener.playbackStopped();
	}

	@Override
	public void onShareYUVClosed() {
		YuvShareBuffer shared = session.frameBuffer;
		if (shared != null) shared.close();
		// Cleared after closing so later updates return early until a new share is opened.
		session.frameBuffer = null;
	}

	/** video capture:
	 * 	closes any previously opened shared buffer and wraps the new descriptor
	 *
	 * @param pfd shared memory descriptor holding the frames
	*/
	@Override
	public void onShareYUVOpened(ParcelFileDescriptor pfd, int size, int channels, int codec, int width, int height) {
		YuvShareBuffer shared = session.frameBuffer;
		if (shared != null) shared.close();
		// A null descriptor leaves frameBuffer null, so updates do nothing until a later open
		// supplies one.
		session.frameBuffer = pfd != null? new YuvShareBuffer(pfd, size, width, height) : null;
	}

	@Override
	public void onShareYUVUpdated() {
		YuvShareBuffer shared = session.frameBuffer;
		if (shared == null) return;
		ByteBuffer frame = shared.buffer;
		// The reported size covers the header plus the frame, while the buffer's capacity covers
		// only the frame.
		int updatedSize = shared.size;
		// a 20-byte header precedes the frame data
		if (updatedSize < frame.capacity() + 20) return;
		// pread may return fewer bytes than asked for, so this loops until updatedSize bytes are
		// in shared.bytes; for size 1000, reads of 600 and then 400 end at offset 1000.
		for (int offset = 0; offset < updatedSize; ) {
			int read;
			try {
				read = Os.pread(shared.pfd.getFileDescriptor(), shared.bytes, offset, updatedSize - offset, offset);
			} catch (Throwable e) {
				// An exception from pread is handled like a failed read and drops this update.
				read = -1;
			}
			if (read <= 0) return; // read failed
			offset += read;
		}
		((Buffer) frame).clear();
		// Copies exactly capacity bytes starting after the header; a capacity of 460800 needs a
		// size of at least 460820, as checked above.
		frame.put(shared.bytes, 20, frame.capacity());
		((Buffer) frame).rewind();
		// Counts only frames that were fully read and copied; each early return skips this.
		session.frameCount++;
		Function3 handler = session.onYuvFrame;
		// The handler gets the buffer rewound to position 0, so it can read the frame from the
		// start.
		if (handler != null) handler.invoke(shared.buffer, shared.width, shared.height);
	}

	@Override
	public void onSized(int width, int height) {
		// ignore
	}
}
