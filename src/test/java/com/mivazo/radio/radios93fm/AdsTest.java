package com.mivazo.radio.radios93fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.media3.common.Player;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private PlayerService service;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Fixture.playableStandInStations();
        service = Host.bindPlayerService();
        main = Host.launchMain().get();
    }

    @Test
    public void bannerHasTheComputedSizeAndOpeningItSpinsItsContainer() {
        LinearLayout container = main.findViewById(R.id.ad_container);
        AdView banner = (AdView) container.getChildAt(0);
        DisplayMetrics screen = main.getResources().getDisplayMetrics();
        // The width in dp is truncated, e.g. 1080 px at density 2.625 gives 411 dp, and the banner
        // must measure round(411 * 2.625) = 1079 px.
        int width = (int) (screen.widthPixels / screen.density);
        assertEquals(Math.round(width * screen.density), banner.getMeasuredWidth());
        // Height is the untruncated dp width over 3.2, rounded, then scaled back: 411.43 / 3.2 =
        // 128.57 gives 129 dp, and round(129 * 2.625) = 339 px.
        assertEquals(Math.round(Math.round(screen.widthPixels / screen.density / 3.2f) * screen.density), banner.getMeasuredHeight());

        banner.performClick();
        Host.idle(2500);
        // 2.5 s of looper time lets the spin finish at a full turn.
        assertEquals(360f, container.getRotationX(), 0.1f);
    }

    @Test
    public void playAfterThreeMinutesShowsTheInterstitialAndPlaysWhenItCloses() throws Exception {
        Fixture.tapStation(main, 0);
        Fixture.awaitState(service, Player.STATE_READY);
        Fixture.tapStation(main, 0);
        Fixture.awaitState(service, Player.STATE_IDLE);
        // The three minutes that a thread of the app sleeps before adReady.
        Field ready = MainActivity.class.getDeclaredField("adReady");
        ready.setAccessible(true);
        // Setting the field by reflection skips that wait.
        ready.set(main, true);

        Fixture.tapStation(main, 1);
        // Right after the tap the service is still idle, because the interstitial comes first;
        // playback starts once it closes, and adReady is cleared.
        assertEquals(Player.STATE_IDLE, service.getPlaybackState());
        Fixture.awaitState(service, Player.STATE_READY);
        assertEquals(false, ready.get(main));
    }

    private void tapLogo(View logo) {
        // A single ACTION_DOWN at (1, 1) with no meta state counts as one tap.
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void logoTapsSpinTheLogoAndTheEighthShowsAnInterstitial() {
        View logo = main.findViewById(R.id.logo_container);
        Fixture.tapStation(main, 0);
        Fixture.awaitState(service, Player.STATE_READY);

        for (int tap = 1; tap <= 7; tap++) tapLogo(logo);
        Host.idle(2500);
        // Seven taps leave the logo turned -360 degrees about its Y axis once the animation ends.
        assertEquals(-360f, logo.getRotationY(), 0.1f);

        tapLogo(logo);
        // The eighth tap stops playback for the interstitial, which then resumes to ready.
        assertEquals(Player.STATE_IDLE, service.getPlaybackState());
        Fixture.awaitState(service, Player.STATE_READY);
    }

    @Test
    public void logoImageChangesAfter120Ticks() {
        ImageView image = main.findViewById(R.id.logo_image);
        assertEquals(R.drawable.logo_1, shadowOf(image.getDrawable()).getCreatedFromResId());
        // 120 ticks in 60000 ms means one tick every 500 ms.
        Host.idle(60000);
        assertEquals(R.drawable.logo_2, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertTrue(main.findViewById(R.id.logo_container).getRotationY() != 0f);
    }
}
