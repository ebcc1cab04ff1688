package app.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesReset {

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
		prefs.edit().remove("com.ralsaria.bwma.centerpos.x");
		prefs.edit().remove("com.ralsaria.bwma.centerpos.y");
		prefs.edit().remove("com.ralsaria.bwma.activeTileType");		
		prefs.edit().remove("com.ralsaria.bwma.doWaypoints");
		prefs.edit().remove("com.ralsaria.bwma.activeTrack_id");		
		prefs.edit().remove("com.ralsaria.bwma.activeMapStatusInfo");		
		prefs.edit().remove("com.ralsaria.bwma.zoomLevel");
		prefs.edit().remove("com.ralsaria.bwma.scale");
		prefs.edit().remove("com.ralsaria.bwma.subsequentSession");
		prefs.edit().remove("com.ralsaria.bwma.openMap");
		prefs.edit().remove("com.ralsaria.bwma.aT");
		prefs.edit().remove("com.ralsaria.bwma.pSM");
		prefs.edit().remove("com.ralsaria.bwma.pTr");
		prefs.edit().remove("com.ralsaria.bwma.pViewing");
		prefs.edit().remove("com.ralsaria.bwma.doSM");	
		prefs.edit().remove("com.ralsaria.bwma.smTrackNumber");	
		prefs.edit().remove("com.ralsaria.bwma.smPoisBitSetLong");	
		prefs.edit().remove("com.ralsaria.bwma.smTrackIndicesCreated");	
		prefs.edit().remove("com.ralsaria.bwma.doTrail");
		prefs.edit().remove("com.ralsaria.bwma.threeDUnlocked");
		prefs.edit().remove("com.ralsaria.bwma.doGeology");
		prefs.edit().remove("com.ralsaria.bwma.doGeologyMap");
		prefs.edit().remove("com.ralsaria.bwma.geologyBits");
		prefs.edit().remove("com.ralsaria.bwma.changeDeviceKey");
		prefs.edit().remove("com.ralsaria.bwma.atd");
		prefs.edit().remove("com.ralsaria.smma.latLonSecondsStringFormat");
		prefs.edit().remove("com.ralsaria.smma.volume");	
		for (int i=0; i<PreferencesReset.skuIds.length; i++) {
			prefs.edit().remove(PreferencesReset.skuIds[i]);
		}
		prefs.edit().commit();
		
	}
}
