package map;

import app.map.DownloadManager;
import app.map.TileHandler;

import com.ralsaria.mapslibrary.MapView;
import com.ralsaria.mapslibrary.ZoomLevelDesc;

import java.io.File;

/**
 * "Update maps": every tile stored in the map directory (layer/tilematrix/x/y.format, as
 * TileHandler stores them) is downloaded again from the URL the map builds for it. A download that
 * succeeds replaces the stored file, one that fails leaves it as it is. The downloads are gated
 * and counted as the map's own tile downloads, and the map redraws as each new tile is stored.
 */
public class MapDownloader {

	private final MapView mapView;
	private final String mapDir;

	public MapDownloader(MapView mapView, String mapDir) {
		this.mapView = mapView;
		this.mapDir = mapDir;
	}

	/** Walks the stored tiles of the map's levels in the background and queues their downloads. */
	public void start() {
		new Thread(() -> {
			TileHandler tileHandler = mapView.getTileHandler();
			boolean encrypted = mapView.getProjection() == MapView.Projection.LGL || mapView.getProjection() == MapView.Projection.BEV;
			for (ZoomLevelDesc level : mapView.getLevels().values()) {
				String suffix = "." + level.getFormat();
				int meters = (int) level.getTileMeters();
				File[] columns = new File(mapDir, level.getLayerName() + "/" + level.getTilematrix()).listFiles();
				for (File column : columns == null ? new File[0] : columns) {
					String[] rows = column.list();
					for (String row : rows == null ? new String[0] : rows) {
						// A ".temp" file is a download still being written.
						if (!row.endsWith(suffix)) continue;
						int x = Integer.parseInt(column.getName());
						int y = Integer.parseInt(row.substring(0, row.length() - suffix.length()));
						String url = tileHandler.buildTileUrl(x, y, level.getTilematrix(), (int) level.getX0() + x * meters,
								(int) level.getY0() - y * meters, level.getLayerName(), level.getFormat(), level.getTime());
						// Not flagged as a tile, so moving the map does not drop the update's downloads.
						DownloadManager.Download download =
								new DownloadManager.Download(url, new File(column, row).getPath(), listener, encrypted, false, false);
						if (level.getMapScale() < 500000) {
							download.setMustBeCounted(true);
							if (!mapView.getDelegate().canDownload()) return;
						}
						DownloadManager.INSTANCE.addDownload(download);
					}
				}
			}
		}).start();
	}

	/** The cached bitmap of the old tile goes; MapView counts the download and redraws. */
	private final DownloadManager.DownloadListener listener = new DownloadManager.DownloadListener() {
		@Override
		public void onDownloadProgress(Long dataLength, long progress) {
		}

		@Override
		public void onDownloadFinished(DownloadManager.Download download) {
			mapView.getTileHandler().getBitmapCache().remove(download.getUrl());
			mapView.onDownloadFinished(download);
		}

		@Override
		public void onDownloadFailed(DownloadManager.Download download) {
		}
	};
}
