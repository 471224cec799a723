/*
 * Parcelable input event record: an int type code plus four private int parameters, with constants
 * for device kinds and event types. The fields can only be filled from a Parcel, and the parcel
 * form is five ints in the order type, param1, param2, param3, param4.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

public class InputEvent implements Parcelable {
	
	/**
	 * Device-kind codes; no field in this class stores one of them.
	 */
	public static final int kInputDeviceKeyboard = 0;
	public static final int kInputDeviceMouse = 1;
	public static final int kInputDeviceTouchscreen = 2;
	
	/**
	 * Mouse and key event codes share one range, 0 to 7, so the type value alone identifies the
	 * event.
	 */
	public static final int kTypeMouseNone = 0;
	public static final int kTypeMouseMove = 1;
	public static final int kTypeMouseLButtonDown = 2;
	public static final int kTypeMouseLButtonUp = 3;
	public static final int kTypeMouseVScrollDown = 4;
	public static final int kTypeMouseVScrollUp = 5;
	public static final int kTypeKeyDown = 6;
	public static final int kTypeKeyUp = 7;
	
	private int type;
	
	private int param1;
	
	private int param2;
	
	private int param3;
	
	private int param4;
	
	

	/**
	 * Leaves every field 0, so type equals kTypeMouseNone.
	 */
	public InputEvent() { }
    
	/**
	 * Reads five ints in the same order writeToParcel writes them; any change to one side must be
	 * mirrored on the other.
	 */
	private InputEvent(Parcel in) {
        // Deserialize
    	type = in.readInt();
    	param1 = in.readInt();
    	param2 = in.readInt();
    	param3 = in.readInt();
    	param4 = in.readInt();
    }
    
    public static final Parcelable.Creator<InputEvent> CREATOR = new Parcelable.Creator<InputEvent>() {
        public InputEvent createFromParcel(Parcel in) {
            return new InputEvent(in);
        }

        public InputEvent[] newArray(int size) {
            return new InputEvent[size];
        }
    };   

	@Override
	public int describeContents() {
		return 0;
	}

    @Override
	public void writeToParcel(Parcel out, int flags) {
        // Serialize
    	out.writeInt(type);
    	out.writeInt(param1);
    	out.writeInt(param2);
    	out.writeInt(param3);
    	out.writeInt(param4);
		
	}
}
