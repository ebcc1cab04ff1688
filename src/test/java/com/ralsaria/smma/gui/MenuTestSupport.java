package com.ralsaria.smma.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.ralsaria.smma.LegacyApp;
import com.ralsaria.smma.gui.elements.TextFieldActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Map;

import app.Singletons;
import app.map.MapObjects;
import app.map2.TileCounter;
import app.resources.AudioPlayer;
import app.util.FileUtils;
import app.util.LicenseManager;

/** Starts the legacy map screen and walks its menus as a user does: each screen is built from the intent its caller started. */
final class MenuTestSupport {

    private MenuTestSupport() {}

    /** Main starts the map, on a fresh install (no licence, full free quota). */
    static Map3DActivity startMap() throws Exception {
        Singletons.restart(TileCounter.class, LicenseManager.class, AudioPlayer.class);
        FileUtils.setStoragePath(null);
        MapObjects.Companion.getInstances().clear();
        // the FileProvider keeps the folders of the first app it served
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Map3DActivity map = LegacyApp.start();
        idle();
        return map;
    }

    /** The map's menu key opens the main menu. */
    static MainMenuActivity mainMenu(Map3DActivity map) {
        map.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        return next(map, MainMenuActivity.class);
    }

    /** Taps a row and returns the screen it opened. */
    static <T extends Activity> T open(ListActivity from, int row, Class<T> screen) {
        click(from, row);
        return next(from, screen);
    }

    static View content(Activity screen) {
        return ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The screen that the given one started for a result, created and shown. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return started;
    }

    static void click(ListActivity screen, int row) {
        ListView list = screen.getListView();
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        idle();
    }

    /** Hands the result of each finished screen to the one below it, as Back or finish() does. */
    static void back(Activity... chain) {
        for (int i = 0; i + 1 < chain.length; i++) {
            Activity child = chain[i];
            shadowOf(chain[i + 1]).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            idle();
        }
    }

    /** Types a text into the text field screen the given one opened from its first row, and goes back. */
    static void type(ListActivity screen, String name) {
        TextFieldActivity field = open(screen, 0, TextFieldActivity.class);
        ((EditText) content(field)).setText(name);
        field.onBackPressed();
        back(field, screen);
    }

    /** Waits for the background work of a screen to end in a dialog that is not a progress dialog. */
    static void awaitResultDialog() throws InterruptedException {
        for (int i = 0; i < 200 && (ShadowAlertDialog.getLatestDialog() == null || ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
