/*
 * Describes one discovered sink: its MAC address, SSID, availability, EDID string, supported
 * authentication methods and busy flag. It crosses binder calls as a parcel whose field order is
 * fixed by writeToParcel and mirrored by the private Parcel constructor. Booleans travel as the
 * ints 1 and 0.
 */
package com.evranix.server.protocols.wfd;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;
import java.util.List;

public class SinkInfo implements Parcelable {
    private String mMacAddress;
    private String mSsid;
    private boolean mAvailable;
    private String mEdid;
    private List<Integer> mSupportedAuthenticationMethods;
    private boolean mBusy;

    /**
     * Leaves the authentication method list null and both flags false; toString copes with the
     * null list.
     */
    public SinkInfo() {
        mMacAddress = "";
        mSsid = "";
        mEdid = "";
    }

    private SinkInfo(Parcel in) {
        mMacAddress = in.readString();
        mSsid = in.readString();
        // Only exactly 1 reads as true, so any other int, such as 2, yields false.
        mAvailable = in.readInt() == 1;
        mEdid = in.readString();
        // A null loader is enough because the elements written by writeList are Integers, which
        // Parcel reads back without a class loader.
        mSupportedAuthenticationMethods = in.readArrayList(null);
        mBusy = (in.readInt() == 1);
    }

    public SinkInfo(String macAddress, String ssid, boolean available, String edid,
                    List<Integer> supportedAuthenticationMethods, boolean busy) {
        mMacAddress = macAddress;
        mSsid = ssid;
        mAvailable = available;
        mEdid = edid;
        mSupportedAuthenticationMethods = supportedAuthenticationMethods;
        mBusy = busy;
    }

    public static final Parcelable.Creator<SinkInfo> CREATOR = new Parcelable.Creator<SinkInfo>() {
        @Override
        public SinkInfo createFromParcel(Parcel in) {
            return new SinkInfo(in);
        }

        @Override
        public SinkInfo[] newArray(int size) {
            return new SinkInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mMacAddress);
        out.writeString(mSsid);
        out.writeInt(mAvailable ? 1 : 0);
        out.writeString(mEdid);
        // Sits between EDID and busy, the same position readArrayList uses in the Parcel
        // constructor.
        out.writeList(mSupportedAuthenticationMethods);
        out.writeInt(mBusy ? 1 : 0);
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public List<Integer> getSupportedAuthenticationMethods() {
        return mSupportedAuthenticationMethods;
    }

    public String getSsid() {
        return mSsid;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public String getEdid() {
        return mEdid;
    }

    public boolean isBusy() {
        return mBusy;
    }

    @Override
    public String toString() {
        StringBuilder authMethodBuilder = new StringBuilder();
        // The list may be null, for example after the no-argument constructor; the methods part of
        // the string is then empty.
        if (mSupportedAuthenticationMethods != null) {
            Iterator<Integer> it = mSupportedAuthenticationMethods.iterator();
            while (it.hasNext()) {
                // For methods [0, 1] this builds "0, 1, " with a trailing separator.
                authMethodBuilder.append(it.next() + ", ");
            }
        }
        return String.format("SinkInfo{macAddress=%s, SSID=%s, available=%s, EDID=%s, busy=%s, " +
                "mSupportedAuthenticationMethods=%s}",
                mMacAddress, mSsid, Boolean.toString(mAvailable),
                mEdid, Boolean.toString(mBusy), authMethodBuilder.toString());
    }
}
