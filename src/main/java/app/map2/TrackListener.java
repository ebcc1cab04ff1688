package app.map2;

/** Told by ElevationModel when new elevation data has arrived. */
public interface TrackListener {

	void onTrackMessage(String message);
}
