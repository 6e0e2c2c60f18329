package dvr;

/**
 * Receives playback and download events forwarded from the DVR callback.
 */
public interface PlaybackListener {
	/**
	 * @param position
	 * @param duration
	 */
	void playing(int position, int duration);

	/**
	 * 播放停止
	 */
	void playbackStopped();

	/**
	 * 录像条目列表
	 * list is a nullable json string, null when loading failed
	 * @param playFormat
	 * @param list
	 */
	void playlist(int playFormat, String list);

	/**
	 * 播放退出
	 */
	void playbackExited();

	/** download finished */
	void downloadDone(String srcPath);

	/** download failed */
	void downloadError();

	/**
	 * Receives the progress and max values from the DVR callback unchanged, as received and total
	 * byte counts.
	 */
	void downloadProgress(int receiveBytes, int fileTotalBytes);
}
