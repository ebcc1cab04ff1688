/*
 * Wraps a remote binder as a DeviceOrientationListener, handing the binder and interface
 * descriptor to ProxyBase.
 */
package app.location;

import android.os.IBinder;

final class DeviceOrientationListenerProxy extends ProxyBase implements DeviceOrientationListener {
    DeviceOrientationListenerProxy(IBinder ibinder) {
        super(ibinder, "com.google.android.gms.location.IDeviceOrientationListener");
    }
}
