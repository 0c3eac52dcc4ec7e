/*
 * Writes a StatusParcel(0) into a Parcel and reads it back through its CREATOR under Robolectric.
 * It checks the connection result's error code, the absent extra data, and that reading consumed
 * every written byte.
 */
package app.parcel.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusParcelTest {
    @Test
    public void readsBackThroughCreatorWithConnectionResultEight() {
        Parcel parcel = Parcel.obtain();
        new StatusParcel(0).writeToParcel(parcel, 0);
        // Rewinds to the start, because reading would otherwise begin at the end of the written
        // data.
        parcel.setDataPosition(0);

        StatusParcel status = StatusParcel.CREATOR.createFromParcel(parcel);
        assertEquals(8, status.getConnectionResult().getErrorCode());
        assertNull(status.getExtraData());
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
    }
}
