/*
 * Delivers one LocationAvailability value to a LocationCallback when the ListenerHolder invokes
 * it. The constructor keeps only the availability, and a failed delivery needs no cleanup, so
 * onNotifyListenerFailed does nothing.
 */
package app.location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;

final class LocationAvailabilityNotifier implements ListenerHolder.Notifier {

    @Override
    public final void notifyListener(Object obj) {
        ((LocationCallback)obj).onLocationAvailability(availability);
    }

    @Override
    public final void onNotifyListenerFailed() {
    }

    LocationAvailabilityNotifier(FusedLocationListener listener, LocationAvailability availability) {
        this.availability = availability;
    }
    private final LocationAvailability availability;
}
