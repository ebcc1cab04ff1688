/*
 * Delivers one LocationResult to a LocationCallback when the ListenerHolder invokes it.
 * FusedLocationListener creates one notifier per result; the constructor keeps only the result,
 * and a failed delivery does nothing.
 */
package app.location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

final class LocationResultNotifier implements ListenerHolder.Notifier {

    @Override
    public final void notifyListener(Object obj) {
        ((LocationCallback)obj).onLocationResult(result);
    }

    @Override
    public final void onNotifyListenerFailed() {
    }

    LocationResultNotifier(FusedLocationListener listener, LocationResult result) {
        this.result = result;
    }

    private final LocationResult result;
}
