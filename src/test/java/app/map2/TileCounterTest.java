/*
 * Tests the tile counter's limit, its limit warning, its saved state and its unlocked sectors.
 * restart() resets the TileCounter singleton and initialises a new instance from the activity.
 * State seen after a restart can therefore only come from what saveTileCounter stored. Toasts are
 * checked through Robolectric's ShadowToast after idling the main looper.
 */
package app.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.Singletons;
import app.resources.AssetController;

@RunWith(RobolectricTestRunner.class)
public class TileCounterTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AssetController.initialize(activity);
        Singletons.restart(TileCounter.class);
    }

    private TileCounter restart() throws Exception {
        Singletons.restart(TileCounter.class);
        TileCounter counter = TileCounter.getInstance();
        counter.initializeTileCount(activity);
        return counter;
    }

    @Test
    public void countsDownloadsStopsAtTheLimitAndSurvivesARestart() throws Exception {
        TileCounter counter = restart();
        int limit = counter.getTileLimit();
        // checkLimitExceeded returns true while tiles remain and false once the limit is reached.
        // With a limit of 100, it is true for counts 0 to 99 and false at 100.
        for (int i = 0; i < limit; i++) {
            assertTrue(counter.checkLimitExceeded());
            counter.incrementTileCounter();
        }
        assertFalse(counter.checkLimitExceeded());
        counter.saveTileCounter(activity);

        counter = restart();
        // The saved count carries over: nothing remains after the restart, and the check stays
        // false.
        assertEquals(0, counter.getRemainingTiles());
        assertFalse(counter.checkLimitExceeded());
    }

    @Test
    public void warnsOncePastTheLimitUntilTheWarningIsReset() throws Exception {
        TileCounter counter = restart();
        // Adding minus the limit leaves no tiles. The first check shows the warning, and the
        // second shows nothing more.
        counter.setAdditionalTiles(-counter.getTileLimit());
        counter.checkLimitExceeded();
        counter.checkLimitExceeded();
        // The looper is idled before counting toasts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Das Kontingent an freien Kartenkacheln ist aufgebraucht.", ShadowToast.getTextOfLatestToast());

        // After the reset, the next check warns again, giving a second toast.
        counter.resetLimitWarning();
        counter.checkLimitExceeded();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void savingBeforeTheCountIsLoadedKeepsTheSavedCount() throws Exception {
        TileCounter counter = restart();
        counter.incrementTileCounter();
        counter.incrementTileCounter();
        counter.saveTileCounter(activity);

        // A fresh instance saved without initializeTileCount must not overwrite the stored count.
        // The next restart still finds 2 used, so the limit minus 2 remains.
        Singletons.restart(TileCounter.class);
        TileCounter.getInstance().saveTileCounter(activity);
        counter = restart();
        assertEquals(counter.getTileLimit() - 2, counter.getRemainingTiles());
    }

    @Test
    public void unlockedSectorsGiveAccessToTheirPlacesOnly() throws Exception {
        TileCounter counter = restart();
        // "35" unlocks sectors 3 and 5, one digit each. hasSectorAccess takes a comma list and
        // passes if any listed sector is unlocked: "1,3" passes through sector 3, while "1" fails.
        counter.unlockSectors("35");
        counter.saveTileCounter(activity);

        counter = restart();
        assertEquals(2, counter.countUnlockedSectors());
        assertTrue(counter.isSectorUnlocked(5));
        assertFalse(counter.isSectorUnlocked(1));
        assertTrue(counter.hasSectorAccess("1,3"));
        assertFalse(counter.hasSectorAccess("1"));
    }
}
