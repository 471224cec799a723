/*
 * Parcelable pair of ints, a drop count and a time, delivered to
 * OnConnectionChangedListener.onFrameDrop. Both parceling paths use the order drops then time, so
 * swapping one side would swap the values.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

public class FrameDropInfo implements Parcelable {
	
	public int drops;
	public int time;

	public FrameDropInfo(){}
	
	public FrameDropInfo(int drops, int time) 
	{
		this.drops = drops;
		this.time = time;
	 }
	 
    /**
     * Order must match writeToParcel: drops, then time.
     */
    private FrameDropInfo(Parcel in) 
    {
    	drops = in.readInt();
    	time = in.readInt();
    }
    
    public static final Parcelable.Creator<FrameDropInfo> CREATOR = new Parcelable.Creator<FrameDropInfo>() {
        public FrameDropInfo createFromParcel(Parcel in) 
        {
            return new FrameDropInfo(in);
        }

        public FrameDropInfo[] newArray(int size) 
        {
            return new FrameDropInfo[size];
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
        out.writeInt(drops);
        out.writeInt(time);
    }

    @Override
    public String toString()
    {
        // For example, drops 3 and time 40 produce "FrameDropInfod{drops=3, time=40}".
        return String.format("FrameDropInfod{drops=%d, time=%d}", drops, time);
    }

}
