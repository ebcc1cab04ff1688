package app.location;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LocationRequestInternalCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int i = SafeParcelReader.validateObjectHeader(parcel);
        // versionCode is 1 when field 1 is absent from the parcel.
        int j = 1;
        DeviceOrientationRequestInternal deviceorientationrequestinternal = null;
        IBinder ibinder = null;
        IBinder ibinder1 = null;
        while(parcel.dataPosition() < i)
        {
            int k = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(k))
            {
            case 2: // '\002'
                deviceorientationrequestinternal = SafeParcelReader.createParcelable(parcel, k, DeviceOrientationRequestInternal.CREATOR);
                break;
            case 3: // '\003'
                ibinder = SafeParcelReader.readIBinder(parcel, k);
                break;
            case 4: // '\004'
                ibinder1 = SafeParcelReader.readIBinder(parcel, k);
                break;
            case 1: // '\001'
                j = SafeParcelReader.readInt(parcel, k);
                break;
            // Ids other than 1 to 4 go to SafeParcelReader.skipUnknownField.
            default:
                SafeParcelReader.skipUnknownField(parcel, k);
                break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, i);
        return new LocationRequestInternal(j, deviceorientationrequestinternal, ibinder, ibinder1);
    }

    @Override
    public final Object[] newArray(int i) {
        return new LocationRequestInternal[i];
    }
}
