/*
 * Tests the station list that MainActivity shows and stores: built-in stations on the first run,
 * the stored list on later runs, a list from the server replacing it, and a bad list or an
 * unreachable server leaving it as it is. The list lives in preferences as a count under
 * "ukupnoRadija", one "link_radija_N" entry per station and the current one under
 * "poslednji_radio". Each item is a name and a URL joined by "×". setUp makes the server
 * unreachable and binds the player service before any launch.
 */
package com.mivazo.radio.radios93fm;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = Fixture.prefs();
        StandInServer.start();
        // Unreachable, until a test serves a list.
        StandInServer.serveStations(null);
        Host.bindPlayerService();
    }

    private static ListAdapter stations(MainActivity main) {
        // The adapter's items are the stored strings, so tests compare them directly with the
        // preference values.
        return ((ListView) main.findViewById(R.id.station_list)).getAdapter();
    }

    @Test
    public void firstRunShowsAndSavesTheBuiltInStations() {
        ListAdapter list = stations(Host.launchMain().get());

        // The first run shows 14 built-in stations, saves them from index 0 to 13 and makes the
        // first one current.
        assertEquals(14, list.getCount());
        assertEquals(14, prefs.getInt("ukupnoRadija", 0));
        assertEquals(list.getItem(0), prefs.getString("link_radija_0", ""));
        assertEquals(list.getItem(0), prefs.getString("poslednji_radio", ""));
        assertEquals(list.getItem(13), prefs.getString("link_radija_13", ""));
    }

    @Test
    public void laterRunShowsTheStoredList() throws Exception {
        Fixture.storeStandInStations();

        MainActivity main = Host.launchMain().get();
        ListAdapter list = stations(main);

        assertEquals(3, list.getCount());
        // Item 1 is the second stored station, with its name and stream URL joined by "×".
        assertEquals("Stand-in FM Two×http://localhost:18093/stream/two", list.getItem(1));
        ListView view = main.findViewById(R.id.station_list);
        TextView current = list.getView(0, null, view).findViewById(R.id.station_name);
        assertEquals("Stand-in FM One", current.getText().toString());
        // The current station's row (item 0) is bold italic, and the other rows are italic.
        assertEquals(Typeface.BOLD_ITALIC, current.getTypeface().getStyle());
        assertEquals(Typeface.ITALIC, ((TextView) list.getView(1, null, view).findViewById(R.id.station_name)).getTypeface().getStyle());
    }

    @Test
    public void serverListReplacesTheList() {
        StandInServer.serveStations(StandInServer.DIR.resolve("stations.txt"));
        MainActivity main = Host.launchMain().get();

        // The download runs asynchronously, so the test idles until the success toast appears
        // before checking the list.
        Host.idleUntil(() -> "Station list updated".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(3, stations(main).getCount());
        assertEquals(3, prefs.getInt("ukupnoRadija", 0));
        assertEquals("Stand-in FM Three×http://localhost:18093/stream/three", prefs.getString("link_radija_2", ""));
    }

    @Test
    public void listWithABadLineOrNoServerKeepsTheList() throws Exception {
        Path bad = Files.createTempFile("stations", ".txt");
        // One good line and one line with an ftp URL. The whole list must be rejected, not just
        // the bad line.
        Files.write(bad, List.of("Good×http://localhost:18093/stream/one", "Bad×ftp://localhost/x"));
        StandInServer.serveStations(bad);
        MainActivity main = Host.launchMain().get();

        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Station list update failed", ShadowToast.getTextOfLatestToast());
        // After the failure the 14 built-in stations stay, both on screen and in the saved count.
        assertEquals(14, stations(main).getCount());
        assertEquals(14, prefs.getInt("ukupnoRadija", 0));

        StandInServer.serveStations(null);
        ShadowToast.reset();
        MainActivity next = Host.launchMain().get();
        // A real sleep gives the unreachable fetch time to fail outside the idled clock, then a
        // short idle runs anything it posted. No toast must appear.
        Thread.sleep(1000);
        Host.idle(100);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(14, stations(next).getCount());
    }
}
