package com.syroto.tm.core.services.download;

/**
 * Downloads .dwl files to the target of one open port: at+wdwl, then 1K-Xmodem (CRC), then the target
 * reboots. Registered in the OSGi registry under this interface name, with the String property "port"
 * = the port name, while the port is open.
 */
public interface IDownloadService {

	/**
	 * Starts a download on the port's download thread; the callback then gets onStart, onProgress,
	 * onRetry, and one of onSuccess, onError or onCancel, then onReboot when the target restarts.
	 * 
	 * @param path
	 *            the absolute path of the .dwl file
	 * @param switchToDownloadMode
	 *            true to send at+wdwl first
	 * @param reboot
	 *            true to reset the target once the file is sent
	 * @param callback
	 *            the callback
	 */
	void downloadFile(String path, boolean switchToDownloadMode, boolean reboot, IDownloadCallback callback);

	/**
	 * Cancels the running download: its callback gets onCancel.
	 */
	void cancelDownload();
}
