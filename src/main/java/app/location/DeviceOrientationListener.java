/*
 * A binder interface type that adds no methods to IInterface.
 */
package app.location;

import android.os.IInterface;

public interface DeviceOrientationListener extends IInterface {
}
