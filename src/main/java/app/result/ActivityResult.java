/*
 * Holds an activity's result code and its optional intent, and carries both across a parcel.
 * writeToParcel writes the code, then a 0 or 1 flag for whether an intent is present, then the
 * intent itself only when there is one. The parcel constructor reads them back in that same order,
 * so the two must always change together. toString shows the two platform result codes by name
 * through the companion helper.
 */
package app.result;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ActivityResult implements Parcelable {
    private final int resultCode;

    private final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public final Intent getData() {
        return this.data;
    }

    public final int getResultCode() {
        return this.resultCode;
    }

    /**
     * Rebuilds instances through the parcel constructor; newArray only allocates an array of nulls
     * for the framework to fill.
     */
    public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
        @Override
        public ActivityResult createFromParcel(Parcel parcel) {
            return new ActivityResult(parcel);
        }

        @Override
        public ActivityResult[] newArray(int size) {
            return new ActivityResult[size];
        }
    };
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * For example, 0 gives "RESULT_CANCELED", -1 gives "RESULT_OK" and 5 gives "5".
         */
        public final String resultCodeToString(int resultCode) {
            // Any code but the platform's RESULT_OK and RESULT_CANCELED is printed as its number.
            return resultCode != Activity.RESULT_OK ? resultCode != Activity.RESULT_CANCELED
                    ? String.valueOf(resultCode) : "RESULT_CANCELED" : "RESULT_OK";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ActivityResult{resultCode=");
        sb.append(Companion.resultCodeToString(resultCode));
        sb.append(", data=");
        sb.append(data);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.resultCode);
        // Flag telling the reader whether an intent follows.
        parcel.writeInt(this.data == null ? 0 : 1);
        if (data != null) {
            data.writeToParcel(parcel, flags);
        }
    }

    public ActivityResult(Parcel parcel) {
        // Java evaluates arguments left to right, so the first readInt is the result code and the
        // second is the presence flag; a flag of 0 leaves data null and reads nothing more.
        this(parcel.readInt(), parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel));
    }
}
