/*
 * Describes an audio stream's codec, sample rate, channel count and bit rate as four public ints,
 * carried between processes as a Parcelable. CREATOR rebuilds an instance through the private
 * parcel constructor.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel layout: codec, sampleRate, channels, bitRate, read back in the same order.
 */
public class AudioFormat implements Parcelable {
    public int codec;
    public int sampleRate;
    public int channels;
    public int bitRate;

    /**
     * These values go into the codec field. For example, ConnectionTest's "audio 1" event is
     * CODEC_AAC.
     */
    public static final int CODEC_LPCM = 0x00;
    public static final int CODEC_AAC = 0x01;
    public static final int CODEC_AC3 = 0x02;

    /**
     * Every field stays 0, which reads as CODEC_LPCM with a zero rate and zero channels.
     */
    public AudioFormat() { }

    public AudioFormat(int codec, int sampleRate, int channels, int bitRate) {
        this.codec = codec;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitRate = bitRate;
    }

    /**
     * The reads must mirror writeToParcel exactly. Swapping two reads would silently move values
     * into the wrong fields.
     */
    private AudioFormat(final Parcel in) {
        codec = in.readInt();
        sampleRate = in.readInt();
        channels = in.readInt();
        bitRate = in.readInt();
    }

    public static final Creator<AudioFormat> CREATOR = new Creator<AudioFormat>() {
        @Override
        public AudioFormat createFromParcel(final Parcel in) {
            return new AudioFormat(in);
        }

        @Override
        public AudioFormat[] newArray(final int size) {
            return new AudioFormat[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(codec);
        out.writeInt(sampleRate);
        out.writeInt(channels);
        out.writeInt(bitRate);
    }

    @Override
    public String toString() {
        // Example prints formats through this method.
        return String.format("AudioFormat{codec=%d, sampleRate=%d, channels=%d, bitRate=%d}",
                codec, sampleRate, channels, bitRate);
    }
}
