package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a single int status; 2 means the link is gone, and Connection then disconnects the WFD
 * protocol. The parcel constructor and writeToParcel must read and write it as the only field.
 */
public class NetworkInfo implements Parcelable {
	
	public int status;

	public NetworkInfo(){}
	
	public NetworkInfo(int status) 
	{
		this.status = status;
	 }
	 
    private NetworkInfo(Parcel in) 
    {
    	status = in.readInt();
    }
    
    public static final Parcelable.Creator<NetworkInfo> CREATOR = new Parcelable.Creator<NetworkInfo>() {
        public NetworkInfo createFromParcel(Parcel in) 
        {
            return new NetworkInfo(in);
        }

        public NetworkInfo[] newArray(int size) 
        {
            return new NetworkInfo[size];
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
        return String.format("NetworkInfo{status=%d}", status);
    }

}
