/*
 * Describes a target video encoding and flattens it to a Parcel: size, frame rate as a numerator
 * and denominator, rate fields, slice settings, codec and stereoscopic layout. Codec-specific
 * settings go in the nested CodecParameters type, and CodecH264, holding profile and level, is its
 * one concrete kind. The parcel layout is ten ints, then the codec parameters, then
 * transmissionRate. The reading constructor picks the parameter class from the codec value it has
 * already read.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoFormat implements Parcelable {
    public int width;
    public int height;
    public int frameRateNum;
    public int frameRateDen;
    public int frame_rate_control_support;
    public int min_slice_size;
    public int slice_enc_params;
    public int bitRate;
    public int transmissionRate;
    public int codec;
    public int stereoscopic;
    /**
     * Holds the settings for the codec named by codec; it may be null in memory, but writeToParcel
     * replaces null with a default CodecH264.
     */
    public CodecParameters codecParameters;

    public static final int STEREOSCOPIC_NONE = 0x00;
    public static final int STEREOSCOPIC_TOP_BOTTOM = 0x01;
    public static final int STEREOSCOPIC_LEFT_RIGHT = 0x02;
    public static final int STEREOSCOPIC_PACKED_FRAME = 0x03;
    public static final int STEREOSCOPIC_SEQUENTIAL = 0x04;

    public static final int CODEC_H_264 = 0x00;

    public VideoFormat() { }

    /**
     * Sets the three frame-rate-control and slice fields to 0; other values can be assigned
     * through the public fields afterwards.
     */
    public VideoFormat(int width, int height, int frameRateNum, int frameRateDen, int bitRate,
                       int codec, int stereoscopic, CodecParameters codecParameters, int transmissionRate) {
        this.width = width;
        this.height = height;
        this.frameRateNum = frameRateNum;
        this.frameRateDen = frameRateDen;
        this.bitRate = bitRate;
        this.frame_rate_control_support = 0;
        this.min_slice_size = 0;
        this.slice_enc_params = 0;
        this.codec = codec;
        this.stereoscopic = stereoscopic;
        this.codecParameters = codecParameters;
        this.transmissionRate = transmissionRate;
    }

    /**
     * Reads fields in writeToParcel's order, which differs from declaration order: bitRate comes
     * before the three slice fields, and transmissionRate comes last, after the codec parameters.
     */
    private VideoFormat(final Parcel in) {
        width = in.readInt();
        height = in.readInt();
        frameRateNum = in.readInt();
        frameRateDen = in.readInt();
        bitRate = in.readInt();
        frame_rate_control_support = in.readInt();
        min_slice_size = in.readInt();
        slice_enc_params = in.readInt();
        codec = in.readInt();
        stereoscopic = in.readInt();

        // Codec parameters sit between stereoscopic and transmissionRate, so they have to be
        // consumed here; for CODEC_H_264 the CodecH264 reader takes the next two ints.
        switch (codec) {
            case CODEC_H_264:
                codecParameters = new CodecH264(in);
                break;
        }

        transmissionRate = in.readInt();
    }

    public static final Creator<VideoFormat> CREATOR = new Creator<VideoFormat>() {
        @Override
        public VideoFormat createFromParcel(final Parcel in) {
            return new VideoFormat(in);
        }

        @Override
        public VideoFormat[] newArray(final int size) {
            return new VideoFormat[size];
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
        out.writeInt(frameRateNum);
        out.writeInt(frameRateDen);
        out.writeInt(bitRate);

        out.writeInt(frame_rate_control_support);
        out.writeInt(min_slice_size);
        out.writeInt(slice_enc_params);

        out.writeInt(codec);
        out.writeInt(stereoscopic);

        // Substitutes a default CodecH264 (PROFILE_CBP, LEVEL_3_1) so the parameter ints always
        // precede transmissionRate, giving thirteen ints in all for H.264; the default also stays
        // stored in this object.
        if (codecParameters == null) {
            codecParameters = new CodecH264();
        }
        codecParameters.writeToParcel(out, flags);
        out.writeInt(transmissionRate);
    }

    @Override
    public String toString() {
        return String.format("VideoFormat{width=%d, height=%d, frameRateNum=%d, frameRateDen=%d, frame_rate_control_support=0x%02x, min_slice_size %d, slice_enc_params 0x%04X, bitrate=%d, transmissionRate=%d, codec=%d, stereo=%d",
                width, height, frameRateNum, frameRateDen,
                frame_rate_control_support, min_slice_size, slice_enc_params,
                bitRate, transmissionRate, codec, stereoscopic);
    }

    /**
     * Base type for codec-specific settings; it re-declares writeToParcel as abstract so each
     * subclass writes its own fields, which VideoFormat embeds inline rather than as a nested
     * Parcelable.
     */
    public static abstract class CodecParameters implements Parcelable {
        @Override
        public abstract void writeToParcel(Parcel out, int flags);
    }

    public static class CodecH264 extends CodecParameters {
        public int profile;
        public int level;

        public static final int PROFILE_CBP = 0x00;
        public static final int PROFILE_CHP = 0x01;

        public static final int LEVEL_3_1 = 0x00;
        public static final int LEVEL_3_2 = 0x01;
        public static final int LEVEL_4_0 = 0x02;
        public static final int LEVEL_4_1 = 0x03;
        public static final int LEVEL_4_2 = 0x04;

        public CodecH264() {
            this.profile = PROFILE_CBP;
            this.level = LEVEL_3_1;
        }

        public CodecH264(int profile, int level) {
            this.profile = profile;
            this.level = level;
        }

        /**
         * Public so VideoFormat's reader can call it partway through the parcel; reads profile
         * then level, matching writeToParcel.
         */
        public CodecH264(final Parcel in) {
            this.profile = in.readInt();
            this.level = in.readInt();
        }

        @Override
        public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(profile);
            out.writeInt(level);
        }
    }
}
