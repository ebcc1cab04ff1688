package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class DeviceOrientationRequestInternalCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int i = z1.b_2.r(parcel);
        // An absent field keeps its default. tag stays null when field 3 is missing.
        k2.x_2 deviceorientationrequest = DeviceOrientationRequestInternal.DEFAULT_REQUEST;
        List<y1.b_2> list = DeviceOrientationRequestInternal.EMPTY_CLIENTS;
        String s = null;
        while(parcel.dataPosition() < i)
        {
            int j = z1.b_2.l(parcel);
            switch(z1.b_2.i(j))
            {
            // Ids other than 1 to 3 go to z1.b_2.q instead of failing.
            default:
                z1.b_2.q(parcel, j);
                break;
            case 1: // '\001'
                deviceorientationrequest = z1.b_2.c(parcel, j, k2.x_2.CREATOR);
                break;
            case 2: // '\002'
                list = z1.b_2.g(parcel, j, y1.b_2.CREATOR);
                break;
            case 3: // '\003'
                s = z1.b_2.d(parcel, j);
                break;
            }
        }
        z1.b_2.h(parcel, i);
        return new DeviceOrientationRequestInternal(deviceorientationrequest, list, s);
    }

    @Override
    public final Object[] newArray(int i) {
        return new DeviceOrientationRequestInternal[i];
    }
}
