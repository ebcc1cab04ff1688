/*
 * Stores one boolean in the default SharedPreferences under a fixed key shared by both methods.
 * get returns false until a value is stored; set uses apply, so the value reads back at once while
 * the disk write runs in the background.
 */
package app.map;

import android.content.Context;
import android.preference.PreferenceManager;

public final class LocationPrefs {
   public static final LocationPrefs INSTANCE;

   public final boolean getLocationRequested(Context context) {
      return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("requesting_locaction_updates", false);
   }

   public final void setLocationRequested(Context context, boolean requestingLocationUpdates) {
      PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("requesting_locaction_updates", requestingLocationUpdates).apply();
   }

   private LocationPrefs() {
   }

   static {
      LocationPrefs prefs = new LocationPrefs();
      INSTANCE = prefs;
   }
}
