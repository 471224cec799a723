/*
 * Parcelable carrier of one int HDCP status, returned by Connection.getHdcpStatus and delivered to
 * onHdcpEvent. It parcels as that single int.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

public class HdcpEvent implements Parcelable {
	
	public int status;

	/**
	 * Leaves status at 0.
	 */
	public HdcpEvent(){}
	
	public HdcpEvent(int status) 
	{
		this.status = status;
	 }
	 
    /**
     * Reads the single int written by writeToParcel.
     */
    private HdcpEvent(Parcel in) 
    {
    	status = in.readInt();
    }
    
    public static final Parcelable.Creator<HdcpEvent> CREATOR = new Parcelable.Creator<HdcpEvent>() {
        public HdcpEvent createFromParcel(Parcel in) 
        {
            return new HdcpEvent(in);
        }

        public HdcpEvent[] newArray(int size) 
        {
            return new HdcpEvent[size];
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
        return String.format("HdcpEvent{status=%d}", status);
    }

}
