/*
 * Carries the chosen authentication method, one of the two constants below, as a Parcelable so it
 * can cross a binder call. Subclasses append their own fields after it in the parcel.
 */
package com.evranix.server.protocols.wfd;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthenticationParameters implements Parcelable {
    /** Authentication method indicated by pushbutton press */
    public static final int AUTHENTICATION_METHOD_PBC = 0;

    /** Authentication method indicated by entering PIN */
    public static final int AUTHENTICATION_METHOD_PIN = 1;

    /**
     * Public and mutable, and the constructor stores any int without checking it against the two
     * constants.
     */
    public int authenticationMethod;

    public AuthenticationParameters(int inAuthenticationMethod) {
        authenticationMethod = inAuthenticationMethod;
    }

    /**
     * Reads the single int that writeToParcel writes. Subclasses call this first, so the parcel
     * cursor then sits at their own fields.
     */
    protected AuthenticationParameters(Parcel in) {
        authenticationMethod = in.readInt();
    }

    public static final Parcelable.Creator<AuthenticationParameters> CREATOR = new Parcelable.Creator<AuthenticationParameters>() {
        @Override
        public AuthenticationParameters createFromParcel(Parcel in) {
            return new AuthenticationParameters(in);
        }

        @Override
        public AuthenticationParameters[] newArray(int size) {
            return new AuthenticationParameters[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(authenticationMethod);
    }

    public int getAuthenticationMethod() {
        return authenticationMethod;
    }
}
