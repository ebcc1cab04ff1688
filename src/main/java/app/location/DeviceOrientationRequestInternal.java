/*
 * Wraps a DeviceOrientationRequest with a list of client identities and a tag so they can cross a
 * binder as a safe parcel. writeToParcel stores them as fields 1, 2 and 3, and
 * DeviceOrientationRequestInternalCreator reads the same ids back. When a field is absent, the
 * creator falls back to the static defaults declared here. The fields are final, so an instance
 * does not change after construction.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Collections;
import java.util.List;

public final class DeviceOrientationRequestInternal extends AbstractSafeParcelable {

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof DeviceOrientationRequestInternal))
            return false;
        DeviceOrientationRequestInternal other = (DeviceOrientationRequestInternal) obj;
        return Objects.equal(deviceOrientationRequest, other.deviceOrientationRequest) && Objects.equal(clients, other.clients) && Objects.equal(tag, other.tag);
    }
    @Override
    public final int hashCode() {
        // Hashes only the request. Objects that are equal under equals share an equal request, so
        // the hash stays consistent with equals.
        return deviceOrientationRequest.hashCode();
    }

    @Override
    public final String toString() {
        // The 77 is the total length of the fixed text pieces, so the builder is sized to the
        // exact length of the result.
        return (new StringBuilder(String.valueOf(deviceOrientationRequest).length() + 77 + String.valueOf(clients).length() + String.valueOf(tag).length())).append("DeviceOrientationRequestInternal{").append("deviceOrientationRequest=").append(String.valueOf(deviceOrientationRequest)).append(", clients=").append(String.valueOf(clients)).append(", tag='").append(tag).append('\'').append("}").toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // These field ids must stay in step with the switch cases in
        // DeviceOrientationRequestInternalCreator.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeParcelable(parcel, 1, deviceOrientationRequest, flags, false);
        SafeParcelWriter.writeTypedList(parcel, 2, clients, false);
        SafeParcelWriter.writeString(parcel, 3, tag, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }

    final String tag;
    final List<ClientIdentity> clients;
    final DeviceOrientationRequest deviceOrientationRequest;

    /**
     * Starting values for the creator, kept when a parcel omits field 1 or field 2.
     */
    static final List<ClientIdentity> EMPTY_CLIENTS = Collections.emptyList();
    static final DeviceOrientationRequest DEFAULT_REQUEST = new DeviceOrientationRequest();
    public static final Parcelable.Creator<DeviceOrientationRequestInternal> CREATOR = new DeviceOrientationRequestInternalCreator();
    DeviceOrientationRequestInternal(DeviceOrientationRequest request, List<ClientIdentity> clients, String tag) {
        deviceOrientationRequest = request;
        this.clients = clients;
        this.tag = tag;
    }
}
