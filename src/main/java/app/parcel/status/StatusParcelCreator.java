/*
 * Rebuilds a StatusParcel from a safe-parcel stream. createFromParcel walks the field headers up
 * to the end offset given by the object header and keeps fields 1 to 3. It skips all other fields,
 * then checks that the stream stopped exactly at that offset.
 */
package app.parcel.status;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zav;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StatusParcelCreator implements Parcelable.Creator<StatusParcel> {

    @Override
    public final StatusParcel createFromParcel(Parcel parcel) {
        // The returned offset marks where this object's fields stop, and the loop must not read
        // past it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        ConnectionResult connectionResult = null;
        zav extraData = null;

        // Fields may arrive in any order. A missing one keeps its default of 0 or null, and a
        // repeated id keeps the last value read.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);

            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    connectionResult = SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
                    break;
                case 3:
                    extraData = SafeParcelReader.createParcelable(parcel, header, zav.CREATOR);
                    break;
                default:
                    // Skipping unknown ids lets a stream that carries extra fields still be read.
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);

        return new StatusParcel(version, connectionResult, extraData);
    }

    @Override
    public final StatusParcel[] newArray(int size) {
        return new StatusParcel[size];
    }
}
