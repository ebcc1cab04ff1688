/*
 * Calls accepted by the location manager service. LocationManagerProxy gives each method its own
 * transaction code, and every method can throw RemoteException when the binder call fails.
 */
package app.location;

import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.location.LocationSettingsRequest;

public interface LocationManager extends IInterface {

    @Deprecated
    Location getLastLocation() throws RemoteException;
    Location getLocationForProvider(String provider) throws RemoteException;
    void requestLocationUpdates(LocationRequestInternal request) throws RemoteException;
    void updateSettings(LocationSettingsRequest locationsettingsrequest) throws RemoteException;
    void setMockMode(boolean flag) throws RemoteException;

}
