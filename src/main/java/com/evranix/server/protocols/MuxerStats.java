/*
 * Holds three integer rates for a muxer and carries them across a Parcel as three ints in field
 * order: video bit rate, audio bit rate, then total stream rate. The private Parcel constructor,
 * reached through CREATOR, must read them back in that same order.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

public class MuxerStats implements Parcelable {
    public int videoBitRate;
    public int audioBitRate;
    public int totalStreamRate;

    public MuxerStats() { }

    public MuxerStats(int videoBitRate, int audioBitRate, int totalStreamRate) {
        this.videoBitRate = videoBitRate;
        this.audioBitRate = audioBitRate;
        this.totalStreamRate = totalStreamRate;
    }

    /**
     * Reads in the exact order writeToParcel writes; since all three fields are ints, swapping two
     * reads would silently exchange their values.
     */
    private MuxerStats(final Parcel in) {
        videoBitRate = in.readInt();
        audioBitRate = in.readInt();
        totalStreamRate = in.readInt();
    }

    public static final Creator<MuxerStats> CREATOR = new Creator<MuxerStats>() {
        @Override
        public MuxerStats createFromParcel(final Parcel in) {
            return new MuxerStats(in);
        }

        @Override
        public MuxerStats[] newArray(final int size) {
            return new MuxerStats[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(videoBitRate);
        out.writeInt(audioBitRate);
        out.writeInt(totalStreamRate);
    }

    @Override
    public String toString() {
        return String.format("MuxerStats{videoBitRate=%d, audioBitRate=%d, totalStreamRate=%d}",
                videoBitRate, audioBitRate, totalStreamRate);
    }
}
