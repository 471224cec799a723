/*
 * Pairs a PIN string with the PIN authentication method so both travel in one parcel: the base int
 * first, then the string.
 */
package com.evranix.server.protocols.wfd;

import android.os.Parcel;
import android.os.Parcelable;

public class PinAuthenticationParameters extends AuthenticationParameters implements Parcelable {
    public String pin;



    public PinAuthenticationParameters(String inPin) {
        // Fixes the method to AUTHENTICATION_METHOD_PIN, so this constructor cannot pair a PIN
        // with another method.
        super(AUTHENTICATION_METHOD_PIN);

        pin = inPin;
    }

    protected PinAuthenticationParameters(Parcel in) {
        // Must run before readString, mirroring writeToParcel, which writes the base int before
        // the PIN; swapping either order misreads the parcel.
        super(in);

        pin = in.readString();
    }



    public static final Parcelable.Creator<PinAuthenticationParameters> CREATOR = new Parcelable.Creator<PinAuthenticationParameters>() {
        @Override
        public PinAuthenticationParameters createFromParcel(Parcel in) {
            return new PinAuthenticationParameters(in);
        }

        @Override
        public PinAuthenticationParameters[] newArray(int size) {
            return new PinAuthenticationParameters[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeString(pin);
    }

}
