package app.location;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class LocationRequestInternal extends AbstractSafeParcelable {

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int j = SafeParcelWriter.beginObjectHeader(parcel);
        // The field ids 1 to 4 written here must match the cases in
        // LocationRequestInternalCreator.
        SafeParcelWriter.writeInt(parcel, 1, versionCode);
        SafeParcelWriter.writeParcelable(parcel, 2, request, i, false);
        DeviceOrientationListener ilocationcallback = locationCallback;
        IBinder ibinder;
        // A missing callback is written as a null binder. The constructor reads it back as a null
        // callback.
        if(ilocationcallback == null)
            ibinder = null;
        else
            ibinder = ilocationcallback.asBinder();
        SafeParcelWriter.writeIBinder(parcel, 3, ibinder, false);
        FusedLocationCallback fusedlocationcallback = fusedCallback;
        if(fusedlocationcallback != null)
            ibinder = fusedlocationcallback.asBinder();
        else
            ibinder = null;
        SafeParcelWriter.writeIBinder(parcel, 4, ibinder, false);
        SafeParcelWriter.finishObjectHeader(parcel, j);
    }

    public static final Parcelable.Creator<LocationRequestInternal> CREATOR = new LocationRequestInternalCreator();
    final int versionCode;
    final DeviceOrientationListener locationCallback;
    final DeviceOrientationRequestInternal request;
    final FusedLocationCallback fusedCallback;
    LocationRequestInternal(int i, DeviceOrientationRequestInternal deviceorientationrequestinternal, IBinder ibinder, IBinder ibinder1) {
        FusedLocationCallback fusedlocationcallback;
        IInterface iinterface;
        versionCode = i;
        request = deviceorientationrequestinternal;
        fusedlocationcallback = null;
        DeviceOrientationListener ilocationcallback;
        // Binder 3 becomes the location callback and binder 4 the fused callback. A null binder
        // leaves that callback null.
        if(ibinder == null)
            ilocationcallback = null;
        else
            ilocationcallback = DeviceOrientationListenerStub.asInterface(ibinder);
        locationCallback = ilocationcallback;
        if(ibinder1 != null)
        {
            iinterface = ibinder1.queryLocalInterface("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
            // A binder from the same process is used as is. A remote one is wrapped in a proxy.
            if(iinterface instanceof FusedLocationCallback)
                fusedlocationcallback = (FusedLocationCallback)iinterface;
            else
                fusedlocationcallback = new FusedLocationCallbackProxy(ibinder1);
        }
        fusedCallback = fusedlocationcallback;
    }
}
