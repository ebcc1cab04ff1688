/*
 * Receiving side of FusedLocationCallback. dispatch maps code 1 to onResult, passing a
 * StatusResult read from the parcel, and code 2 to onFlush.
 */
package app.location;

import android.os.Parcel;

import app.ipc.BinderStub;

public abstract class FusedLocationCallbackStub extends BinderStub implements FusedLocationCallback {
    @Override
    protected final boolean dispatch(int code, Parcel data, Parcel reply, int flags) {
        switch(code)
        {
        default:
            // Returns false for any other code, and true after handling code 1 or 2.
            return false;

        case 1: // '\001'
            onResult(ParcelUtils.readParcelable(data, StatusResult.CREATOR));
            break;

        case 2: // '\002'
            onFlush();
            break;
        }
        return true;
    }

    public FusedLocationCallbackStub() {
        super("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }
}
