package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A device orientation request with the service's default settings: it carries no fields, so all
 * instances are equal and the parcel holds an empty object.
 */
public final class DeviceOrientationRequest extends AbstractSafeParcelable {

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof DeviceOrientationRequest;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }

    public static final Parcelable.Creator<DeviceOrientationRequest> CREATOR = new Parcelable.Creator<DeviceOrientationRequest>() {
        @Override
        public DeviceOrientationRequest createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.validateObjectHeader(parcel);
            // Fields written by a newer sender are skipped.
            while (parcel.dataPosition() < end)
                SafeParcelReader.skipUnknownField(parcel, SafeParcelReader.readHeader(parcel));
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new DeviceOrientationRequest();
        }

        @Override
        public DeviceOrientationRequest[] newArray(int size) {
            return new DeviceOrientationRequest[size];
        }
    };
}
