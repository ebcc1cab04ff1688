/*
 * Binder interface that receives either a StatusResult or a flush signal.
 */
package app.location;

import android.os.IInterface;

public interface FusedLocationCallback extends IInterface {
    public abstract void onResult(StatusResult statusresult);
    public abstract void onFlush();
}
