/*
 * Tests the licence manager together with the tile counter on a fresh Robolectric activity. The
 * cases are the locked state of a new install, server refusals reported through a recording
 * screen, a stored licence lasting until its expiration, and a hand-written licence file. setUp
 * points FileUtils at the external files folder, where license.dat is kept, and resets both
 * singletons. Each test therefore begins with new instances.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.Singletons;
import app.map2.TileCounter;
import app.resources.AssetController;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileUtils.setStoragePath(activity.getExternalFilesDir(null).getPath());
        AssetController.initialize(activity);
        Singletons.restart(LicenseManager.class, TileCounter.class);
    }

    @Test
    public void freshInstallHasNoLicenceAndEveryGateIsLocked() {
        TileCounter counter = TileCounter.getInstance();
        counter.initializeTileCount(activity);
        assertFalse(LicenseManager.getInstance().hasValidLicense());
        assertNull(LicenseManager.getInstance().getExpirationDate());
        assertFalse(counter.hasAccess());
        assertFalse(counter.hasAnyPurchasedSector());
        // Sectors 1 to 8 are checked one by one, and then as a single comma list.
        for (int sector = 1; sector <= 8; sector++) {
            assertFalse(counter.isSectorUnlocked(sector));
        }
        assertFalse(counter.hasSectorAccess("1,2,3,4,5,6,7,8"));
        // Nothing used yet, so the remaining tiles equal the limit.
        assertEquals(counter.getTileLimit(), counter.getRemainingTiles());
    }

    @Test
    public void activationAndAddDeviceAreRefusedByTheLicenceServer() throws Exception {
        RecordingScreen screen = new RecordingScreen();
        LicenseManager licenseManager = LicenseManager.getInstance();
        // The screen collects messages and progress calls, and is set back to null at the end.
        licenseManager.setAccountActivity(screen);

        licenseManager.startActivation("ABCD-EFGH-IJKL-MNOP");
        // Each message is polled with a 5 second timeout, so the test waits for a reply that comes
        // later.
        assertEquals("Der Lizenzserver hat die Aktivierung abgelehnt.", screen.messages.poll(5, TimeUnit.SECONDS));
        licenseManager.startAddDevice("wanderer", "geheim");
        assertEquals("Der Lizenzserver hat das Hinzufügen dieses Geräts abgelehnt.", screen.messages.poll(5, TimeUnit.SECONDS));

        // One progress shown and one hidden per request, so two requests give 2 and 2.
        assertEquals(2, screen.progressShown.get());
        assertEquals(2, screen.progressHidden.get());
        assertFalse(licenseManager.hasValidLicense());
        assertNull(licenseManager.getLicenseName());
        licenseManager.setAccountActivity(null);
    }

    @Test
    public void storedLicenceOutlivesARestartUntilItExpires() throws Exception {
        // payFullVersion stores a licence, and the restarted LicenseManager finds it valid.
        PurchaseControllerTest.payFullVersion();
        Singletons.restart(LicenseManager.class);
        assertTrue(LicenseManager.getInstance().hasValidLicense());

        File file = new File(FileUtils.getStoragePath(), "license.dat");
        // Read and written back through CipherUtil, with the expiration set to one second ago in
        // milliseconds.
        Properties license = CipherUtil.readProperties(file);
        license.setProperty("expiration", String.valueOf(System.currentTimeMillis() - 1000));
        CipherUtil.writeProperties(file, license);
        Singletons.restart(LicenseManager.class);
        // An expired licence still reports its date but no longer counts as valid.
        assertNotNull(LicenseManager.getInstance().getExpirationDate());
        assertFalse(LicenseManager.getInstance().hasValidLicense());
    }

    @Test
    public void licenceFileWrittenByHandIsNoLicence() throws Exception {
        // Plain properties written with FileWriter instead of CipherUtil.writeProperties are
        // refused, even with an expiration about 27.8 hours ahead (100000000 ms).
        try (FileWriter w = new FileWriter(new File(FileUtils.getStoragePath(), "license.dat"))) {
            w.write("token=x\nexpiration=" + (System.currentTimeMillis() + 100000000L) + "\n");
        }
        assertFalse(LicenseManager.getInstance().hasValidLicense());
    }

    /**
     * Records what LicenseManager reports. A blocking queue and atomic counters let the test
     * thread read the records and wait for messages.
     */
    static class RecordingScreen implements LicenseManager.AccountActivity {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        final AtomicInteger progressShown = new AtomicInteger();
        final AtomicInteger progressHidden = new AtomicInteger();

        public void refresh() {}
        public void showMessageDialog(String title, String message) { messages.add(message); }
        public void showProgress() { progressShown.incrementAndGet(); }
        public void hideProgress() { progressHidden.incrementAndGet(); }
    }
}
