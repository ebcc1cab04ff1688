/*
 * Callbacks that report a download's failure, its save to a path, or its received bytes with x and
 * y offsets.
 */
package app.util;

public interface MapRecordListener {

	public void onDownloadFailed(String url, String path, double value, String error);
	public void onDownloadSaved(String url, String path, double value, boolean notifyOnSuccess, boolean keepFlag);
	public void onDownloadReceived(String url, String path, double value, boolean notifyOnSuccess, boolean keepFlag, byte[] data, int offsetX, int offsetY);
}
