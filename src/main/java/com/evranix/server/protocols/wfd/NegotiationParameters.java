package com.evranix.server.protocols.wfd;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Video and audio constants both start at 0, and QoS values overlap both, so a value only has
 * meaning through the field that holds it. Nothing here checks the range.
 */
public class NegotiationParameters implements Parcelable {
    // Video negotiation priorities

    /** Select Video format with higher resolution and higher frame rate */
    public static final int VIDEO_NEGOTIATE_VIDEO_RESOLUTION_OR_HIGHER_FPS_OR_HIGHER = 0;

    /** Select Video format with higher resolution and lower frame rate */
    public static final int VIDEO_NEGOTIATE_VIDEO_RESOLUTION_OR_HIGHER_FPS_OR_LOWER = 1;

    /** Select Video format with lower resolution and higher frame rate */
    public static final int VIDEO_NEGOTIATE_VIDEO_RESOLUTION_OR_LOWER_FPS_OR_HIGHER = 2;

    /** Select Video format with lower resolution and lower frame rate */
    public static final int VIDEO_NEGOTIATE_VIDEO_RESOLUTION_OR_LOWER_FPS_OR_LOWER = 3;

    /** Select Video format with higher frame rate and higher resolution */
    public static final int VIDEO_NEGOTIATE_FPS_OR_HIGHER_RESOLUTION_OR_HIGHER = 4;

    /** Select Video format with lower frame rate and higher resolution */
    public static final int VIDEO_NEGOTIATE_FPS_OR_LOWER_RESOLUTION_OR_HIGHER = 5;

    /** Select Video format with higher frame rate and lower resolution */
    public static final int VIDEO_NEGOTIATE_FPS_OR_HIGHER_RESOLUTION_OR_LOWER = 6;

    /** Select Video format with lower frame rate and lower resolution */
    public static final int VIDEO_NEGOTIATE_FPS_OR_LOWER_RESOLUTION_OR_LOWER = 7;

    // Audio negotiation priorities

    /** No audio negotiation priority */
    public static final int AUDIO_NEGOTIATE_NONE = 0;

    /** Audio negotiation prioritizes sample rate, then channel count, then bitrate */
    public static final int AUDIO_NEGOTIATE_SAMPLE_CHANNEL_BITRATE = 1;

    /** Audio negotiation prioritizes sample rate, then bitrate, then channel count */
    public static final int AUDIO_NEGOTIATE_SAMPLE_BITRATE_CHANNEL = 2;

    /** Audio negotiation prioritizes bitrate, then channel count, then sample rate */
    public static final int AUDIO_NEGOTIATE_BITRATE_CHANNEL_SAMPLE = 3;

    /** Audio negotiation prioritizes bitrate, then sample rate, then channel count */
    public static final int AUDIO_NEGOTIATE_BITRATE_SAMPLE_CHANNEL = 4;

    /** Audio negotiation prioritizes channel count, then sample rate, then bitrate */
    public static final int AUDIO_NEGOTIATE_CHANNEL_SAMPLE_BITRATE = 5;

    /** Audio negotiation prioritizes channel count, then bitrate, then sample rate */
    public static final int AUDIO_NEGOTIATE_CHANNEL_BITRATE_SAMPLE = 6;

    // Quality of service policies

    /** Don't do anything special for QoS */
    public static final int QOS_POLICY_NONE = 0;

    /** Cause a disconnection if quality degrades too far */
    public static final int QOS_POLICY_DISCONNECT = 1;

    /** Adapt the bitrate to fit the current connection quality */
    public static final int QOS_POLICY_ADAPT_BITRATE = 2;


    /** Video stream negotiation priority */
    public int videoNegotiationPolicy;

    /** Audio stream negotiation priority */
    public int audioNegotiationPolicy;

    /** Quality of service policy */
    public int qosPolicy;

    /** Bitmask of capability flags */
    public int capabilityFlags;

    /**
     * All fields start at 0. That reads as
     * VIDEO_NEGOTIATE_VIDEO_RESOLUTION_OR_HIGHER_FPS_OR_HIGHER, AUDIO_NEGOTIATE_NONE,
     * QOS_POLICY_NONE and no capability bits.
     */
    public NegotiationParameters() {

    }

    /**
     * Reads must follow the exact order of writeToParcel: video, audio, QoS, then flags. All four
     * are plain ints, so reordering either side silently swaps values.
     */
    protected NegotiationParameters(Parcel in) {
        videoNegotiationPolicy = in.readInt();
        audioNegotiationPolicy = in.readInt();
        qosPolicy = in.readInt();
        capabilityFlags = in.readInt();
    }

    public static final Parcelable.Creator<NegotiationParameters> CREATOR = new Parcelable.Creator<NegotiationParameters>() {
        @Override
        public NegotiationParameters createFromParcel(Parcel in) {
            return new NegotiationParameters(in);
        }

        @Override
        public NegotiationParameters[] newArray(int size) {
            return new NegotiationParameters[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A new field has to be appended here and in the Parcel constructor at the same position.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(videoNegotiationPolicy);
        out.writeInt(audioNegotiationPolicy);
        out.writeInt(qosPolicy);
        out.writeInt(capabilityFlags);
    }

    @Override
    public String toString() {
        // Flags print in decimal, so a mask of 0x5 shows as 5.
        return String.format("NegotiationParameters{videoNegotiationPolicy=%d, " +
                "audioNegotiationPolicy=%d, qosPolicy=%d, capabilityFlags=%d}",
                videoNegotiationPolicy, audioNegotiationPolicy, qosPolicy, capabilityFlags);
    }
}
