/*
 * Reads and writes one boolean in the default shared preferences under the key
 * requesting_locaction_updates, returning false when it has never been set.
 */
package com.ralsaria.smma.core.services;

import android.content.Context;
import android.preference.PreferenceManager;

class PrefsHelper {
	

	// stored flag telling whether location updates are requested
	static boolean isRequestingUpdates(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("requesting_locaction_updates", false);
	}

	static void setRequestingUpdates(Context context, boolean requestingUpdates) {
		// apply() saves in the background, so a read straight after sees the new value but a crash
		// may lose it.
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putBoolean("requesting_locaction_updates", requestingUpdates)
				.apply();
	}
}
