package app.location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;

final class LocationAvailabilityNotifier implements ListenerHolder.Notifier {

    @Override
    public final void notifyListener(Object obj) {
        ((k2.b_2)obj).a(availability);
    }

    @Override
    public final void onNotifyListenerFailed() {
    }

    LocationAvailabilityNotifier(FusedLocationListener fusedlocationprovider, LocationAvailability availability) {
        this.availability = availability;
    }
    private final LocationAvailability availability;
}
