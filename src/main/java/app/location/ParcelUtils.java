package app.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Binder arguments: a parcelable is preceded by an int, 0 for null and 1 for a value that follows.
 */
public final class ParcelUtils {

    public static <T extends Parcelable> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        if (parcel.readInt() == 0)
            return null;
        return creator.createFromParcel(parcel);
    }

    public static void writeParcelable(Parcel parcel, Parcelable parcelable) {
        if (parcelable == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcelable.writeToParcel(parcel, 0);
        }
    }

    static void writeBoolean(Parcel parcel, boolean flag) {
        parcel.writeInt(flag ? 1 : 0);
    }

    private ParcelUtils() {
    }
}
