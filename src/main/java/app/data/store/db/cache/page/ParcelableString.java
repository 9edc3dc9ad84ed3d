/*
 * Carries one possibly null String across a Parcel as safe-parcel field 1, which ParcelCreator
 * reads back.
 */
package app.data.store.db.cache.page;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Parcelable wrapper for a String.
 */
public final class ParcelableString extends AbstractSafeParcelable {

    /**
     * Android looks up this static CREATOR to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<ParcelableString> CREATOR = new ParcelCreator();

    private final String text;

    public ParcelableString(String text) {
        this.text = text;
    }

    @Override
    public final void writeToParcel(
            Parcel out,
            int flags
    ) {
        int headerStart = SafeParcelWriter.beginObjectHeader(out);
        // Id 1 must match the id ParcelCreator reads; with false, a null text writes no field and
        // so reads back as null.
        SafeParcelWriter.writeString(out, 1, this.text, false);
        // Fills in the object size at the position beginObjectHeader returned.
        SafeParcelWriter.finishObjectHeader(out, headerStart);
    }

    public final String getText() {
        return text;
    }
}
