/*
 * GmsClient subclass that binds to the location manager service and exposes it as a
 * LocationManager. The base class uses the start action, descriptor and extra arguments defined
 * here to reach the service, then passes the returned binder to createServiceInterface.
 * managerSupplier lets other code fetch that connected interface through ServiceSupplier.
 */
package app.location;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.location.zzm;

public class LocationClient extends GmsClient {

    protected final Supplier<LocationManager> managerSupplier;


    @Override
    public final int getMinApkVersion() {
        return 11717000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        LocationManager manager = null;
        // A null binder yields null. When the service lives in this process, queryLocalInterface
        // returns the object itself and it is used directly; otherwise calls go through a
        // LocationManagerProxy.
        if(binder != null) {
            IInterface iinterface = binder.queryLocalInterface("com.google.android.gms.location.internal.IGoogleLocationManagerService");
            if(iinterface instanceof LocationManager)
                manager = (LocationManager)iinterface;
            else
                manager = new LocationManagerProxy(binder);
        }
        return manager;
    }

    @Override
    public final Feature[] getApiFeatures() {
        return zzm.zzl;
    }

    @Override
    protected final String getServiceDescriptor() {
        // Must match the string queried in createServiceInterface and the interface token that
        // LocationManagerProxy writes.
        return "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        Bundle bundle = new Bundle();
        bundle.putString("client_name", clientName);
        return bundle;
    }
    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.location.internal.GoogleLocationManagerService.START";
    }

    private final String clientName;
    public LocationClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks connectioncallbacks, GoogleApiClient.OnConnectionFailedListener onconnectionfailedlistener, String clientName, ClientSettings clientsettings) {
        super(context, looper, 23, clientsettings, connectioncallbacks, onconnectionfailedlistener);
        managerSupplier = new ServiceSupplier(this);
        this.clientName = clientName;
    }
}
