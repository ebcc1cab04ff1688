/*
 * Client-side binder proxy for FusedLocationCallback. Each call writes the interface token, adds
 * any argument, and sends the matching transaction code through ProxyBase.
 */
package app.location;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class FusedLocationCallbackProxy extends ProxyBase implements FusedLocationCallback {
    FusedLocationCallbackProxy(IBinder ibinder) {
        super(ibinder, "com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }

    /**
     * Codes 1 and 2 match FusedLocationCallbackStub. FusedLocationCallback declares no
     * RemoteException, so a failed call is rethrown unchecked.
     */
    @Override
    public final void onResult(StatusResult statusresult) {
        Parcel parcel = obtainParcelWithToken();
        // The status is written after the token, which is where FusedLocationCallbackStub's
        // dispatch reads it for code 1.
        ParcelUtils.writeParcelable(parcel, statusresult);
        try {
            transactNoReply(1, parcel);
        } catch (RemoteException e) {
            throw e.rethrowAsRuntimeException();
        }
    }

    @Override
    public final void onFlush() {
        try {
            // A flush carries nothing but the interface token.
            transactNoReply(2, obtainParcelWithToken());
        } catch (RemoteException e) {
            throw e.rethrowAsRuntimeException();
        }
    }
}
