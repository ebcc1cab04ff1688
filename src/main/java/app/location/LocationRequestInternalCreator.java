package app.location;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class LocationRequestInternalCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int i = z1.b_2.r(parcel);
        // versionCode is 1 when field 1 is absent from the parcel.
        int j = 1;
        DeviceOrientationRequestInternal deviceorientationrequestinternal = null;
        IBinder ibinder = null;
        IBinder ibinder1 = null;
        while(parcel.dataPosition() < i)
        {
            int k = z1.b_2.l(parcel);
            switch(z1.b_2.i(k))
            {
            case 2: // '\002'
                deviceorientationrequestinternal = z1.b_2.c(parcel, k, DeviceOrientationRequestInternal.CREATOR);
                break;
            case 3: // '\003'
                ibinder = z1.b_2.m(parcel, k);
                break;
            case 4: // '\004'
                ibinder1 = z1.b_2.m(parcel, k);
                break;
            case 1: // '\001'
                j = z1.b_2.n(parcel, k);
                break;
            // Ids other than 1 to 4 go to z1.b_2.q.
            default:
                z1.b_2.q(parcel, k);
                break;
            }
        }
        z1.b_2.h(parcel, i);
        return new LocationRequestInternal(j, deviceorientationrequestinternal, ibinder, ibinder1);
    }

    @Override
    public final Object[] newArray(int i) {
        return new LocationRequestInternal[i];
    }
}
