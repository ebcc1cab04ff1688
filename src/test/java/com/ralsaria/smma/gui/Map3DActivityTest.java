package com.ralsaria.smma.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.Singletons;
import app.map2.TileCounter;
import app.resources.AssetController;
import app.util.FileUtils;
import app.util.LicenseManager;

@RunWith(RobolectricTestRunner.class)
public class Map3DActivityTest {

    @Test
    public void withoutALicenceTheMapStopsDownloadingTilesAtTheFreeQuota() throws Exception {
        Map3DActivity map = Robolectric.buildActivity(Map3DActivity.class).get();
        FileUtils.setStoragePath(map.getExternalFilesDir(null).getPath());
        AssetController.initialize(map);
        Singletons.restart(TileCounter.class, LicenseManager.class);
        TileCounter.getInstance().initializeTileCount(map);

        assertFalse(LicenseManager.getInstance().hasValidLicense());
        for (int i = 0; i < TileCounter.getInstance().getTileLimit(); i++) {
            assertTrue(map.canDownload());
            // A counted tile of a mass download
            map.countDownload();
        }
        assertFalse(map.canDownload());
        // Pinch zoom is gated by the same check
        assertFalse(map.hasPendingWork());
    }
}
