package app.map2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.resources.AssetController;

/**
 * The free tile quota of a device without a licence, and the map sectors (1 to 8) bought for it.
 * Downloaded tiles count against the limit (the free tiles plus any additional ones). The state is
 * kept in the preferences: loaded when the map starts, saved with the app state.
 */
public class TileCounter {

	private static final int FREE_TILES = 1000;

	private static TileCounter instance;
	private Context context;
	private int tileCount;
	private int additionalTiles;
	private String unlockedSectors = "";
	private boolean mapViewed;
	private boolean limitWarned;

	public static TileCounter getInstance() {
		if (instance == null) {
			instance = new TileCounter();
		}
		return instance;
	}

	/** Loads the saved state, once per run. */
	public synchronized void initializeTileCount(Activity activity) {
		if (context == null) {
			reinitialize(activity);
		}
	}

	/** Loads the saved state again. */
	public synchronized void reinitialize(Activity activity) {
		context = activity.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		tileCount = prefs.getInt("com.ralsaria.bwma.tileCount", 0);
		additionalTiles = prefs.getInt("com.ralsaria.bwma.additionalTiles", 0);
		unlockedSectors = prefs.getString("com.ralsaria.bwma.unlockedSectors", "");
		mapViewed = prefs.getBoolean("com.ralsaria.bwma.pViewing", false);
	}

	/** Saves the state; the saved one is loaded first if this run has not loaded it yet. */
	public synchronized void saveTileCounter(Activity activity) {
		initializeTileCount(activity);
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt("com.ralsaria.bwma.tileCount", tileCount)
				.putInt("com.ralsaria.bwma.additionalTiles", additionalTiles)
				.putString("com.ralsaria.bwma.unlockedSectors", unlockedSectors)
				.putBoolean("com.ralsaria.bwma.pViewing", mapViewed)
				.commit();
	}

	public synchronized void incrementTileCounter() {
		tileCount++;
	}

	/**
	 * @return true while the downloaded tiles are still within the limit; past it, false, and the
	 * user is told once until resetLimitWarning
	 */
	public synchronized boolean checkLimitExceeded() {
		if (tileCount < getTileLimit()) {
			return true;
		}
		if (!limitWarned && context != null) {
			limitWarned = true;
			final Context c = context;
			new Handler(Looper.getMainLooper()).post(() ->
					Toast.makeText(c, AssetController.getInstance().getString("TileLimitReached"), Toast.LENGTH_LONG).show());
		}
		return false;
	}

	public synchronized void resetLimitWarning() {
		limitWarned = false;
	}

	/** May be negative once the limit has been passed. */
	public synchronized int getRemainingTiles() {
		return getTileLimit() - tileCount;
	}

	public synchronized int getTileLimit() {
		return FREE_TILES + additionalTiles;
	}

	public synchronized void setAdditionalTiles(int tiles) {
		additionalTiles = tiles;
	}

	/** @param sectors digits of the sectors (1 to 8) to unlock, e.g. "35" */
	public synchronized void unlockSectors(String sectors) {
		for (char c : sectors.toCharArray()) {
			if (c >= '1' && c <= '8' && unlockedSectors.indexOf(c) < 0) {
				unlockedSectors += c;
			}
		}
	}

	public synchronized boolean isSectorUnlocked(int sector) {
		return unlockedSectors.indexOf((char) ('0' + sector)) >= 0;
	}

	public synchronized int countUnlockedSectors() {
		return unlockedSectors.length();
	}

	public boolean hasAnyPurchasedSector() {
		return countUnlockedSectors() > 0;
	}

	/** @param sectorLabel the sectors of a place, as SectorController.buildSectorLabel gives them ("1,3") */
	public synchronized boolean hasSectorAccess(String sectorLabel) {
		for (char c : sectorLabel.toCharArray()) {
			if (c != ',' && unlockedSectors.indexOf(c) >= 0) {
				return true;
			}
		}
		return false;
	}

	/** Access to the map viewing, given by markMapViewed. */
	public synchronized boolean hasAccess() {
		return mapViewed;
	}

	public synchronized void markMapViewed() {
		mapViewed = true;
	}

	public synchronized void clearMapViewed() {
		mapViewed = false;
	}
}
