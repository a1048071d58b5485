// Android's part that Robolectric, the host here, leaves out; used by the start and the tests.
package com.mivazo.radio.radios93fm;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.support.v4.media.session.MediaSessionCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class Host {
    private Host() {}

    /** Creates PlayerService and hands its binder to the activities' bindService, as Android does. */
    public static PlayerService bindPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PlayerService.class);
        PlayerService service = Robolectric.buildService(PlayerService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(intent));
        return service;
    }

    /**
     * Hands a media-session command ("Play", "Pause", "Stop") to PlayerService's session, as the
     * system does for notification and headset buttons.
     */
    public static void mediaCommand(PlayerService service, String command) throws Exception {
        Field field = PlayerService.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        Object session = ((MediaSessionCompat) field.get(service)).getMediaSession();
        Method dispatch = MediaSession.class.getDeclaredMethod("dispatch" + command, MediaSessionManager.RemoteUserInfo.class);
        dispatch.setAccessible(true);
        dispatch.invoke(session, new MediaSessionManager.RemoteUserInfo("android", 0, 1000));
    }

    /** Opens the app as the launcher does: its launcher activity, the splash. */
    public static AnimacijaActivity launchSplash() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), AnimacijaActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(AnimacijaActivity.class, intent).setup().get();
    }

    /**
     * Waits until the splash asks for MainActivity, then opens it with that intent, its
     * PlayerService ready to bind, as Android does.
     */
    public static MainActivity openNext(Activity from) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new IllegalStateException(from.getLocalClassName() + " opened nothing");
        bindPlayerService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(100);
        return main;
    }

    /** Opens MainActivity with the intent that the splash sends. */
    public static ActivityController<MainActivity> launchMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(100);
        return main;
    }

    /** Runs the main looper for the given time in small steps, so players and threads keep up. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs the main looper in step with real time (where the app's own threads run) until done, 30 s at most. */
    public static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
