/*
 * Checks that a ResultReceiver read from a parcel holding a callback's binder writes that binder
 * back out, and that transactions sent to it reach the callback. Each call is built by hand: the
 * interface token, the result code, then a 0 or 1 flag followed by the bundle when there is one.
 */
package app.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResultReceiverTest {
    @Test
    public void parceledReceiverDeliversThroughItsBinder() throws Exception {
        final List<Object[]> results = new ArrayList<>();
        ResultCallback.Stub callback = new ResultCallback.Stub() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(new Object[]{resultCode, resultData});
            }
        };
        Parcel in = Parcel.obtain();
        in.writeStrongBinder(callback);
        in.setDataPosition(0);
        // The first receiver wraps the stub's binder; writing it and reading it again checks that
        // the binder survives a second parcel trip.
        ResultReceiver receiver = ResultReceiver.CREATOR.createFromParcel(in);

        Parcel out = Parcel.obtain();
        receiver.writeToParcel(out, 0);
        out.setDataPosition(0);
        IBinder binder = ResultReceiver.CREATOR.createFromParcel(out).receiver.asBinder();

        Bundle extras = new Bundle();
        extras.putString("k", "v");
        for (Bundle bundle : new Bundle[]{extras, null}) {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(ResultCallback.DESCRIPTOR);
            data.writeInt(7);
            data.writeInt(bundle == null ? 0 : 1);
            if (bundle != null) bundle.writeToParcel(data, 0);
            data.setDataPosition(0);
            // Transaction code 1 carries onReceiveResult; the first pass sends a bundle and the
            // second sends a null one, marked by the 0 flag.
            binder.transact(1, data, Parcel.obtain(), 0);
        }
        assertEquals(2, results.size());
        assertEquals(7, results.get(0)[0]);
        assertEquals("v", ((Bundle) results.get(0)[1]).getString("k"));
        assertNull(results.get(1)[1]);

        Parcel reply = Parcel.obtain();
        // INTERFACE_TRANSACTION asks the binder for its descriptor, which the stub writes into the
        // reply.
        binder.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0);
        reply.setDataPosition(0);
        assertEquals(ResultCallback.DESCRIPTOR, reply.readString());
    }
}
