package com.syroto.tm.core.services.download;

/**
 * Follows a download, on the port's download thread.
 */
public interface IDownloadCallback {

	/**
	 * @param nb
	 *            the number of blocks to send
	 */
	void onStart(int nb);

	/**
	 * @param i
	 *            the number of blocks sent so far
	 */
	void onProgress(int i);

	/**
	 * A block is sent again.
	 */
	void onRetry();

	/**
	 * The whole file was sent.
	 */
	void onSuccess();

	/**
	 * The download failed.
	 */
	void onError();

	/**
	 * The download was cancelled.
	 */
	void onCancel();

	/**
	 * The target is rebooting.
	 */
	void onReboot();
}
