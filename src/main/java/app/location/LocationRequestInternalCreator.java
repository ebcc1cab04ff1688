/*
 * Rebuilds a LocationRequestInternal from a safe parcel. It reads field headers up to the end
 * position found from the object header and stores fields 1 to 4 by id, in any order. The raw
 * binders read here are converted to callback interfaces by the LocationRequestInternal
 * constructor.
 */
package app.location;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LocationRequestInternalCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Version 1 is assumed when field 1 is absent; the request and both binders stay null when
        // their fields are absent.
        int versionCode = 1;
        DeviceOrientationRequestInternal request = null;
        IBinder callbackBinder = null;
        IBinder fusedCallbackBinder = null;
        while(parcel.dataPosition() < end)
        {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header))
            {
            case 2: // '\002'
                request = SafeParcelReader.createParcelable(parcel, header, DeviceOrientationRequestInternal.CREATOR);
                break;
            case 3: // '\003'
                callbackBinder = SafeParcelReader.readIBinder(parcel, header);
                break;
            case 4: // '\004'
                fusedCallbackBinder = SafeParcelReader.readIBinder(parcel, header);
                break;
            case 1: // '\001'
                versionCode = SafeParcelReader.readInt(parcel, header);
                break;
            // Ids other than 1 to 4 go to SafeParcelReader.skipUnknownField.
            default:
                SafeParcelReader.skipUnknownField(parcel, header);
                break;
            }
        }
        // Checks that reading stopped exactly at the object's end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new LocationRequestInternal(versionCode, request, callbackBinder, fusedCallbackBinder);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationRequestInternal[size];
    }
}
