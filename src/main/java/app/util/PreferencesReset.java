/*
 * Deletes a fixed set of stored settings from the default shared preferences and commits the
 * deletion in one step. The settings cover map position, zoom, tracks, layers and unlock flags,
 * plus one entry for each identifier in skuIds. clearPreferences needs AppUtil.activity to be set,
 * because it supplies the context.
 */
package app.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesReset {

	/**
	 * Also used directly as preference keys; clearPreferences removes each of them.
	 */
	public static final String[] skuIds={
		"285283706",
		"285283716",
		"285283726",
		"285283736",
		"285283746",
		"285283756",
		"285283766",
		"285283776",
		"285283786"
	};
	
	public static void clearPreferences() {	
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(AppUtil.activity);
		// Every edit() is a new editor, so all removals go through one that is then committed.
		SharedPreferences.Editor editor=prefs.edit();
		editor.remove("com.ralsaria.bwma.centerpos.x");
		editor.remove("com.ralsaria.bwma.centerpos.y");
		editor.remove("com.ralsaria.bwma.activeTileType");		
		editor.remove("com.ralsaria.bwma.doWaypoints");
		editor.remove("com.ralsaria.bwma.activeTrack_id");		
		editor.remove("com.ralsaria.bwma.activeMapStatusInfo");		
		editor.remove("com.ralsaria.bwma.zoomLevel");
		editor.remove("com.ralsaria.bwma.scale");
		editor.remove("com.ralsaria.bwma.subsequentSession");
		editor.remove("com.ralsaria.bwma.openMap");
		editor.remove("com.ralsaria.bwma.aT");
		editor.remove("com.ralsaria.bwma.pSM");
		editor.remove("com.ralsaria.bwma.pTr");
		editor.remove("com.ralsaria.bwma.pViewing");
		editor.remove("com.ralsaria.bwma.doSM");	
		editor.remove("com.ralsaria.bwma.smTrackNumber");	
		editor.remove("com.ralsaria.bwma.smPoisBitSetLong");	
		editor.remove("com.ralsaria.bwma.smTrackIndicesCreated");	
		editor.remove("com.ralsaria.bwma.doTrail");
		editor.remove("com.ralsaria.bwma.threeDUnlocked");
		editor.remove("com.ralsaria.bwma.doGeology");
		editor.remove("com.ralsaria.bwma.doGeologyMap");
		editor.remove("com.ralsaria.bwma.geologyBits");
		editor.remove("com.ralsaria.bwma.changeDeviceKey");
		editor.remove("com.ralsaria.bwma.atd");
		editor.remove("com.ralsaria.smma.latLonSecondsStringFormat");
		editor.remove("com.ralsaria.smma.volume");	
		// Removes one key for each of the nine identifiers above.
		for (int i=0; i<PreferencesReset.skuIds.length; i++) {
			editor.remove(PreferencesReset.skuIds[i]);
		}
		// commit writes synchronously and returns only once the removals are stored. Removing a
		// key that is not present has no effect.
		editor.commit();
		
	}
}
