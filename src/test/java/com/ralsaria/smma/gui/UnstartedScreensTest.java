/*
 * Checks screens no other screen starts. The manifest must declare them, so an explicit intent
 * resolves. Route planning, the icon picker and the account screen must also behave when started
 * on their own. The account test waits for the licence server's answers with
 * MapTestSupport.waitFor and checks that neither activation nor buying yields a licence.
 */
package com.ralsaria.smma.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.ralsaria.smma.geology.GeologyActivity;
import com.ralsaria.smma.geology.GeologyPoiActivity;
import com.ralsaria.smma.geology.GeologySearchActivity;
import com.ralsaria.smma.geology.PanoramaActivity;
import com.ralsaria.smma.gui.elements.WaypointImageNameActivity;
import com.ralsaria.smma.gui.plot.ChartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.Singletons;
import app.map.MapTestSupport;
import app.resources.AssetController;
import app.util.FileUtils;
import app.util.LicenseManager;
import app.util.PurchaseController;

/** The screens no code starts are declared, so the host can start them; each does its job. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {

    @Test
    public void everyScreenIsDeclaredAndRoutePlanningAndTheIconPickerAnswerTheirCaller() {
        // A plain activity serves as context for the intents and the package manager.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        for (Class<?> screen : new Class<?>[] {TrackChartChooserActivity.class, ChartActivity.class, GeologyActivity.class,
                GeologySearchActivity.class, GeologyPoiActivity.class, PanoramaActivity.class, RoutePlanningActivity.class,
                SMAccountActivity.class, WaypointImageNameActivity.class}) {
            // resolveActivity returns null for a class missing from the manifest; the class name
            // is the failure message.
            assertNotNull(screen.getName(), app.getPackageManager().resolveActivity(new Intent(app, screen), 0));
        }

        RoutePlanningActivity route = Robolectric.buildActivity(RoutePlanningActivity.class).setup().get();
        // Row 2 of route planning answers its caller with result code 19.
        route.getListView().performItemClick(null, 2, 2);
        assertEquals(19, shadowOf(route).getResultCode());

        // Without the identifier its answer would go to, the picker closes at once
        assertTrue(Robolectric.buildActivity(WaypointImageNameActivity.class).setup().get().isFinishing());
        // Given the identifier, a tap on row 1 returns result code 2, echoes the identifier and
        // names the chosen icon.
        WaypointImageNameActivity icons = Robolectric.buildActivity(WaypointImageNameActivity.class,
                new Intent(app, WaypointImageNameActivity.class).putExtra("resultIdentifier", "waypointImage")).setup().get();
        icons.getListView().performItemClick(null, 1, 1);
        assertEquals(2, shadowOf(icons).getResultCode());
        assertEquals("waypointImage", shadowOf(icons).getResultIntent().getStringExtra("resultIdentifier"));
        assertEquals("1st_aid", shadowOf(icons).getResultIntent().getStringExtra("imageName"));
    }

    @Test
    public void theAccountScreensKeyIsRefusedByTheLicenceServerAndBuyingStaysUnpaid() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // Storage and assets are set up by hand because no map start runs here.
        FileUtils.setStoragePath(app.getExternalFilesDir(null).getPath());
        AssetController.initialize(app);
        // Fresh licence and purchase singletons, so no licence from an earlier test counts.
        Singletons.restart(LicenseManager.class, PurchaseController.class);

        SMAccountActivity account = Robolectric.buildActivity(SMAccountActivity.class).setup().get();
        ((EditText) account.findViewById(account.formView.keyInputId)).setText("ABCD-EFGH-IJKL-MNOP");
        // Activation runs in the background; waitFor polls until the server's answer shows as a
        // dialog.
        account.findViewById(account.formView.keyActivateButtonId).performClick();
        MapTestSupport.INSTANCE.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Der Lizenzserver hat die Aktivierung abgelehnt.", shadowOf(refusal).getMessage().toString());
        // dismissed with the back key, the next message still shows
        refusal.cancel();
        // Idling lets the cancel take effect before the second click.
        MapTestSupport.INSTANCE.idle();
        account.findViewById(account.formView.keyActivateButtonId).performClick();
        // The second dialog must differ from the first and not be a progress dialog, so a message
        // still shows after the first was cancelled.
        MapTestSupport.INSTANCE.waitFor("the second refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != refusal
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        // The buy button runs without a store, so the licence stays invalid.
        account.findViewById(account.formView.buyButtonId).performClick();
        MapTestSupport.INSTANCE.idle();
        assertFalse(LicenseManager.getInstance().hasValidLicense());
    }
}
