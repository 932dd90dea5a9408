package app.ipc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Helper for sending and receiving results. For example, if you execute an API
 * function and wish to receive a callback when the function has completed
 * executing, you can use this class to receive the results.
 *
 */
public class ResultReceiver implements Parcelable {
    final boolean local;
    final Handler handler;

    ResultCallback receiver;

    /**
     * An unparceled receiver has no handler and is not local. Its receiver wraps whatever binder
     * was written.
     */
    ResultReceiver(Parcel in) {
        local = false;
        handler = null;
        receiver = ResultCallback.Stub.asInterface(in.readStrongBinder());
    }

    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Empty body to be overridden by subclasses
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Synchronized so that concurrent writeToParcel calls create and publish only one
        // ResultBinder.
        synchronized (this) {
            if (receiver == null) {
                // Created lazily so the parceled copy holds a binder that calls back into this
                // object.
                receiver = new ResultReceiver.ResultBinder();
            }
            out.writeStrongBinder(receiver.asBinder());
        }
    }

    class ResultRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            onReceiveResult(resultCode, resultData);
        }
    }

    class ResultBinder extends ResultCallback.Stub {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // With a handler the result runs on the handler's thread. Without one it runs on the
            // calling binder thread.
            if (handler != null) {
                handler.post(new ResultReceiver.ResultRunnable(resultCode, resultData));
            } else {
                ResultReceiver.this.onReceiveResult(resultCode, resultData);
            }
        }
    }

    public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>() {
        @Override
        public ResultReceiver createFromParcel(Parcel in) {
            return new ResultReceiver(in);
        }

        @Override
        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
}
