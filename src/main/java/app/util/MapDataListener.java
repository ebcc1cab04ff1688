package app.util;

/**
 * Told by PurchaseController when the purchases have been updated, so a screen can redraw what
 * they unlock.
 */
public interface MapDataListener {

	void onPurchasesUpdated();
}
