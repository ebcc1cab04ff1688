package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.List;

public final class DeviceOrientationRequestInternalCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int i = SafeParcelReader.validateObjectHeader(parcel);
        // An absent field keeps its default. tag stays null when field 3 is missing.
        DeviceOrientationRequest deviceorientationrequest = DeviceOrientationRequestInternal.DEFAULT_REQUEST;
        List<ClientIdentity> list = DeviceOrientationRequestInternal.EMPTY_CLIENTS;
        String s = null;
        while(parcel.dataPosition() < i)
        {
            int j = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(j))
            {
            // Ids other than 1 to 3 go to SafeParcelReader.skipUnknownField instead of failing.
            default:
                SafeParcelReader.skipUnknownField(parcel, j);
                break;
            case 1: // '\001'
                deviceorientationrequest = SafeParcelReader.createParcelable(parcel, j, DeviceOrientationRequest.CREATOR);
                break;
            case 2: // '\002'
                list = SafeParcelReader.createTypedList(parcel, j, ClientIdentity.CREATOR);
                break;
            case 3: // '\003'
                s = SafeParcelReader.createString(parcel, j);
                break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, i);
        return new DeviceOrientationRequestInternal(deviceorientationrequest, list, s);
    }

    @Override
    public final Object[] newArray(int i) {
        return new DeviceOrientationRequestInternal[i];
    }
}
