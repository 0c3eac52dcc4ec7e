// Stand-in for Play services' extra status data, a safe-parcelable called by its short name; the served basement lacks it.
package com.google.android.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class t extends AbstractSafeParcelable {
    public static final Parcelable.Creator<t> CREATOR = new Parcelable.Creator<t>() {
        @Override
        public t createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.validateObjectHeader(parcel);
            parcel.setDataPosition(end);
            return new t();
        }

        @Override
        public t[] newArray(int size) {
            return new t[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
