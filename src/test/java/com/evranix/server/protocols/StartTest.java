/*
 * Checks, on a booted device from the Booted base, which protocols the connectivity manager
 * registers and lists as enabled, when it has no instance, and how the Wfd protocol advertises its
 * WfdInfo through the P2P shadow as Wi-Fi goes and returns. It also checks that a protocol keeps
 * the preferred formats it is given and refuses null ones. Shadow state changes are followed by
 * idle() so that main-looper broadcasts and callbacks have run before the asserts.
 */
package com.evranix.server.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.wifi.p2p.WifiP2pWfdInfo;

import com.evranix.stubs.ShadowP2pManager;
import com.evranix.stubs.ShadowServiceManager;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The start, the protocol manager and the protocol settings. */
public class StartTest extends Booted {

    /**
     * Keeps the protocols' order, so the toString comparison in managerListsEnabledProtocolsApart
     * also depends on how many enabled protocols there are and in what order.
     */
    private static List<String> names(List<Protocol> protocols) {
        List<String> names = new ArrayList<>();
        for (Protocol protocol : protocols)
            names.add(protocol.getName());
        return names;
    }

    @Test
    public void bootRegistersBothProtocols() {
        List<String> names = names(manager.getProtocols());
        assertEquals(2, names.size());
        assertTrue(names.contains(ConnectivityManager.PROTOCOL_WFD));
        assertTrue(names.contains(ConnectivityManager.PROTOCOL_EVRANIX_DISCOVERY));
        // WFD may be any Wfd subclass, while comparing getClass() with Protocol.class fails for
        // any subclass, so discovery must be a plain Protocol.
        assertTrue(manager.getProtocol(ConnectivityManager.PROTOCOL_WFD) instanceof com.evranix.server.protocols.wfd.Wfd);
        assertEquals(Protocol.class, manager.getProtocol(ConnectivityManager.PROTOCOL_EVRANIX_DISCOVERY).getClass());
    }

    @Test
    public void managerListsEnabledProtocolsApart() {
        // Nothing is enabled right after boot; once discovery is enabled it must be the only
        // enabled entry, while getProtocols still holds both.
        assertTrue(manager.getEnabledProtocols().isEmpty());
        manager.getProtocol(ConnectivityManager.PROTOCOL_EVRANIX_DISCOVERY).setEnabled(true);
        // Comparing the whole list's text, here "[" + name + "]", checks the count and the content
        // in one assert.
        assertEquals(names(manager.getEnabledProtocols()).toString(),
                "[" + ConnectivityManager.PROTOCOL_EVRANIX_DISCOVERY + "]");
        assertEquals(2, manager.getProtocols().size());
        // An unregistered name gives null rather than an exception.
        assertNull(manager.getProtocol("com.evranix.protocols.none"));
        assertTrue(manager.getConnections().isEmpty());
    }

    @Test
    @Config(application = Application.class)
    public void noManagerWithoutTheApplication() {
        // With the plain Application class in place of the app's own and the service manager
        // shadow reset, getInstance must return null rather than a manager.
        ShadowServiceManager.reset();
        assertNull(ConnectivityManager.getInstance(context));
    }

    @Test
    public void enablingWfdAdvertisesWfdInfoAgainAfterWifiReturns() {
        // Enabling sets a WfdInfo on the P2P shadow that is enabled, has a session available and
        // declares a WFD source.
        wfd.setEnabled(true);
        assertTrue(wfd.isEnabled());
        WifiP2pWfdInfo info = ShadowP2pManager.getWfdInfo();
        assertTrue(info.isEnabled() && info.isSessionAvailable());
        assertEquals(WifiP2pWfdInfo.DEVICE_TYPE_WFD_SOURCE, info.getDeviceType());

        // With Wi-Fi off the shadow holds no WfdInfo, and after Wi-Fi returns it is enabled again
        // without another setEnabled call, so Wfd re-advertises on its own.
        ShadowP2pManager.setWifiEnabled(false);
        idle();
        assertNull(ShadowP2pManager.getWfdInfo());
        ShadowP2pManager.setWifiEnabled(true);
        idle();
        assertTrue(ShadowP2pManager.getWfdInfo().isEnabled());

        // Disabling leaves a WfdInfo in place, but with enabled false, so getWfdInfo() is not null
        // at this point.
        wfd.setEnabled(false);
        idle();
        assertFalse(wfd.isEnabled());
        assertFalse(ShadowP2pManager.getWfdInfo().isEnabled());
    }

    @Test
    public void preferredFormatsAreKeptAndNullIsRefused() {
        Protocol discovery = manager.getProtocol(ConnectivityManager.PROTOCOL_EVRANIX_DISCOVERY);
        VideoFormat video = new VideoFormat(1920, 1080, 60, 1, 20000000, VideoFormat.CODEC_H_264,
                VideoFormat.STEREOSCOPIC_NONE, null, 0);
        AudioFormat audio = new AudioFormat(AudioFormat.CODEC_AAC, 44100, 2, 256000);
        discovery.setPreferredVideoFormat(video);
        discovery.setPreferredAudioFormat(audio);
        assertEquals(video, discovery.getPreferredVideoFormat());
        assertEquals(audio, discovery.getPreferredAudioFormat());
        // Formats are kept per protocol: setting them on discovery leaves Wfd's preferred video
        // format null.
        assertNull(wfd.getPreferredVideoFormat());
        // A null format throws IllegalArgumentException; fail() only runs if the setter returns
        // normally.
        try {
            discovery.setPreferredVideoFormat(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            discovery.setPreferredAudioFormat(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The refused null leaves the audio format set earlier in place.
        assertEquals(audio, discovery.getPreferredAudioFormat());
    }
}
