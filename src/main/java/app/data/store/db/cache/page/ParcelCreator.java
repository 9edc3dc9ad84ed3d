/*
 * Rebuilds a ParcelableString from the safe-parcel form that ParcelableString.writeToParcel
 * writes, serving as that class's CREATOR.
 */
package app.data.store.db.cache.page;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads a {@link ParcelableString} from a parcel; only field 1 (the text) is read, other fields are skipped.
 */
public final class ParcelCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(
            Parcel parcel
    ) {
        // Reads the object header and returns the position where this object's fields end; the
        // loop stops there.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String text = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            if (SafeParcelReader.getFieldId(header) != 1) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                // If field 1 appears twice, the last value wins; if it is absent, text stays null.
                text = SafeParcelReader.createString(parcel, header);
            }
        }
        // Checks that reading stopped exactly at the end position.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ParcelableString(text);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParcelableString[size];
    }
}
