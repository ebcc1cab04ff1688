/*
 * Rebuilds a DeviceOrientationRequestInternal from a safe parcel. It validates the object header
 * to find where the object ends, then reads field headers in a loop until that position. Each
 * value keeps its default until its id appears, and a repeated id overwrites the earlier value.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.List;

public final class DeviceOrientationRequestInternalCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        DeviceOrientationRequest request = DeviceOrientationRequestInternal.DEFAULT_REQUEST;
        List<ClientIdentity> clients = DeviceOrientationRequestInternal.EMPTY_CLIENTS;
        // The tag has no default and stays null when field 3 is absent.
        String tag = null;
        while(parcel.dataPosition() < end)
        {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header))
            {
            // Ids other than 1 to 3 go to SafeParcelReader.skipUnknownField instead of failing.
            default:
                SafeParcelReader.skipUnknownField(parcel, header);
                break;
            case 1: // '\001'
                request = SafeParcelReader.createParcelable(parcel, header, DeviceOrientationRequest.CREATOR);
                break;
            case 2: // '\002'
                clients = SafeParcelReader.createTypedList(parcel, header, ClientIdentity.CREATOR);
                break;
            case 3: // '\003'
                tag = SafeParcelReader.createString(parcel, header);
                break;
            }
        }
        // Checks that reading stopped exactly at the object's end before the object is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new DeviceOrientationRequestInternal(request, clients, tag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DeviceOrientationRequestInternal[size];
    }
}
