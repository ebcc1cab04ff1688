/*
 * Receives location callbacks and hands each one to the ListenerHolder, wrapped in a notifier
 * object that later calls the matching LocationCallback method.
 */
package app.location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * Forwards location results and availability changes to the listeners of a {@link ListenerHolder}.
 */

final class FusedLocationListener extends LocationCallbackStub {


    @Override
    public final void onLocationAvailability(LocationAvailability locationavailability) {
        // The notifier, not this class, invokes the callback, at the point the holder delivers it.
        holder.notifyListener(new LocationAvailabilityNotifier(this, locationavailability));
    }


    @Override
    public final void onLocationResult(LocationResult locationresult) {
        holder.notifyListener(new LocationResultNotifier(this, locationresult));
    }

    public final synchronized void flush()
    {
        // Clears the holder's stored listener; this is the only method here that takes the
        // object's lock.
        holder.clear();
    }

    private final ListenerHolder<LocationCallback> holder;
    FusedLocationListener(ListenerHolder<LocationCallback> holder) {
        this.holder = holder;
    }
}
