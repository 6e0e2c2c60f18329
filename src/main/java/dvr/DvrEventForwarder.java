package dvr;

import android.os.ParcelFileDescriptor;
import android.system.Os;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import kotlin.jvm.functions.Function3;

import org.json.JSONObject;

/**
 * Forwards DVR callbacks to the session's listener, shared frame buffer and frame handler.
 * Callbacks not overridden here keep the no-op defaults.
 */
public final class DvrEventForwarder extends DefaultDvrCallback {

	public final UsbDvrCapture session;

	public DvrEventForwarder(UsbDvrCapture session) {
		this.session = session;
	}

	@Override
	public void onDownloadFileCompletion(String target) {
		// The listener is read once, so the null check and the call use the same reference.
		PlaybackListener parser = session.parser;
		if (parser != null) parser.downloadDone(target);
	}

	@Override
	public void onDownloadFileError(String target) {
		PlaybackListener parser = session.parser;
		if (parser != null) parser.downloadError();
	}

	@Override
	public void onDownloadFileProgress(int progress, int max) {
		PlaybackListener parser = session.parser;
		if (parser != null) parser.downloadProgress(progress, max);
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
		// Each status event replaces the previous config, including with null.
		session.configJson = status;
	}

	@Override
	public void onLoadPlaybackCompletionJson(int playFormat, String list) {
		PlaybackListener parser = session.parser;
		if (parser != null) parser.playlist(playFormat, list);
	}

	@Override
	public void onLoadPlaybackError(int playFormat) {
		PlaybackListener parser = session.parser;
		// A load error reaches the listener as a playlist with a null list.
		if (parser != null) parser.playlist(playFormat, null);
	}

	@Override
	public void onLoadPlaybackExit(int playFormat) {
		PlaybackListener parser = session.parser;
		if (parser != null) parser.playbackExited();
	}

	@Override
	public void onPlaybackPlaying(int position, int duration) {
		PlaybackListener parser = session.parser;
		if (parser != null) parser.playing(position, duration);
	}

	@Override
	public void onPlaybackStopped() {
		PlaybackListener parser = session.parser;
		if (parser != null) parser.playbackStopped();
	}

	@Override
	public void onShareYUVClosed() {
		YuvShareBuffer memFile = session.frameBuffer;
		if (memFile != null) memFile.close();
		// Cleared so later updates return early until a new buffer is opened.
		session.frameBuffer = null;
	}

	/** video capture:
	 * 	closes any previously opened shared buffer and wraps the new descriptor
	 *
	 * @param pfd shared memory descriptor holding the frames
	*/
	@Override
	public void onShareYUVOpened(ParcelFileDescriptor pfd, int size, int channels, int codec, int width, int height) {
		YuvShareBuffer memFile = session.frameBuffer;
		if (memFile != null) memFile.close();
		// Any earlier buffer is closed first. A null descriptor leaves no buffer, so updates are
		// ignored.
		session.frameBuffer = pfd != null? new YuvShareBuffer(pfd, size, width, height) : null;
	}

	@Override
	public void onShareYUVUpdated() {
		YuvShareBuffer memFile = session.frameBuffer;
		if (memFile == null) return;
		ByteBuffer mimicBuffer = memFile.buffer;
		int updatedSize = memFile.size;
		// a 20-byte header precedes the frame data
		if (updatedSize < mimicBuffer.capacity() + 20) return;
		// pread may return fewer bytes than asked, so reading loops until the full size is in. A
		// zero or failed read drops the frame.
		for (int offset = 0; offset < updatedSize; ) {
			int read;
			try {
				read = Os.pread(memFile.pfd.getFileDescriptor(), memFile.bytes, offset, updatedSize - offset, offset);
			} catch (Throwable e) {
				read = -1;
			}
			if (read <= 0) return; // read failed
			offset += read;
		}
		((Buffer) mimicBuffer).clear();
		// Copies exactly capacity bytes after the header. The rewind below lets the handler read
		// from position zero.
		mimicBuffer.put(memFile.bytes, 20, mimicBuffer.capacity());
		((Buffer) mimicBuffer).rewind();
		long time = session.lastTime;
		// Counts delivered frames, advancing once per complete frame.
		session.lastTime = time + 1L;
		Function3 handler = session.onEvent;
		if (handler != null) handler.invoke(memFile.buffer, memFile.width, memFile.height);
	}

	@Override
	public void onSized(int width, int height) {
		// ignore
	}
}
