/*
 * Holds a preferred video format and a preferred audio format for a renegotiation request, and
 * flattens both into one parcel by delegating to each format's own parcel code.
 */
package com.evranix.server.protocols.wfd;

import android.os.Parcel;
import android.os.Parcelable;

import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.VideoFormat;

public class RenegotiationParameters implements Parcelable {
	private VideoFormat mPreferredVideoFormat;
	private AudioFormat mPreferredAudioFormat;

	public RenegotiationParameters(VideoFormat preferredVideoFormat,
			AudioFormat preferredAudioFormat) {
		mPreferredVideoFormat = preferredVideoFormat;
		mPreferredAudioFormat = preferredAudioFormat;
	}

	private RenegotiationParameters(Parcel in) {
		// The order must match writeToParcel: video first, then audio, with no marker written
		// between them, so each CREATOR reads on from where the previous one stopped.
		mPreferredVideoFormat = VideoFormat.CREATOR.createFromParcel(in);
		mPreferredAudioFormat = AudioFormat.CREATOR.createFromParcel(in);
	}

	public static final Parcelable.Creator<RenegotiationParameters> CREATOR = new Parcelable.Creator<RenegotiationParameters>() {
		@Override
		public RenegotiationParameters createFromParcel(Parcel in) {
			return new RenegotiationParameters(in);
		}

		@Override
		public RenegotiationParameters[] newArray(int size) {
			return new RenegotiationParameters[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes the formats inline rather than with writeParcelable, so no class name goes into
		// the parcel, and both fields must be non-null here.
		mPreferredVideoFormat.writeToParcel(out, flags);
		mPreferredAudioFormat.writeToParcel(out, flags);
	}
}
