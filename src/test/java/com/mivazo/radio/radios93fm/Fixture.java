package com.mivazo.radio.radios93fm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.MediaFormat;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.nio.file.Files;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Test set-up shared by the test classes. */
final class Fixture {
    private Fixture() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(app().getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** Saves the stand-in server's stations as the stored list, so that nothing calls the real hosts. */
    static void storeStandInStations() throws Exception {
        List<String> lines = Files.readAllLines(StandInServer.DIR.resolve("stations.txt"));
        SharedPreferences.Editor editor = prefs().edit().putInt("ukupnoRadija", lines.size())
                .putString("poslednji_radio", lines.get(0));
        for (int i = 0; i < lines.size(); i++) editor.putString("link_radija_" + i, lines.get(i));
        editor.commit();
    }

    /**
     * Stores the stand-in stations and makes their streams playable: Robolectric has no audio
     * decoders, so one for them, and media3 asks afresh.
     */
    static void playableStandInStations() throws Exception {
        storeStandInStations();
        StandInServer.start();
        // No list update (and no toast of it) in the middle of a test: the stored list is the stand-in's.
        StandInServer.serveStations(null);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3-decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 44100, 1)).build()).build());
        MediaCodecUtil.clearDecoderInfoCache();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    static void networkOff() {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** Opens the menu with a tap on the toolbar, as the user does. */
    static void openMenu(MainActivity main) {
        main.findViewById(R.id.toolbar).performClick();
        Host.idle(100);
    }

    static MenuItem menuItem(MainActivity main, int id) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Opens the menu and chooses the item. */
    static void chooseMenuItem(MainActivity main, int id) {
        openMenu(main);
        menuItem(main, R.id.menu_more).getSubMenu().performIdentifierAction(id, 0);
        Host.idle(100);
    }

    /** Runs the app until the service reaches the playback state. */
    static void awaitState(PlayerService service, int state) {
        Host.idleUntil(() -> service.getPlaybackState() == state);
        assertEquals(state, service.getPlaybackState());
    }

    /** Presses a dialog's button; the dialog runs its listener on the next turn of the looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.idle(100);
    }

    /** Taps the play button of a station row, as the user does. */
    static void tapStation(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.station_list);
        list.getAdapter().getView(row, null, list).findViewById(R.id.station_button).performClick();
    }
}
