/*
 * Delivers one Location to a LocationListener when the ListenerHolder invokes it. Only the
 * location is kept from the constructor, and a failed delivery does nothing.
 */
package app.location;

import android.location.Location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationListener;

final class LocationNotifier implements ListenerHolder.Notifier {

    @Override
    public final void notifyListener(Object obj) {
        ((LocationListener)obj).onLocationChanged(location);
    }

    @Override
    public final void onNotifyListenerFailed() {
    }

    private final Location location;

    LocationNotifier(LocationSource source, Location location) {
        this.location = location;
    }
}
