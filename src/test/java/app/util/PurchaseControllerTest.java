/*
 * Checks how the purchase controller answers store results under Robolectric. With no store
 * answering, buying the full version leaves it unpaid, with an empty price and no listener call. A
 * paid purchase passed to onPurchasesUpdated grants the license and notifies the listener once.
 * setUp gives each test a new activity and points file storage at that activity's external files
 * folder. It restarts both singletons before it registers the counting listener, so license state
 * and counts do not carry over between tests.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.Singletons;

@RunWith(RobolectricTestRunner.class)
public class PurchaseControllerTest {

    private static final String FULL = "com.ralsaria.lgl.bwm.full_a";

    private Activity activity;
    private int updates;
    /**
     * Counts listener notifications: 0 is expected when nothing was paid, and 1 after one paid
     * purchase.
     */
    private final MapDataListener listener = () -> updates++;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileUtils.setStoragePath(activity.getExternalFilesDir(null).getPath());
        Singletons.restart(PurchaseController.class, LicenseManager.class);
        PurchaseController.getInstance().addListener(listener);
    }

    @Test
    public void purchaseWithoutAStoreAnswersUnpaid() {
        PurchaseController controller = PurchaseController.getInstance();
        controller.initialize(activity);
        controller.purchase(FULL, activity);
        // Runs the main looper's queued tasks, so anything purchase posted is handled before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(controller.checkPurchased(FULL));
        assertFalse(LicenseManager.getInstance().hasValidLicense());
        assertEquals("", controller.price);
        assertEquals(0, updates);
    }

    @Test
    public void paidPurchaseFromTheStoreUnlocksTheFullVersion() throws Exception {
        payFullVersion();

        assertTrue(LicenseManager.getInstance().hasValidLicense());
        assertEquals(1, updates);
    }

    /** The store's answer to a paid purchase of the full version: made here only, no store answers on these machines. */
    public static void payFullVersion() throws Exception {
        Purchase paid = new Purchase("{\"orderId\":\"GPA.1234\",\"productId\":\"" + FULL
                + "\",\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature");
        PurchaseController.getInstance().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(paid));
    }
}
