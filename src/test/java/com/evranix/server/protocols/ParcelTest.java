/*
 * Sends each Parcelable through roundTrip, which writes it, reads it back with the type's CREATOR,
 * checks the read consumed every byte, and rewrites the copy to compare bytes; the tests then
 * check chosen fields on the copy. Fixtures use distinct field values so that a misordered read
 * changes the bytes. The binder test checks that Connection and Protocol carry the very same
 * IBinder objects. A Protocol built without extensions reads them back as null.
 */
package com.evranix.server.protocols;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.evranix.server.internal.protocols.IProtocol;
import com.evranix.server.protocols.wfd.AuthenticationParameters;
import com.evranix.server.protocols.wfd.NegotiationParameters;
import com.evranix.server.protocols.wfd.PinAuthenticationParameters;
import com.evranix.server.protocols.wfd.RenegotiationParameters;
import com.evranix.server.protocols.wfd.SinkCapabilities;
import com.evranix.server.protocols.wfd.SinkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Every Parcelable survives a Parcel round trip, field by field and in order. */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    /** Writes p, reads it all back with creator and checks that the copy writes the same bytes. */
    private static <T extends Parcelable> T roundTrip(T p, Parcelable.Creator<? extends T> creator) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        // The bytes are taken before reading so that the copy's output can be compared with them
        // later.
        byte[] written = parcel.marshall();
        // Rewinds to the start, because writing left the position at the end.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // A reader that skips a field stops short of the data size and fails this check.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        Parcel again = Parcel.obtain();
        copy.writeToParcel(again, 0);
        // Equal bytes show the fields came back in the right order. A swap between two different
        // values would write them differently.
        assertArrayEquals(written, again.marshall());
        return copy;
    }

    /**
     * The three fields set after construction get distinct values 3, 4 and 5, so each one is
     * covered by the byte comparison.
     */
    private static VideoFormat video(int width, VideoFormat.CodecParameters codec) {
        VideoFormat format = new VideoFormat(width, 1080, 60, 1001, 12000000, VideoFormat.CODEC_H_264,
                VideoFormat.STEREOSCOPIC_TOP_BOTTOM, codec, 7);
        format.frame_rate_control_support = 3;
        format.min_slice_size = 4;
        format.slice_enc_params = 5;
        return format;
    }

    @Test
    public void smallTypesKeepEveryField() {
        // Each small type is checked on one field; roundTrip's byte comparison covers the rest.
        assertEquals(5, roundTrip(new HdcpEvent(5), HdcpEvent.CREATOR).status);
        assertEquals(6, roundTrip(new DisplayStatus(6), DisplayStatus.CREATOR).status);
        assertEquals(7, roundTrip(new StreamEvent(7), StreamEvent.CREATOR).status);
        assertEquals(2, roundTrip(new NetworkInfo(2), NetworkInfo.CREATOR).status);
        assertEquals(3, roundTrip(new ProtectionEvent(3), ProtectionEvent.CREATOR).status);
        assertEquals(4, roundTrip(new AudioStatus(4), AudioStatus.CREATOR).status);
        assertEquals(22, roundTrip(new FrameDropInfo(11, 22), FrameDropInfo.CREATOR).time);
        assertEquals(3, roundTrip(new MuxerStats(1, 2, 3), MuxerStats.CREATOR).totalStreamRate);
        assertEquals(4, roundTrip(new SourceVideoFormat(1, 2, 3, 4), SourceVideoFormat.CREATOR).stereoscopic);
        assertEquals(2, roundTrip(new AudioFormat(1, 48000, 2, 128000), AudioFormat.CREATOR).channels);
        // This is the wivu SinkInfo, not the WFD one. getVideoType returns the last constructor
        // argument, 4.
        assertEquals(4, roundTrip(new com.evranix.server.protocols.wivu.SinkInfo("203.0.113.5", 1, 2, 3, 4),
                com.evranix.server.protocols.wivu.SinkInfo.CREATOR).getVideoType());

        // InputEvent is built only through its CREATOR here, from a parcel of the ints 1 through
        // 5.
        Parcel parcel = Parcel.obtain();
        for (int i = 1; i <= 5; i++)
            parcel.writeInt(i);
        parcel.setDataPosition(0);
        roundTrip(InputEvent.CREATOR.createFromParcel(parcel), InputEvent.CREATOR);
    }

    @Test
    public void videoFormatCarriesItsCodecParameters() {
        VideoFormat copy = roundTrip(video(1920, new VideoFormat.CodecH264(VideoFormat.CodecH264.PROFILE_CHP,
                VideoFormat.CodecH264.LEVEL_4_2)), VideoFormat.CREATOR);
        // The CHP profile and level 4.2 come back inside a CodecH264.
        assertEquals(VideoFormat.CodecH264.LEVEL_4_2, ((VideoFormat.CodecH264) copy.codecParameters).level);
        // transmissionRate is the last constructor argument, 7 in video().
        assertEquals(7, copy.transmissionRate);

        // A null codecParameters comes back as CodecH264 with profile CBP and level 3.1, and it
        // still writes the same bytes as the original.
        VideoFormat defaulted = roundTrip(video(1280, null), VideoFormat.CREATOR);
        assertEquals(VideoFormat.CodecH264.PROFILE_CBP, ((VideoFormat.CodecH264) defaulted.codecParameters).profile);
        assertEquals(VideoFormat.CodecH264.LEVEL_3_1, ((VideoFormat.CodecH264) defaulted.codecParameters).level);
    }

    @Test
    public void wfdTypesKeepEveryField() {
        SinkInfo sink = roundTrip(new SinkInfo("02:00:00:00:00:01", "TV", false, "edid", Arrays.asList(0, 1), true),
                SinkInfo.CREATOR);
        assertEquals(Arrays.asList(0, 1), sink.getSupportedAuthenticationMethods());
        // The last constructor argument, true, comes back from isBusy.
        assertTrue(sink.isBusy());
        SinkInfo blank = roundTrip(new SinkInfo(), SinkInfo.CREATOR);
        // A default SinkInfo prints an empty list of authentication methods after the round trip.
        assertTrue(blank.toString().endsWith("mSupportedAuthenticationMethods=}"));

        SinkCapabilities capabilities = roundTrip(new SinkCapabilities(sink,
                Arrays.asList(video(1920, null), video(1280, null)),
                Arrays.asList(new AudioFormat(0, 48000, 2, 1536000)), 9), SinkCapabilities.CREATOR);
        // Lists nested inside SinkCapabilities keep their order, so index 1 is still the 1280-wide
        // format.
        assertEquals(1280, capabilities.getSupportedVideoFormats().get(1).width);
        assertEquals("edid", capabilities.getSinkInfo().getEdid());

        assertEquals(1, roundTrip(new AuthenticationParameters(1), AuthenticationParameters.CREATOR)
                .getAuthenticationMethod());
        PinAuthenticationParameters pin = roundTrip(new PinAuthenticationParameters("12345670"),
                PinAuthenticationParameters.CREATOR);
        assertEquals("12345670", pin.pin);
        // The PIN subtype reports AUTHENTICATION_METHOD_PIN without being passed a method.
        assertEquals(AuthenticationParameters.AUTHENTICATION_METHOD_PIN, pin.getAuthenticationMethod());

        // Only roundTrip's byte and size checks cover RenegotiationParameters.
        roundTrip(new RenegotiationParameters(video(1920, null), new AudioFormat(1, 44100, 6, 640000)),
                RenegotiationParameters.CREATOR);

        NegotiationParameters params = new NegotiationParameters();
        // The values 1 to 4 are distinct so that a misordered read is caught.
        params.videoNegotiationPolicy = 1;
        params.audioNegotiationPolicy = 2;
        params.qosPolicy = 3;
        params.capabilityFlags = 4;
        assertEquals(3, roundTrip(params, NegotiationParameters.CREATOR).qosPolicy);
    }

    @Test
    public void connectionAndProtocolKeepTheirBinders() {
        Binder connectionBinder = new Binder();
        Parcel parcel = Parcel.obtain();
        parcel.writeStrongBinder(connectionBinder);
        parcel.setDataPosition(0);
        // A Connection parcels as a single strong binder. The local Binder comes back as the same
        // object.
        Connection connection = Connection.CREATOR.createFromParcel(parcel);
        assertSame(connectionBinder, connection.getService().asBinder());
        parcel = Parcel.obtain();
        connection.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertSame(connectionBinder, parcel.readStrongBinder());

        Binder protocolBinder = new Binder();
        Binder extensions = new Binder();
        // A Protocol writes its service binder and its extensions binder. Both must return
        // unchanged for the assertSame checks.
        Protocol protocol = new Protocol(IProtocol.Stub.asInterface(protocolBinder), extensions,
                RuntimeEnvironment.getApplication());
        parcel = Parcel.obtain();
        protocol.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Protocol copy = Protocol.CREATOR.createFromParcel(parcel);
        assertSame(protocolBinder, copy.getService().asBinder());
        assertSame(extensions, copy.getProtocolExtensions());

        parcel = Parcel.obtain();
        // Built without extensions, the read-back Protocol has null extensions.
        new Protocol(IProtocol.Stub.asInterface(protocolBinder), RuntimeEnvironment.getApplication())
                .writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertNull(Protocol.CREATOR.createFromParcel(parcel).getProtocolExtensions());
    }
}
