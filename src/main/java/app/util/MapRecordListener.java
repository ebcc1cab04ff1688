package app.util;

public interface MapRecordListener {

	public void onRecordAdded(String group, String shortName, double lat, String mac);
	public void onRecordUpdated(String group, String shortName, double lat, boolean enabled, boolean visible);
	public void onRecordReceived(String group, String shortName, double lat, boolean enabled, boolean visible, byte[] type, int color, int prio);
}
