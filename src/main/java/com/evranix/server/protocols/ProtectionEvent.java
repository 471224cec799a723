/*
 * Wraps one int status delivered to OnConnectionChangedListener.onProtectionEvent, parcelable so
 * it can pass between processes.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a single int status. The parcel constructor and writeToParcel must read and write it as
 * the only field.
 */
public class ProtectionEvent implements Parcelable {
	
	public int status;

	/**
	 * The status defaults to 0.
	 */
	public ProtectionEvent(){}
	
	public ProtectionEvent(int status) 
	{
		this.status = status;
	 }
	 
    private ProtectionEvent(Parcel in) 
    {
    	status = in.readInt();
    }
    
    /**
     * Android finds this static CREATOR by name when unmarshalling, so the field must stay public
     * with this exact name.
     */
    public static final Parcelable.Creator<ProtectionEvent> CREATOR = new Parcelable.Creator<ProtectionEvent>() {
        public ProtectionEvent createFromParcel(Parcel in) 
        {
            return new ProtectionEvent(in);
        }

        public ProtectionEvent[] newArray(int size) 
        {
            return new ProtectionEvent[size];
        }
    };

	@Override
	public int describeContents() 
	{
		// There are no file descriptors, hence 0.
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
        return String.format("ProtectionEvent{status=%d}", status);
    }

}
