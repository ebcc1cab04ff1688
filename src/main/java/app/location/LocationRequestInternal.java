/*
 * Carries a location request across a binder as a safe parcel: a version code, a
 * DeviceOrientationRequestInternal and two optional callbacks. The callbacks are held as
 * interfaces but written as their binders in fields 3 and 4. The constructor turns received
 * binders back into interfaces, so LocationRequestInternalCreator can pass raw binders straight
 * in.
 */
package app.location;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class LocationRequestInternal extends AbstractSafeParcelable {

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, versionCode);
        SafeParcelWriter.writeParcelable(parcel, 2, request, flags, false);
        DeviceOrientationListener callback = locationCallback;
        IBinder ibinder;
        // A null callback is written as a null binder. With the last argument false, the field is
        // left out, and the creator then keeps its null default.
        if(callback == null)
            ibinder = null;
        else
            ibinder = callback.asBinder();
        SafeParcelWriter.writeIBinder(parcel, 3, ibinder, false);
        FusedLocationCallback fusedlocationcallback = fusedCallback;
        if(fusedlocationcallback != null)
            ibinder = fusedlocationcallback.asBinder();
        else
            ibinder = null;
        SafeParcelWriter.writeIBinder(parcel, 4, ibinder, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }

    public static final Parcelable.Creator<LocationRequestInternal> CREATOR = new LocationRequestInternalCreator();
    final int versionCode;
    final DeviceOrientationListener locationCallback;
    final DeviceOrientationRequestInternal request;
    final FusedLocationCallback fusedCallback;
    LocationRequestInternal(int versionCode, DeviceOrientationRequestInternal request, IBinder callbackBinder, IBinder fusedCallbackBinder) {
        FusedLocationCallback fusedlocationcallback;
        IInterface iinterface;
        this.versionCode = versionCode;
        this.request = request;
        fusedlocationcallback = null;
        DeviceOrientationListener callback;
        // A null binder leaves the callback null; any other binder is converted through
        // DeviceOrientationListenerStub.asInterface.
        if(callbackBinder == null)
            callback = null;
        else
            callback = DeviceOrientationListenerStub.asInterface(callbackBinder);
        locationCallback = callback;
        if(fusedCallbackBinder != null)
        {
            // Same lookup as in LocationClient: a callback living in this process is used
            // directly, and any other goes through a FusedLocationCallbackProxy.
            iinterface = fusedCallbackBinder.queryLocalInterface("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
            if(iinterface instanceof FusedLocationCallback)
                fusedlocationcallback = (FusedLocationCallback)iinterface;
            else
                fusedlocationcallback = new FusedLocationCallbackProxy(fusedCallbackBinder);
        }
        fusedCallback = fusedlocationcallback;
    }
}
