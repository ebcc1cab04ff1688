/*
 * Eleven remote calls on the in-app billing service, each taking the API version and the caller's
 * package name first. Two of them answer with an int, the other nine with a Bundle. As an
 * IInterface, an implementation also supplies the Binder the calls travel over. Any call can fail
 * with RemoteException when the link to the service breaks.
 */
package billing.ipc;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The calls of "com.android.vending.billing.IInAppBillingService" that BillingServiceProxy sends.
 */
public interface BillingService extends IInterface {
	int queryInt(int apiVersion, String packageName, String sku) throws RemoteException;

	Bundle requestBundleWithParams(int apiVersion, String packageName, String sku, Bundle params) throws RemoteException;

	Bundle requestBundle(int apiVersion, String packageName, String sku, String itemType, String developerPayload) throws RemoteException;

	Bundle requestBundleStrings(int apiVersion, String packageName, String x, String y) throws RemoteException;

	int queryStatus(int apiVersion, String packageName, String type) throws RemoteException;

	/**
	 * The only call that sends a list of strings.
	 */
	Bundle requestBundleWithList(int apiVersion, String packageName, List<String> skuDetails, String itemType, String itemDetails, String subscriptionDetails) throws RemoteException;

	Bundle requestBundleWithExtras(int apiVersion, String packageName, String sku, String itemType, String developerPayload, Bundle extras) throws RemoteException;

	Bundle requestPurchaseBundle(int apiVersion, String packageName, String sku, String type, Bundle extraParams) throws RemoteException;

	Bundle requestBundleWithData(int apiVersion, String packageName, String sku, Bundle extraParams) throws RemoteException;

	/**
	 * The only call that sends two Bundles.
	 */
	Bundle requestDualBundles(int apiVersion, String packageName, String sku, Bundle params, Bundle extraParams) throws RemoteException;

	Bundle requestBundleWithOptions(int apiVersion, String packageName, String sku, Bundle extraParams) throws RemoteException;
}
