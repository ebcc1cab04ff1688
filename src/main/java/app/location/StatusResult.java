/*
 * Wraps a Status so it can be returned as a Result and sent over a binder, for example through
 * FusedLocationCallback.onResult. writeToParcel stores the status as field 1, which
 * StatusResultCreator reads back.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class StatusResult extends AbstractSafeParcelable implements Result {

    @Override
    public final Status getStatus() {
        return status;
    }
    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeParcelable(parcel, 1, status, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }

    private final Status status;
    static  {
        new StatusResult(Status.RESULT_SUCCESS);
        // CREATOR is assigned in this static block, so it is set once, when the class initializes.
        CREATOR = new StatusResultCreator();
    }

    public static final Parcelable.Creator<StatusResult> CREATOR;
    public StatusResult(Status status) {
        this.status = status;
    }
}
