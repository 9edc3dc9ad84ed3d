/*
 * Under Robolectric, checks that a ParcelableString survives a write to a Parcel and a read back
 * through its CREATOR. It also checks that the reader takes field 1 as the text and steps over
 * fields with other ids written into the same SafeParcel object header.
 */
package app.data.store.db.cache.page;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelableStringTest {

    @Test
    public void roundTripThroughCreator() {
        Parcel parcel = Parcel.obtain();
        new ParcelableString("hello").writeToParcel(parcel, 0);
        // Rewinds the parcel, because writing left the position at the end, where the reader would
        // find no data.
        parcel.setDataPosition(0);
        assertEquals("hello", ParcelableString.CREATOR.createFromParcel(parcel).getText());
        parcel.recycle();
    }

    @Test
    public void unknownFieldsAreSkipped() {
        Parcel parcel = Parcel.obtain();
        // The object is built by hand with int field 7 before the text field 1 and string field 9
        // after it, so the reader has to skip unknown ids on both sides.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 7, 42);
        SafeParcelWriter.writeString(parcel, 1, "kept", false);
        SafeParcelWriter.writeString(parcel, 9, "other", false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);
        assertEquals("kept", ParcelableString.CREATOR.createFromParcel(parcel).getText());
        parcel.recycle();
    }
}
