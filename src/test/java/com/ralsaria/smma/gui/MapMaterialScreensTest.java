/*
 * Drives the map-material screen on a freshly started map with the shared menu helpers. One test
 * files a map bug report and checks the send intent handed to a chooser, screenshot attached. The
 * other moves the storage folder and checks both the moved data and the restart scheduled through
 * Main. Each test starts from the chain map, main menu, material screen, built anew after startMap
 * resets singletons, storage path and provider cache.
 */
package com.ralsaria.smma.gui;

import static com.ralsaria.smma.gui.MenuTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralsaria.smma.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.map.StorageHelper;
import app.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class MapMaterialScreensTest {

    /**
     * The start chain is kept so later steps can pass results back down through it with back().
     */
    private Map3DActivity map;
    private MainMenuActivity menu;
    private MapMaterialActivity material;

    /**
     * Row 3 of the main menu opens the material screen.
     */
    @Before
    public void start() throws Exception {
        map = startMap();
        menu = mainMenu(map);
        material = open(menu, 3, MapMaterialActivity.class);
    }

    @Test
    public void aMapBugReportGoesOutByEmailWithTheScreenshot() {
        // Row 6 asks for a report; the map only starts the report screen once the result has
        // travelled down through the menu to it.
        click(material, 6);
        back(material, menu, map);
        ReportActivity report = next(map, ReportActivity.class);
        // A non-empty report.png in the storage folder shows the map rendered its screenshot
        // before the report screen opened; a missing file has length 0 and fails too.
        assertTrue(new File(FileUtils.getStoragePath(), "report.png").length() > 0);
        type(report, "Anna");
        // report type "object missing"
        click(report, 2);
        // Row 5 sends; the started activity is a chooser wrapping the real send intent in
        // EXTRA_INTENT.
        click(report, 5);
        Intent mail = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("report@mapservice.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body is the assertion message, so a failure prints the whole mail text.
        assertTrue(text, text.contains("[Meldungstyp]:Objekt fehlt") && text.contains("[Name]: Anna"));
        Uri screenshot = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot goes out as a content URI from the app's FileProvider, not a file path,
        // so the receiving app can open it.
        assertEquals("com.ralsaria.bwma.provider", screenshot.getAuthority());
        assertTrue(screenshot.getPath().endsWith("report.png"));
    }

    @Test
    public void aNewStoragePathGetsTheDataAndTheAppRestartsThroughMain() throws Exception {
        File old = new File(FileUtils.getStoragePath());
        File tile = new File(old, "map/LGL/1/2/3.png");
        tile.getParentFile().mkdirs();
        // createNewFile is false for an existing file, so this also shows the storage folder
        // started without that tile.
        assertTrue(tile.createNewFile());
        // Row 8 opens the path change screen; its first row takes the new folder through type().
        PathChangeActivity change = open(material, 8, PathChangeActivity.class);
        File target = new File(change.getFilesDir(), "karten");
        type(change, target.getPath());
        // Row 1 starts the move in the background; awaitResultDialog polls until a dialog other
        // than the progress one shows, and confirm presses its positive button.
        click(change, 1);
        awaitResultDialog();
        confirm();
        assertTrue(new File(target, "map/LGL/1/2/3.png").isFile());
        // The old folder being gone shows the data was moved rather than copied.
        assertFalse(old.exists());
        AlarmManager alarms = (AlarmManager) change.getSystemService(Context.ALARM_SERVICE);
        // The restart is a pending intent on the alarm manager; the shadows expose the intent it
        // wraps.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(Main.class.getName(), restart.getComponent().getClassName());
        // after the restart the new path is the storage path
        FileUtils.setStoragePath(null);
        assertEquals(target.getPath(), StorageHelper.getStoragePath(change));
    }
}
