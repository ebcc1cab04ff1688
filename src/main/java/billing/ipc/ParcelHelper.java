package billing.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import app.location.ParcelUtils;

/**
 * Nullable Parcelables on the wire, written and read as app.location.ParcelUtils does.
 */
final class ParcelHelper {
	private ParcelHelper() {
	}

	static void writeTypedObject(Parcel parcel, Parcelable value) {
		ParcelUtils.writeParcelable(parcel, value);
	}

	static <T extends Parcelable> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
		return ParcelUtils.readParcelable(parcel, creator);
	}
}
