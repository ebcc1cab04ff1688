/*
 * Converts an IBinder into a BillingService: null gives null, a same-process object registered
 * under the descriptor is returned directly, and any other binder is wrapped in a
 * BillingServiceProxy that marshals calls over IPC.
 */
package billing.ipc;

import android.os.IBinder;
import android.os.IInterface;

import app.ipc.BinderStub;

public abstract class BillingServiceStub extends BinderStub implements BillingService {
	public BillingServiceStub() {
		super("com.android.vending.billing.IInAppBillingService");
	}

	public static BillingService asInterface(IBinder obj) {
		if ((obj==null)) {
			return null;
		}
		IInterface iin = obj.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
		if (((iin!=null)&&(iin instanceof BillingService))) {
			return (BillingService)iin;
		}
		return new BillingServiceProxy(obj);
	}
}
