package map;

import com.ralsaria.mapslibrary.MapView;

import java.io.File;

import app.util.FileUtils;

/**
 * "Update maps": the stored map tiles under the map directory are removed and the tile cache is
 * emptied, so the map view downloads the current tiles again as they are shown.
 */
public class MapDownloader {

	private final MapView mapView;
	private final String mapDir;

	public MapDownloader(MapView mapView, String mapDir) {
		this.mapView = mapView;
		this.mapDir = mapDir;
	}

	public void start() {
		File[] children = new File(mapDir).listFiles();
		if (children != null) {
			for (File child : children) {
				FileUtils.deleteTree(child);
			}
		}
		mapView.getTileHandler().releaseMemory();
		mapView.recompute(false);
	}
}
