package app.result;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable pair of a result code and an optional intent, which may be null.
 */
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

    public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
        @Override
        public ActivityResult createFromParcel(Parcel parcel) {
            return new ActivityResult(parcel);
        }

        @Override
        public ActivityResult[] newArray(int i) {
            return new ActivityResult[i];
        }
    };
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final String resultCodeToString(int i) {
            // -1 and 0 are the platform's RESULT_OK and RESULT_CANCELED; any other code is printed
            // as its number.
            return i != -1 ? i != 0 ? String.valueOf(i) : "RESULT_CANCELED" : "RESULT_OK";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String toString() {
        Companion companion = Companion;
        int i = this.resultCode;
        Intent intent = this.data;
        StringBuilder sb = new StringBuilder();
        sb.append("ActivityResult{resultCode=");
        sb.append(companion.resultCodeToString(i));
        sb.append(", data=");
        sb.append(intent);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.resultCode);
        // Flag telling the reader whether an intent follows.
        parcel.writeInt(this.data == null ? 0 : 1);
        Intent intent = this.data;
        if (intent != null) {
            intent.writeToParcel(parcel, i);
        }
    }

    public ActivityResult(Parcel parcel) {
        // Java evaluates arguments left to right, so this reads the result code, then the null
        // flag, then the intent, in the order writeToParcel wrote them.
        this(parcel.readInt(), parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel));
    }
}
