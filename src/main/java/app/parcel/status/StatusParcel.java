/*
 * Wraps a ConnectionResult and an extra value in a safe-parcelable object, which writes itself as
 * an object header holding three numbered fields. The package-private three-argument constructor
 * sets every field directly. The public int constructor builds an instance with version 1, no
 * extra value, and a ConnectionResult carrying INTERNAL_ERROR with no resolution intent. Reading a
 * parcel back goes through CREATOR, which is a StatusParcelCreator.
 */
package app.parcel.status;

import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zav;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class StatusParcel extends AbstractSafeParcelable {
    public static final Creator<StatusParcel> CREATOR = new StatusParcelCreator();
    private final int version;
    private final ConnectionResult connectionResult;
    private final zav extraData;

    StatusParcel(int version, ConnectionResult connectionResult, zav extraData) {
        this.version = version;
        this.connectionResult = connectionResult;
        this.extraData = extraData;
    }

    public final ConnectionResult getConnectionResult() {
        return this.connectionResult;
    }

    public final zav getExtraData() {
        return this.extraData;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The header position returned here must be handed to finishObjectHeader, which fills in
        // the object's total length after the fields are written. Field ids 1 to 3 are what a
        // reader matches on, so renumbering them breaks reading.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.version);
        // With the last argument false, a null value writes no field at all, so an instance
        // without an extra value simply omits field 3.
        SafeParcelWriter.writeParcelable(parcel, 2, this.getConnectionResult(), flags, false);
        SafeParcelWriter.writeParcelable(parcel, 3, this.getExtraData(), flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }

    // The argument is not used; the result always carries connection result code INTERNAL_ERROR (8).
    public StatusParcel(int unused) {
        this(new ConnectionResult(ConnectionResult.INTERNAL_ERROR, null), null);
    }

    private StatusParcel(ConnectionResult connectionResult, zav extraData) {
        this(1, connectionResult, null);
    }
}
