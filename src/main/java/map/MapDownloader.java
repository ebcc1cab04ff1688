package map;

import com.ralsaria.mapslibrary.MapView;

/**
 * "Update maps": the tiles stored in the map directory (the map view's tile folder) are deleted
 * and the tile cache is emptied, so the map view downloads the current tiles as they are shown.
 */
public class MapDownloader {

	private final MapView mapView;

	public MapDownloader(MapView mapView, String mapDir) {
		this.mapView = mapView;
	}

	public void start() {
		mapView.getTileHandler().clearTiles();
		mapView.recompute(false);
	}
}
