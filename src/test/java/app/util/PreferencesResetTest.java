/*
 * Checks that PreferencesReset.clearPreferences removes map settings from the default shared
 * preferences and leaves other keys in place. clearPreferences is called without a context, and
 * the test sets AppUtil.activity before storing anything.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesResetTest {

    @Test
    public void clearPreferencesRemovesTheMapSettingsAndKeepsTheRest() {
        AppUtil.activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtil.activity);
        // Both prefixed keys and the numeric key are expected to go, while "other" must stay with
        // its value.
        prefs.edit().putInt("com.ralsaria.bwma.centerpos.x", 1).putBoolean("com.ralsaria.bwma.openMap", true)
                .putInt("285283706", 3).putString("other", "bleibt").commit();

        PreferencesReset.clearPreferences();

        assertFalse(prefs.contains("com.ralsaria.bwma.centerpos.x"));
        assertFalse(prefs.contains("com.ralsaria.bwma.openMap"));
        assertFalse(prefs.contains("285283706"));
        assertEquals("bleibt", prefs.getString("other", null));
    }
}
