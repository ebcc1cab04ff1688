package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

public final class DeviceOrientationRequestInternal extends z1.a_2 {

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof DeviceOrientationRequestInternal))
            return false;
        DeviceOrientationRequestInternal deviceorientationrequestinternal = (DeviceOrientationRequestInternal) obj;
        // All three fields must match for equality.
        return y1.e_2.a(deviceOrientationRequest, deviceorientationrequestinternal.deviceOrientationRequest) && y1.e_2.a(clients, deviceorientationrequestinternal.clients) && y1.e_2.a(tag, deviceorientationrequestinternal.tag);
    }
    @Override
    public final int hashCode() {
        // Only deviceOrientationRequest is hashed.
        return deviceOrientationRequest.hashCode();
    }

    @Override
    public final String toString() {
        // 77 is the length of the fixed text: 33 + 25 + 10 + 7 + 1 + 1. A null tag prints as
        // "null".
        return (new StringBuilder(String.valueOf(deviceOrientationRequest).length() + 77 + String.valueOf(clients).length() + String.valueOf(tag).length())).append("DeviceOrientationRequestInternal{").append("deviceOrientationRequest=").append(String.valueOf(deviceOrientationRequest)).append(", clients=").append(String.valueOf(clients)).append(", tag='").append(tag).append('\'').append("}").toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int j) {
        int k = z1.c_2.a(parcel);
        // Field ids 1 to 3 must match the cases in DeviceOrientationRequestInternalCreator.
        z1.c_2.j(parcel, 1, deviceOrientationRequest, j, false);
        z1.c_2.n(parcel, 2, clients, false);
        z1.c_2.k(parcel, 3, tag, false);
        z1.c_2.b(parcel, k);
    }

    final String tag;
    final List<y1.b_2> clients;
    final k2.x_2 deviceOrientationRequest;

    /**
     * These are the defaults the creator keeps when field 1 or 2 is absent from a parcel.
     */
    static final List<y1.b_2> EMPTY_CLIENTS = Collections.emptyList();
    static final k2.x_2 DEFAULT_REQUEST = new k2.x_2();
    public static final Parcelable.Creator<DeviceOrientationRequestInternal> CREATOR = new DeviceOrientationRequestInternalCreator();
    DeviceOrientationRequestInternal(k2.x_2 deviceorientationrequest, List<y1.b_2> list, String s) {
        deviceOrientationRequest = deviceorientationrequest;
        clients = list;
        tag = s;
    }
}
