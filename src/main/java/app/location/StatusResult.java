package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

public final class StatusResult extends z1.a_2 implements x1.j_2 {

    @Override
    public final Status j() {
        return status;
    }
    @Override
    public final void writeToParcel(Parcel parcel, int j) {
        int k = z1.c_2.a(parcel);
        // Field id 1 must match the id StatusResultCreator reads.
        z1.c_2.j(parcel, 1, status, j, false);
        z1.c_2.b(parcel, k);
    }

    private final Status status;
    static  {
        new StatusResult(Status.j);
        CREATOR = new StatusResultCreator();
    }

    public static final Parcelable.Creator<StatusResult> CREATOR;
    public StatusResult(Status status1) {
        status = status1;
    }
}
