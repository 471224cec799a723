/*
 * Describes a source video stream by width, height, an integer video value and a stereoscopic
 * layout, and flattens these four ints to a Parcel in that order. The STEREOSCOPIC_ constants name
 * the layouts that stereoscopic can hold, from 0 for none through 4 for sequential.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

public class SourceVideoFormat implements Parcelable {
    public int width;
    public int height;
    public int video;

    /**
     * Takes one of the STEREOSCOPIC_ constants below; the constructors and the parcel reader store
     * whatever int they are given.
     */
    public int stereoscopic;

    public static final int STEREOSCOPIC_NONE = 0x00;
    public static final int STEREOSCOPIC_TOP_BOTTOM = 0x01;
    public static final int STEREOSCOPIC_LEFT_RIGHT = 0x02;
    public static final int STEREOSCOPIC_PACKED_FRAME = 0x03;
    public static final int STEREOSCOPIC_SEQUENTIAL = 0x04;

    public SourceVideoFormat() { }

    public SourceVideoFormat(int width, int height, int video,  int stereoscopic) {
        this.width = width;
        this.height = height;
        this.video = video;
        this.stereoscopic = stereoscopic;
    }

    /**
     * Reads four ints in the order writeToParcel writes them; a reader and writer out of step
     * would shift values between fields.
     */
    private SourceVideoFormat(final Parcel in) {
        width = in.readInt();
        height = in.readInt();

        video = in.readInt();

        stereoscopic = in.readInt();
    }

    public static final Creator<SourceVideoFormat> CREATOR = new Creator<SourceVideoFormat>() {
        @Override
        public SourceVideoFormat createFromParcel(final Parcel in) {
            return new SourceVideoFormat(in);
        }

        @Override
        public SourceVideoFormat[] newArray(final int size) {
            return new SourceVideoFormat[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(width);
        out.writeInt(height);

        out.writeInt(video);
        out.writeInt(stereoscopic);
    }

    @Override
    public String toString() {
        return String.format("VideoFormat{width=%d, height=%d, video=%d stereo=%d",
                width, height, video, stereoscopic);
    }
}
