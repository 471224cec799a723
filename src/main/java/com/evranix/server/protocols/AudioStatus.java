/*
 * Wraps one int status reported to OnConnectionChangedListener.onAudioStatusChanged, and makes it
 * parcelable so it can cross a binder.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a single int status. The parcel constructor and writeToParcel must read and write it as
 * the only field.
 */
public class AudioStatus implements Parcelable {
	
	public int status;

	/**
	 * The status defaults to 0.
	 */
	public AudioStatus(){}
	
	public AudioStatus(int status) 
	{
		this.status = status;
	 }
	 
    private AudioStatus(Parcel in) 
    {
    	status = in.readInt();
    }
    
    /**
     * Android finds this static CREATOR by name when unmarshalling, so it must stay public and
     * keep this name.
     */
    public static final Parcelable.Creator<AudioStatus> CREATOR = new Parcelable.Creator<AudioStatus>() {
        public AudioStatus createFromParcel(Parcel in) 
        {
            return new AudioStatus(in);
        }

        public AudioStatus[] newArray(int size) 
        {
            return new AudioStatus[size];
        }
    };

	@Override
	public int describeContents() 
	{
		// There are no file descriptors to declare.
		return 0;
	}

    @Override
    public void writeToParcel(Parcel out, int flags) 
    {
        out.writeInt(status);
    }

    @Override
    public String toString()
    {
        return String.format("AudioStatus{status=%d}", status);
    }

}
