/*
 * Parcelable carrier of one int display status, delivered to
 * OnConnectionChangedListener.onDisplayStatusChanged. The Parcel constructor reads back the single
 * int that writeToParcel writes.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayStatus implements Parcelable {
	
	public int status;

	/**
	 * Leaves status at 0.
	 */
	public DisplayStatus(){}
	
	public DisplayStatus(int status) 
	{
		this.status = status;
	 }
	 
    /**
     * Reads the single int written by writeToParcel.
     */
    private DisplayStatus(Parcel in) 
    {
    	status = in.readInt();
    }
    
    public static final Parcelable.Creator<DisplayStatus> CREATOR = new Parcelable.Creator<DisplayStatus>() {
        public DisplayStatus createFromParcel(Parcel in) 
        {
            return new DisplayStatus(in);
        }

        public DisplayStatus[] newArray(int size) 
        {
            return new DisplayStatus[size];
        }
    };
	@Override
	public int describeContents() 
	{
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
        return String.format("DisplayStatus{status=%d}", status);
    }

}
