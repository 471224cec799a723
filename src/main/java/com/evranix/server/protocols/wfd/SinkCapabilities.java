/*
 * Bundles what a connected sink reports: its SinkInfo, the video and audio formats it supports,
 * and a bitmask of capability flags. The values go into a parcel in a fixed order: SinkInfo
 * inline, then the two lists, then the flags. The Parcel constructor reads them back in that same
 * order. The getters return the stored lists themselves, not copies.
 */
package com.evranix.server.protocols.wfd;

import android.os.Parcel;
import android.os.Parcelable;

import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.VideoFormat;

import java.util.List;

public class SinkCapabilities implements Parcelable {
    private SinkInfo mSinkInfo;
    private List<VideoFormat> mSupportedVideoFormats;
    private List<AudioFormat> mSupportedAudioFormats;

    /** Bitmask of capability flags */
    private int mCapabilityFlags;

    private SinkCapabilities() {
    }

    public SinkCapabilities(SinkInfo sinkInfo, List<VideoFormat> supportedVideoFormats, List<AudioFormat> supportedAudioFormats, int capabilityFlags) {
        mSinkInfo = sinkInfo;
        mSupportedVideoFormats = supportedVideoFormats;
        mSupportedAudioFormats = supportedAudioFormats;
        mCapabilityFlags = capabilityFlags;
    }

    public SinkCapabilities(Parcel in) {
        mSinkInfo = SinkInfo.CREATOR.createFromParcel(in);
        // Uses VideoFormat's class loader to resolve the element classes that writeList recorded
        // for each list entry.
        mSupportedVideoFormats = in.readArrayList(VideoFormat.class.getClassLoader());
        mSupportedAudioFormats = in.readArrayList(AudioFormat.class.getClassLoader());
        mCapabilityFlags = in.readInt();
    }

    public static final Parcelable.Creator<SinkCapabilities> CREATOR = new Parcelable.Creator<SinkCapabilities>() {
        @Override
        public SinkCapabilities createFromParcel(Parcel in) {
            return new SinkCapabilities(in);
        }

        @Override
        public SinkCapabilities[] newArray(int size) {
            return new SinkCapabilities[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // SinkInfo is written inline without a null marker, matching the direct SinkInfo.CREATOR
        // call in the Parcel constructor.
        mSinkInfo.writeToParcel(out, flags);
        out.writeList(mSupportedVideoFormats);
        out.writeList(mSupportedAudioFormats);
        out.writeInt(mCapabilityFlags);
    }

    public SinkInfo getSinkInfo() {
        return mSinkInfo;
    }

    public List<VideoFormat> getSupportedVideoFormats() {
        return mSupportedVideoFormats;
    }

    public List<AudioFormat> getSupportedAudioFormats() {
        return mSupportedAudioFormats;
    }

    /**
     * Package-private, unlike the other getters, so only code in this package reads the flags.
     */
    int getCapabilityFlags() {
        return mCapabilityFlags;
    }

    @Override
    public String toString() {
        StringBuilder strBldr = new StringBuilder();
        strBldr.append("SinkCapabilities{\n");
        strBldr.append(mSinkInfo + "\n");
        strBldr.append("\nSupported video formats: ");
        // Each element is followed by a comma and a space, so a list of two formats ends with a
        // trailing ", " before the next heading.
        for (VideoFormat vf : mSupportedVideoFormats) {
            strBldr.append(vf + ", ");
        }

        strBldr.append("\nSupported audio formats: ");
        for (AudioFormat af : mSupportedAudioFormats) {
            strBldr.append(af + ", ");
        }

        strBldr.append("\nCapability flags: ");
        strBldr.append(mCapabilityFlags);

        return strBldr.toString();
    }

}
