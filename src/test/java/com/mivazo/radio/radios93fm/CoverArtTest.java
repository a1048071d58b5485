package com.mivazo.radio.radios93fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Covers: blue (60 px) is known to Deezer, green (50 px) to iTunes only, red (40 px) to Discogs only. */
@RunWith(RobolectricTestRunner.class)
public class CoverArtTest {
    private PlayerService service;
    private ImageView cover, small;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        StandInServer.serveStations(null);
        Fixture.storeStandInStations();
        service = Host.bindPlayerService();
        main = Host.launchMain().get();
        cover = main.findViewById(R.id.cover_image);
        small = main.findViewById(R.id.cover_image_small);
    }

    /** The stream's title, as the player reports it. */
    private void playerReports(String title) {
        // An IcyInfo with empty raw bytes and no URL carries only the title.
        service.playerListener.onMetadata(new Metadata(new IcyInfo(new byte[0], title, null)));
    }

    private int coverWidth() {
        // 0 means no cover, hidden or not a bitmap, so widths 60, 50 and 40 tell which service
        // answered.
        return cover.getVisibility() == View.VISIBLE && cover.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() : 0;
    }

    private void assertCover(int width) {
        // The looper runs until the expected width shows; otherwise the assert reports the width
        // found.
        Host.idleUntil(() -> coverWidth() == width);
        assertEquals(width, coverWidth());
    }

    @Test
    public void deezerCoverShowsWithTheSmallCoverForFiveSecondsAndTapsToggleIt() {
        playerReports("Blue Harbour - Night Lights");
        assertCover(60);
        assertEquals(View.VISIBLE, small.getVisibility());

        // 5.5 s is past the five seconds; afterwards a tap on either image toggles the small
        // cover, with 500 ms for the change.
        Host.idle(5500);
        assertEquals(View.GONE, small.getVisibility());
        cover.performClick();
        Host.idle(500);
        assertEquals(View.VISIBLE, small.getVisibility());
        small.performClick();
        Host.idle(500);
        assertEquals(View.GONE, small.getVisibility());
    }

    @Test
    public void coversKnownOnlyToITunesOrDiscogsShowAndAnUnknownTitleHidesTheCover() {
        playerReports("Green Valley - Morning Road");
        assertCover(50);
        // Each new title replaces the cover, so each title's lookup is checked separately.
        playerReports("Red Canyon - Desert Songs");
        assertCover(40);
        playerReports("Nobody Known - Nothing Here");
        Host.idleUntil(() -> cover.getVisibility() == View.GONE);
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void artCoverSwitchTurnsCoversOffAndOnAgain() {
        Fixture.chooseMenuItem(main, R.id.menu_art_cover);
        // The switch is stored as art_cover; reading it with default true shows it was written
        // false.
        assertFalse(Fixture.prefs().getBoolean("art_cover", true));
        playerReports("Blue Harbour - Night Lights");
        Host.idle(3000);
        // Three seconds without a cover show that no lookup result is displayed while the switch
        // is off.
        assertEquals(View.GONE, cover.getVisibility());

        Fixture.chooseMenuItem(main, R.id.menu_art_cover);
        // Switching back on shows the cover for the current title without a new metadata event.
        assertCover(60);
    }
}
