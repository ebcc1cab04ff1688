package app.location;

import android.location.Location;

import com.google.android.gms.common.api.internal.ListenerHolder;

final class LocationNotifier implements ListenerHolder.Notifier {

    @Override
    public final void notifyListener(Object obj) {
        ((k2.c_2)obj).a(location);
    }

    @Override
    public final void onNotifyListenerFailed() {
    }

    private final Location location;

    LocationNotifier(LocationSource alocationsource, Location alocation) {
        location = alocation;
    }
}
