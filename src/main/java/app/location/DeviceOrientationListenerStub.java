package app.location;

import android.os.IBinder;
import android.os.IInterface;

import app.ipc.BinderStub;

public abstract class DeviceOrientationListenerStub extends BinderStub implements DeviceOrientationListener {

    /**
     * A binder from the same process is returned as is. A remote one is wrapped in a proxy.
     */
    public static DeviceOrientationListener asInterface(IBinder ibinder) {
        IInterface iinterface = ibinder.queryLocalInterface("com.google.android.gms.location.IDeviceOrientationListener");
        if (iinterface instanceof DeviceOrientationListener)
            return (DeviceOrientationListener) iinterface;
        return new DeviceOrientationListenerProxy(ibinder);
    }

    public DeviceOrientationListenerStub() {
        super("com.google.android.gms.location.IDeviceOrientationListener");
    }
}
