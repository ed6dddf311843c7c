package com.syroto.tm.core.services.download;

/**
 * A download callback that does nothing, to override in part.
 */
public class DownloadAdapter implements IDownloadCallback {

	/**
	 * Every callback is empty; a subclass overrides only the ones it needs.
	 */
	public void onStart(int nb) {
	}

	public void onProgress(int i) {
	}

	public void onRetry() {
	}

	public void onSuccess() {
	}

	public void onError() {
	}

	public void onCancel() {
	}

	public void onReboot() {
	}
}
