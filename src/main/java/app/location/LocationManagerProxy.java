/*
 * Forwards LocationManager calls over a binder. For each call it writes the interface token and
 * arguments, then chooses a reply or a no-reply transaction through ProxyBase.
 */
package app.location;

import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.location.LocationSettingsRequest;

public final class LocationManagerProxy extends ProxyBase implements LocationManager {

    LocationManagerProxy(IBinder ibinder) {
        super(ibinder, "com.google.android.gms.location.internal.IGoogleLocationManagerService");
    }

    @Override
    public final Location getLastLocation() throws RemoteException {
        Parcel parcel = obtainParcelWithToken();
        // transactForReply has already recycled the request parcel; the reply it returns is read
        // here and then recycled.
        parcel = transactForReply(7, parcel);
        Location location = ParcelUtils.readParcelable(parcel, Location.CREATOR);
        parcel.recycle();
        return location;
    }

    @Override
    public final void requestLocationUpdates(LocationRequestInternal request) throws RemoteException {
        Parcel parcel = obtainParcelWithToken();
        ParcelUtils.writeParcelable(parcel, request);
        // Code 75 sends the request without reading a result, although transactNoReply still waits
        // for the call and checks for a remote exception.
        transactNoReply(75, parcel);
    }
    @Override
    public final Location getLocationForProvider(String aLocationProvider) throws RemoteException {
        Parcel parcel = obtainParcelWithToken();
        parcel.writeString(aLocationProvider);
        // Code 80 returns a Location read from the reply, and the reply is then recycled.
        parcel = transactForReply(80, parcel);
        Location result = ParcelUtils.readParcelable(parcel, Location.CREATOR);
        parcel.recycle();
        return result;
    }
    @Override
    public final void setMockMode(boolean flag) throws RemoteException
    {
        Parcel parcel = obtainParcelWithToken();
        ParcelUtils.writeBoolean(parcel, flag);
        transactNoReply(12, parcel);
    }
    @Override
    public final void updateSettings(LocationSettingsRequest locationsettingsrequest) throws RemoteException
    {
        Parcel parcel = obtainParcelWithToken();
        ParcelUtils.writeParcelable(parcel, locationsettingsrequest);
        transactNoReply(59, parcel);
    }

}
