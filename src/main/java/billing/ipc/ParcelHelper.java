package billing.ipc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Nullable Parcelables on the wire: an int flag (0 for null, 1 otherwise) followed by the object.
 */
final class ParcelHelper {
	private ParcelHelper() {
	}

	static void writeTypedObject(Parcel parcel, Parcelable value) {
		if (value == null) {
			parcel.writeInt(0);
		}
		else {
			parcel.writeInt(1);
			value.writeToParcel(parcel, 0);
		}
	}

	static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
		if (parcel.readInt() != 0) {
			return creator.createFromParcel(parcel);
		}
		return null;
	}
}
