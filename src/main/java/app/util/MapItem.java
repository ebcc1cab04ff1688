package app.util;

import android.content.Intent;
import android.graphics.PointF;

/**
 * One entry of the map screen's tap menu: an object to open with its intent, or a routing action
 * (type 1 to 4) at a position.
 */
public class MapItem {

	public String url;
	public String label;
	public Intent intent;
	public int type;
	public PointF position;

	public MapItem(String url, String label, Intent intent) {
		this.url = url;
		this.label = label;
		this.intent = intent;
	}

	public MapItem(String url, String label, int type, PointF position) {
		this.url = url;
		this.label = label;
		this.type = type;
		this.position = position;
	}
}
