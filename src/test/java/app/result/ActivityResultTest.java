/*
 * Checks that ActivityResult keeps its result code and intent through a parcel round trip, keeps a
 * null intent as null, and prints RESULT_OK and RESULT_CANCELED by name but any other code as a
 * number.
 */
package app.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityResultTest {
    private static ActivityResult roundTrip(ActivityResult result) {
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first byte written.
        parcel.setDataPosition(0);
        return ActivityResult.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void survivesParcelAndPrintsItsCode() {
        ActivityResult withIntent = roundTrip(new ActivityResult(Activity.RESULT_OK, new Intent("act")));
        assertEquals(Activity.RESULT_OK, withIntent.getResultCode());
        assertEquals("act", withIntent.getData().getAction());
        assertEquals("ActivityResult{resultCode=RESULT_OK, data=" + withIntent.getData() + "}", withIntent.toString());

        ActivityResult without = roundTrip(new ActivityResult(Activity.RESULT_CANCELED, null));
        assertNull(without.getData());
        assertEquals("ActivityResult{resultCode=RESULT_CANCELED, data=null}", without.toString());
        // 5 isn't a named result code, so it prints as digits; this result never went through a
        // parcel.
        assertEquals("ActivityResult{resultCode=5, data=null}", new ActivityResult(5, null).toString());
    }
}
