package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StatusResultCreator
    implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int i = SafeParcelReader.validateObjectHeader(parcel);
        Status status = null;
        // Reads fields until the end position i. Any id other than 1 goes to SafeParcelReader.skipUnknownField.
        while(parcel.dataPosition() < i) {
            int j = SafeParcelReader.readHeader(parcel);
            if(SafeParcelReader.getFieldId(j) != 1)
                SafeParcelReader.skipUnknownField(parcel, j);
            else
                status = SafeParcelReader.createParcelable(parcel, j, Status.CREATOR);
        }
        SafeParcelReader.ensureAtEnd(parcel, i);
        // status stays null when field 1 is absent.
        return new StatusResult(status);
    }

    @Override
    public final Object[] newArray(int i) {
        return new StatusResult[i];
    }
}
