/*
 * Hands out the owning LocationClient's connected service, cast to LocationManager because
 * createServiceInterface builds one. Any DeadObjectException from getService passes to the caller.
 */
package app.location;

import android.os.DeadObjectException;

final class ServiceSupplier implements Supplier<LocationManager> {

    @Override
    public final LocationManager getManager() throws DeadObjectException {
        return (LocationManager)owner.getService();
    }
    final LocationClient owner;
    ServiceSupplier(LocationClient owner) {
        this.owner = owner;
    }
}
