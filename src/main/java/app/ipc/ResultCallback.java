package app.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface for a callback that receives a result code and optional data.
 * Used by ResultReceiver.
 */
public interface ResultCallback extends IInterface {
    /**
     * Binder compares this descriptor in enforceInterface and queryLocalInterface, so it must
     * match the descriptor used on the other side.
     */
    String DESCRIPTOR = "android$support$v4$os$IResultReceiver".replace('$', '.');

    /**
     * Called when there is a result to deliver.
     *
     * @param resultCode Arbitrary result code to deliver, as defined by
     * the implementation.
     * @param resultData Any additional data provided by the implementation.
     */
    void onReceiveResult(int resultCode, Bundle resultData);

    /**
     * Local-side IPC implementation stub class.
     */
    public abstract class Stub extends Binder implements ResultCallback {
        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a ResultCallback interface,
         * generating a proxy if needed.
         */
        public static ResultCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // An object in the same process is returned as is, with no proxy.
            if (((iin != null) && (iin instanceof ResultCallback))) {
                return ((ResultCallback) iin);
            }
            return new ResultCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only the call transaction codes carry the interface header that enforceInterface
            // checks.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            // This code is a query for the interface descriptor, so it is answered with DESCRIPTOR
            // and not dispatched.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case IBinder.FIRST_CALL_TRANSACTION:
                    int resultCode;
                    resultCode = data.readInt();
                    Bundle resultData;
                    // The read order must match the writer: the int result code first, then the
                    // nullable Bundle.
                    resultData = (Bundle) ParcelHelper.readNullable(data, Bundle.CREATOR);
                    this.onReceiveResult(resultCode, resultData);
                    return true;
                default: {
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ResultCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Any call through a proxy fails, so results can only be delivered to a local Stub.
             */
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // Sending results through the proxy is not supported.
                throw new UnsupportedOperationException();
            }
        }
    }

    abstract class ParcelHelper {
        private static Object readNullable(Parcel in, Parcelable.Creator creator) {
            // A leading int of 0 means null. Any other value means a Bundle follows.
            return 0 != in.readInt() ? creator.createFromParcel(in) : null;
        }
    }
}
