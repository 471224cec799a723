package com.evranix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android system's part around this app: the device's default notification
 * sound, BOOT_COMPLETED, starting the services that the app asks for (one instance per service
 * class, as Android does), and time passing on the main looper.
 */
public final class AndroidHost {
    private AndroidHost() {
    }

    /** A device that boots has no P2P peers, link or sinks from before. */
    public static void boot() throws ClassNotFoundException {
        ShadowP2pManager.reset();
        ShadowWfd.reset();
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = app.getPackageManager().resolveService(started, 0).serviceInfo.name;
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                running.put(name, service);
            }
            service.withIntent(started).startCommand(0, running.size());
        }
    }

    /**
     * Lets the main looper's time pass, in steps, until done holds; false after five seconds.
     */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }
}
