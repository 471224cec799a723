/*
 * Carries a single integer status through a Parcel, written and read as one int; toString renders
 * it as StreamEvent{status=N}.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

public class StreamEvent implements Parcelable {
    public int status;

    public StreamEvent() { }

    /**
     * Status is stored as given; this class defines no set of allowed values.
     */
    public StreamEvent(int status) {
        this.status = status;
    }

    /**
     * Counterpart of writeToParcel, consuming exactly one int.
     */
    private StreamEvent(final Parcel in) {
        status = in.readInt();
    }

    public static final Creator<StreamEvent> CREATOR = new Creator<StreamEvent>() {
        @Override
        public StreamEvent createFromParcel(final Parcel in) {
            return new StreamEvent(in);
        }

        @Override
        public StreamEvent[] newArray(final int size) {
            return new StreamEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(status);
    }

    @Override
    public String toString() {
        return String.format("StreamEvent{status=%d}",
                status);
    }
}
