/*
 * Receives location callbacks over binder: dispatch reads the call code, unpacks one nullable
 * parcelable with ParcelUtils.readParcelable and passes it to the matching abstract method, which
 * a subclass implements.
 */
package app.location;

import android.os.Parcel;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import app.ipc.BinderStub;

/**
 * Service side of com.google.android.gms.location.ILocationCallback.
 */
public abstract class LocationCallbackStub extends BinderStub {

    /**
     * Gets null when the sender wrote the 0 marker instead of a result.
     */
    public abstract void onLocationResult(LocationResult locationresult);
    public abstract void onLocationAvailability(LocationAvailability locationavailability);

    @Override
    protected final boolean dispatch(int code, Parcel data, Parcel reply, int flags) {
        // Codes 1 and 2 must match the sender's numbering. Any other code is left unhandled.
        switch(code)
        {
        default:
            return false;

        case 1: // '\001'
            onLocationResult(ParcelUtils.readParcelable(data, LocationResult.CREATOR));
            break;

        case 2: // '\002'
            onLocationAvailability(ParcelUtils.readParcelable(data, LocationAvailability.CREATOR));
            break;
        }
        // Both handled codes return true and write nothing to reply.
        return true;
    }

    public LocationCallbackStub() {
        super("com.google.android.gms.location.ILocationCallback");
    }
}
