package app.util;

import android.location.Location;

import app.map3d.MapController;

public interface LocationCallback {

		// event if location is available
		public void onLocation(Location location);
		// event if modus has been changed
		public void onLocationModeChanged(MapController.LocationMode mode);
}
