/*
 * Checks that a fresh install gets its default waypoints. Storage, assets and the track database
 * are set up for a new activity, and DatabaseHelper is then obtained twice. The second time it
 * gets no library and its migration flag has been removed. The database must then hold exactly
 * three waypoints, one of them at the expected coordinates.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.db.TrackDatabase;
import app.db.Waypoint;
import app.map.StorageHelper;
import app.resources.AssetController;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void aFreshInstallGetsTheDefaultWaypointsInBadenWuerttemberg() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Cleared and read again, so the storage path is taken from this activity.
        StorageHelper.setStoragePath(null);
        StorageHelper.getStoragePath(activity);
        AssetController.initialize(activity);
        // Cleared, so init starts without an earlier database.
        TrackDatabase.database = null;
        TrackDatabase.instance.init(activity);

        DatabaseHelper.getInstance(activity, TrackDatabase.instance);
        // a later call without a library, its flag unset again, uses the one kept from before
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("com.example.bwma.dbMigrationDone5").commit();
        DatabaseHelper.getInstance(activity, null);

        List<Waypoint> waypoints = TrackDatabase.instance.getAllWaypoints();
        // Still three after both calls, so the second call does not add the defaults again.
        assertEquals(3, waypoints.size());
        for (Waypoint w : waypoints) {
            if (w.getName().equals("LGL-Stuttgart")) {
                // UTM 32: E 512575, N 5402945
                assertEquals(9.172, w.getCoor().x, 0.01);
                assertEquals(48.780, w.getCoor().y, 0.01);
                // Returns on the first match. Reaching the throw below means the name was absent.
                return;
            }
        }
        throw new AssertionError("LGL-Stuttgart missing");
    }
}
