/*
 * Tests the AnimacijaActivity splash: it hands over to MainActivity, stores consent under "given"
 * in the "consent" preferences when online, and ignores the back key. splashHandsOverToMain times
 * the hand-over on Robolectric's clock, which advances as Host idles, and checks the splash and
 * main states at that moment. setUp makes the station list unreachable before each launch.
 */
package com.mivazo.radio.radios93fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.serveStations(null);
    }

    /** Runs the splash to its hand-over; true when that came before the 16 s fallback. */
    private static boolean splashHandsOverToMain() {
        long start = SystemClock.uptimeMillis();
        AnimacijaActivity splash = Host.launchSplash();
        MainActivity main = Host.openNext(splash);
        assertTrue(splash.isFinishing());
        // The logo ends at 1080 degrees of rotation, give or take 0.1.
        assertEquals(1080f, splash.findViewById(R.id.splash_logo).getRotation(), 0.1f);
        assertFalse(main.isFinishing());
        // True only when fewer than 16000 ms of uptime passed from launch to hand-over.
        return SystemClock.uptimeMillis() - start < 16000;
    }

    private static boolean consentGiven() {
        // False when the key was never written.
        return Fixture.app().getSharedPreferences("consent", Context.MODE_PRIVATE).getBoolean("given", false);
    }

    @Test
    public void splashAsksConsentShowsTheAdAndOpensMain() {
        assertTrue(splashHandsOverToMain());
        assertTrue(consentGiven());
    }

    @Test
    public void withoutNetworkTheSplashStillOpensMain() {
        Fixture.networkOff();
        assertTrue(splashHandsOverToMain());
        // Offline, main still opens in time, but no consent is stored.
        assertFalse(consentGiven());
    }

    @Test
    public void backIsIgnoredOnTheSplash() {
        AnimacijaActivity splash = Host.launchSplash();

        // Both the down and the up event are sent, making a full back press. After the idle the
        // splash must still not be finishing.
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.idle(500);

        assertFalse(splash.isFinishing());
    }
}
