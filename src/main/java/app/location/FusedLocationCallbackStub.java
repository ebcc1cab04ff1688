package app.location;

import android.os.Parcel;

import app.ipc.BinderStub;

public abstract class FusedLocationCallbackStub extends BinderStub implements FusedLocationCallback {
    @Override
    protected final boolean dispatch(int i, Parcel parcel, Parcel parcel1, int j) {
        // Codes 1 and 2 must match the sender's numbering. Any other code returns false and is
        // left unhandled.
        switch(i)
        {
        default:
            return false;

        case 1: // '\001'
            onResult(ParcelUtils.readParcelable(parcel, StatusResult.CREATOR));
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
