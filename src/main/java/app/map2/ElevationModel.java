package app.map2;

import android.graphics.PointF;

import app.map.DhmTileCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Terrain elevation at a grid position (UTM zone 32, metres) for the legacy screens, read from
 * DhmTileCache. Listeners are told when a requested elevation tile has arrived.
 */
public class ElevationModel {

	private static ElevationModel instance;
	private final List<TrackListener> listeners = new ArrayList<>();

	public static synchronized ElevationModel getInstance() {
		if (instance == null) {
			instance = new ElevationModel();
		}
		return instance;
	}

	/** Same values as DhmTileCache.altitudeAt: -1 outside the area, 0 while the tile loads. */
	public double getElevation(int x, int y) {
		return DhmTileCache.INSTANCE.altitudeAt(new PointF(x, y));
	}

	public synchronized void addListener(TrackListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		DhmTileCache.INSTANCE.setCallback(() -> {
			for (TrackListener l : new ArrayList<>(listeners)) {
				l.onTrackMessage("elevation");
			}
			return kotlin.Unit.INSTANCE;
		});
	}

	public synchronized void removeListener(TrackListener listener) {
		listeners.remove(listener);
	}
}
