/*
 * Tests station playback through MainActivity and PlayerService: the notification permission
 * request, starting, switching and stopping stations, refusing to play offline, ICY stream titles,
 * media-button commands and the player's lifecycle when the service is bound. launch() binds the
 * service before starting the activity and keeps it in a field. notificationText reads the last
 * foreground notification of that service. Player states are awaited through Fixture.awaitState
 * before each check.
 */
package com.mivazo.radio.radios93fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import androidx.media3.common.Metadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.extractor.metadata.icy.IcyHeaders;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private PlayerService service;

    @Before
    public void setUp() throws Exception {
        Fixture.playableStandInStations();
    }

    private MainActivity launch() {
        service = Host.bindPlayerService();
        return Host.launchMain().get();
    }

    private String notificationText() {
        // Holds the station name while a station plays and "Stand by." after playback stops.
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void playButtonAsksForNotificationsThenPlaysStopsAndSwitches() {
        // With the permission denied, the first tap only requests POST_NOTIFICATIONS and the
        // player stays IDLE. The permission is granted afterwards so that the second tap plays.
        shadowOf(Fixture.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = launch();
        Fixture.tapStation(main, 0);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Player.STATE_IDLE, service.getPlaybackState());
        shadowOf(Fixture.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        Fixture.tapStation(main, 0);
        Fixture.awaitState(service, Player.STATE_READY);
        assertEquals("Stand-in FM One", notificationText());
        // stationAdapter.icons holds one icon per row: ic_stop on the row that plays and ic_play
        // on the others.
        assertEquals(R.drawable.ic_stop, main.stationAdapter.icons[0]);

        // Tapping another row while one plays switches stations: row 0 goes back to ic_play and
        // row 1 shows ic_stop.
        Fixture.tapStation(main, 1);
        Fixture.awaitState(service, Player.STATE_READY);
        assertEquals("Stand-in FM Two", notificationText());
        assertEquals(R.drawable.ic_play, main.stationAdapter.icons[0]);
        assertEquals(R.drawable.ic_stop, main.stationAdapter.icons[1]);

        // Tapping the playing row again stops it. The idle gives the stop time to reach IDLE and
        // update the notification.
        Fixture.tapStation(main, 1);
        Host.idle(1000);
        assertEquals(Player.STATE_IDLE, service.getPlaybackState());
        assertEquals("Stand by.", notificationText());
        assertEquals(R.drawable.ic_play, main.stationAdapter.icons[1]);
    }

    @Test
    public void withoutNetworkPlayToastsAndDoesNotPlay() {
        MainActivity main = launch();
        // The network is turned off after the launch, so the list is already shown and only the
        // play request meets the lost connection.
        Fixture.networkOff();

        Fixture.tapStation(main, 0);
        Host.idle(1000);

        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(Player.STATE_IDLE, service.getPlaybackState());
    }

    @Test
    public void streamTitleShowsInTheTitleBarAndChanges() {
        MainActivity main = launch();
        TextView title = main.findViewById(R.id.title_text);
        Fixture.tapStation(main, 0);

        // Waits until the first stream title arrives, then until it changes.
        Host.idleUntil(() -> title.getText().toString().equals("Stand-in Band - First Song"));
        assertEquals("Stand-in Band - First Song", title.getText().toString());
        Host.idleUntil(() -> title.getText().toString().equals("Stand-in Band - Second Song"));
        assertEquals("Stand-in Band - Second Song", title.getText().toString());

        title.performClick();
        assertEquals("Stand-in Band - Second Song", ShadowToast.getTextOfLatestToast());

        // Calls the listener directly with ICY metadata. trackTitle must come from the IcyInfo
        // title, not from the station name in IcyHeaders.
        service.playerListener.onMetadata(new Metadata(new IcyHeaders(128000, "Pop", "Stand-in FM One", null, true, 8192),
                new IcyInfo(new byte[0], "Stand-in Band - Third Song", null)));
        assertEquals("Stand-in Band - Third Song", service.trackTitle);
    }

    @Test
    public void mediaButtonsToggleAndStopTheSavedStation() throws Exception {
        launch();

        // "Play" toggles: it starts the saved station from IDLE and stops it while it plays.
        Host.mediaCommand(service, "Play");
        Fixture.awaitState(service, Player.STATE_READY);
        assertEquals("Stand-in FM One", notificationText());
        Host.mediaCommand(service, "Play");
        Fixture.awaitState(service, Player.STATE_IDLE);

        // Both "Pause" and "Stop" must end in IDLE rather than a paused state.
        for (String stop : new String[] {"Pause", "Stop"}) {
            Host.mediaCommand(service, "Play");
            Fixture.awaitState(service, Player.STATE_READY);
            Host.mediaCommand(service, stop);
            Fixture.awaitState(service, Player.STATE_IDLE);
        }
    }

    @Test
    public void bindingReleasesThePlayerThatCreatingTheServiceMade() {
        Intent intent = new Intent(Fixture.app(), PlayerService.class);
        // create() alone already makes a player. onBind must release that one and hold a new,
        // unreleased one.
        PlayerService created = Robolectric.buildService(PlayerService.class, intent).create().get();
        ExoPlayer first = created.player;

        created.onBind(intent);

        assertTrue(first.isReleased());
        assertFalse(created.player.isReleased());
    }

    @Test
    public void mediaPlayWithoutAStationToasts() throws Exception {
        // Clearing the preferences removes the saved station, so "Play" has nothing to start.
        Fixture.prefs().edit().clear().commit();
        service = Host.bindPlayerService();

        Host.mediaCommand(service, "Play");
        Host.idle(500);

        assertEquals("No station selected", ShadowToast.getTextOfLatestToast());
        assertEquals(Player.STATE_IDLE, service.getPlaybackState());
    }
}
