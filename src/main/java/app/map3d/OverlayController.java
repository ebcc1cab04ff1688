package app.map3d;

/** The geology overlay of the legacy map screen. */
public interface OverlayController {

	void setGeologyOverlayVisibility(boolean visible);

	/** Redraws the map once a download for the overlay has made progress. */
	void requestRender();
}
