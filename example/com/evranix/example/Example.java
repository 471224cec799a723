package com.evranix.example;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evranix.server.protocols.ConnectivityManager;
import com.evranix.server.protocols.Protocol;
import com.evranix.server.protocols.VideoFormat;
import com.evranix.server.protocols.wfd.Wfd;
import com.evranix.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The start: Android boots the app (stubs/AndroidHost), then this acts as a client app of the
 * protocol manager. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        step("Boot: BOOT_COMPLETED, then the services BootReceiver asked for");
        AndroidHost.boot();

        ConnectivityManager manager = ConnectivityManager.getInstance(mContext);
        step("Protocols found through ConnectivityManager");
        for (Protocol protocol : manager.getProtocols())
            print(protocol.getName() + " (" + protocol.getClass().getName() + "), enabled=" + protocol.isEnabled());

        Wfd wfd = (Wfd) manager.getProtocol(ConnectivityManager.PROTOCOL_WFD);
        step("Enable WFD");
        wfd.setEnabled(true);
        print("enabled protocols: " + names(manager.getEnabledProtocols()));

        step("Set the preferred video format");
        wfd.setPreferredVideoFormat(new VideoFormat(1280, 720, 30, 1, 8000000, VideoFormat.CODEC_H_264,
                VideoFormat.STEREOSCOPIC_NONE, new VideoFormat.CodecH264(), 0));
        print("read back: " + wfd.getPreferredVideoFormat());
    }

    private static String names(List<Protocol> protocols) {
        StringBuilder names = new StringBuilder();
        for (Protocol protocol : protocols)
            names.append(names.length() == 0 ? "" : ", ").append(protocol.getName());
        return names.toString();
    }

    private static void step(String text) {
        System.out.println("\n== " + text);
    }

    private static void print(String text) {
        System.out.println("   " + text);
    }
}
