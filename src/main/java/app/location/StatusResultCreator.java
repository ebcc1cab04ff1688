package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

public final class StatusResultCreator
    implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int i = z1.b_2.r(parcel);
        Status status = null;
        // Reads fields until the end position i. Any id other than 1 goes to z1.b_2.q.
        while(parcel.dataPosition() < i) {
            int j = z1.b_2.l(parcel);
            if(z1.b_2.i(j) != 1)
                z1.b_2.q(parcel, j);
            else
                status = z1.b_2.c(parcel, j, Status.CREATOR);
        }
        z1.b_2.h(parcel, i);
        // status stays null when field 1 is absent.
        return new StatusResult(status);
    }

    @Override
    public final Object[] newArray(int i) {
        return new StatusResult[i];
    }
}
