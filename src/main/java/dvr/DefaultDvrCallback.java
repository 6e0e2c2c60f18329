/*
 * Supplies an empty implementation of each AbstractDvr.DvrCallback handler listed here, so a
 * subclass such as DvrEventForwarder overrides only the events it reacts to and inherits empty
 * handlers for the rest. Every handler ignores its arguments, and the only one with a result,
 * onEncodeStart, returns 0.
 */
package dvr;

import android.os.ParcelFileDescriptor;

import com.zallalor.coredvr.AbstractDvr;

import org.jetbrains.annotations.Nullable;

/**
 * Not final, so subclasses can extend it; DvrEventForwarder is one that does.
 */
public class DefaultDvrCallback implements AbstractDvr.DvrCallback {

	/**
	 * DvrEventForwarder does not override this, so broken-connection messages reach no one unless
	 * another subclass handles them.
	 */
	@Override
	public void onBroken(@Nullable String msg) {

	}

	@Override
	public void onCaptureMjpegCompletion(@Nullable String target) {

	}

	@Override
	public void onCaptureVideoCompletion(@Nullable String target) {

	}

	@Override
	public void onCmdAny(int cmdType, int cmdData, @Nullable byte[] bytes) {

	}

	@Override
	public void onConnected() {

	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onDownloadFileCompletion(@Nullable String target) {

	}

	@Override
	public void onDownloadFileError(@Nullable String target) {

	}

	@Override
	public void onDownloadFilePrepared(@Nullable String target) {

	}

	/**
	 * DvrEventForwarder overrides this and passes progress and max on to its session's
	 * PlaybackListener as downloadProgress.
	 */
	@Override
	public void onDownloadFileProgress(int progress, int max) {

	}

	@Override
	public void onDownloadThumbnailCompletion(@Nullable String path) {

	}

	@Override
	public void onDownloadThumbnailError(@Nullable String path) {

	}

	@Override
	public void onDownloadThumbnailPrepared(@Nullable String path) {

	}

	@Override
	public void onDvrRecording(int isRecording, int countdown) {

	}

	@Override
	public void onDvrSettingsJson(@Nullable String json) {

	}

	/**
	 * DvrEventForwarder overrides this and parses the string into its session's configJson,
	 * storing null when parsing fails.
	 */
	@Override
	public void onDvrStatusJson(@Nullable String config) {

	}

	/**
	 * The caller always receives 0 from this default, and no file or encoder is opened; a subclass
	 * that encodes must override it to return anything else.
	 */
	@Override
	public int onEncodeStart(@Nullable String toFile, int width, int height, int bps, int date) {
		return 0;
	}

	@Override
	public void onEncodeStop() {

	}

	/**
	 * The stream and encode-stop handlers do nothing with the data here, and DvrEventForwarder
	 * leaves them empty as well.
	 */
	@Override
	public void onEncodeStream(@Nullable byte[] nal_data, int nal_length, long pts) {

	}

	@Override
	public void onException() {

	}

	@Override
	public void onFirmwareEdition(@Nullable String json) {

	}

	@Override
	public void onFirmwareVersion(@Nullable String json) {

	}

	@Override
	public void onFormatTFCompletion() {

	}

	@Override
	public void onFormatTFPrepared() {

	}

	@Override
	public void onGSensorStatus(float ax, float ay, float az) {

	}

	@Override
	public void onH264Stream(@Nullable byte[] pframe, int offset, int len, int type, int payload) {

	}

	@Override
	public void onInitialized() {

	}

	/**
	 * DvrEventForwarder overrides this and onLoadPlaybackError, and both go to the listener's
	 * playlist method, with a null list on error.
	 */
	@Override
	public void onLoadPlaybackCompletionJson(int type, @Nullable String json) {

	}

	@Override
	public void onLoadPlaybackError(int type) {

	}

	@Override
	public void onLoadPlaybackExit(int type) {

	}

	@Override
	public void onLoadPlaybackPrepared(int type) {

	}

	@Override
	public void onPcmStream(@Nullable byte[] pframe, int offset, int len) {

	}

	@Override
	public void onPlaybackPaused() {

	}

	@Override
	public void onPlaybackPlaying(int progress, int max) {

	}

	@Override
	public void onPlaybackStarted() {

	}

	@Override
	public void onPlaybackStopped() {

	}

	@Override
	public void onReviewHistoryBegin(int id, @Nullable String start, @Nullable String end, int total) {

	}

	@Override
	public void onReviewHistoryFinish(int id, @Nullable String start, @Nullable String end, int total) {

	}

	@Override
	public void onReviewHistoryJson(int id, long serial, @Nullable String json) {

	}

	@Override
	public void onShareSrcClosed() {

	}

	/**
	 * Like onShareYUVOpened, this ignores the descriptor and the size, channel, codec and
	 * dimension values it is given.
	 */
	@Override
	public void onShareSrcOpened(@Nullable ParcelFileDescriptor pfd, int size, int chns, int codec, int width, int height) {

	}

	@Override
	public void onShareSrcUpdated() {

	}

	@Override
	public void onShareYUVClosed() {

	}

	/**
	 * DvrEventForwarder overrides this together with the updated and closed handlers to keep a
	 * YuvShareBuffer on its session.
	 */
	@Override
	public void onShareYUVOpened(@Nullable ParcelFileDescriptor pfd, int size, int chns, int codec, int width, int height) {

	}

	@Override
	public void onShareYUVUpdated() {

	}

	/**
	 * DvrEventForwarder overrides onSized but also leaves it empty.
	 */
	@Override
	public void onSized(int width, int height) {

	}

	@Override
	public void onUpgradeError(int errorCode, @Nullable String msg) {

	}

	@Override
	public void onUpgradeExecute() {

	}

	@Override
	public void onUpgradeReady() {

	}

	@Override
	public void onUpgradeUpload(int progress, int max) {

	}
}
