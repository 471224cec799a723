/*
 * Holds a sink's IP address together with its audio and video ports and types as a Parcelable
 * value, so it can be passed through a Parcel. writeToParcel and the private Parcel constructor
 * must keep the same field order, and CREATOR is what the platform uses to rebuild instances.
 */
package com.evranix.server.protocols.wivu;

import android.os.Parcel;
import android.os.Parcelable;

public class SinkInfo implements Parcelable {

    private String mIpAddress = "";
    private int mAudioPort, mVideoPort;
    private int mAudioType, mVideoType;

    public SinkInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: the string, then audio port,
     * video port, audio type and video type. Reordering either side shifts every later value into
     * the wrong field.
     */
    private SinkInfo(Parcel in)
    {
        mIpAddress = in.readString();
        mAudioPort = in.readInt();
        mVideoPort = in.readInt();
        mAudioType = in.readInt();
        mVideoType = in.readInt();
    }

    public SinkInfo(String ipAddress, int audioPort, int videoPort, int audioType, int videoType)
    {
        mIpAddress = ipAddress;
        mAudioPort = audioPort;
        mVideoPort = videoPort;
        mAudioType = audioType;
        mVideoType = videoType;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mIpAddress);
        out.writeInt(mAudioPort);
        out.writeInt(mVideoPort);
        out.writeInt(mAudioType);
        out.writeInt(mVideoType);
    }

    /**
     * Android looks up this static field by name to unparcel the type, and newArray supports
     * reading arrays of it.
     */
    public static final Parcelable.Creator<SinkInfo> CREATOR
            = new Parcelable.Creator<SinkInfo>() {
        public SinkInfo createFromParcel(Parcel in) {
            return new SinkInfo(in);
        }

        public SinkInfo[] newArray(int size) {
            return new SinkInfo[size];
        }
    };

    public String getIpAddress() {
        return mIpAddress;
    }
    public int getAudioPort() {
        return mAudioPort;
    }
    public int getVideoPort() {
        return mVideoPort;
    }
    public int getAudioType() {
        return mAudioType;
    }
    public int getVideoType() {
        return mVideoType;
    }

    @Override
    public String toString() {
        return String.format("SinkInfo{ipAddress=%s, audioPort=%d, videoPort=%d, audioType=%d, videoType=%d}",
                mIpAddress, mAudioPort, mVideoPort, mAudioType, mVideoType);
    }
}
