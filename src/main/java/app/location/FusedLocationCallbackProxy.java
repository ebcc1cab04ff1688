package app.location;

import android.os.IBinder;

public final class FusedLocationCallbackProxy extends ProxyBase implements FusedLocationCallback {
    FusedLocationCallbackProxy(IBinder ibinder) {
        // The descriptor must equal the one FusedLocationCallbackStub registers and
        // LocationRequestInternal queries.
        super(ibinder, "com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }
}
