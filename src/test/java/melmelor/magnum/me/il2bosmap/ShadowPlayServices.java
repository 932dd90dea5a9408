/*
 * Robolectric shadow that makes GoogleApiAvailability report Play services as present for tests
 * that list it in @Config shadows.
 */
package melmelor.magnum.me.il2bosmap;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Gives the test device Play services. */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServices {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Returns SUCCESS for every context.
        return ConnectionResult.SUCCESS;
    }
}
