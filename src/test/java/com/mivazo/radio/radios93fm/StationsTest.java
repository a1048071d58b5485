package com.mivazo.radio.radios93fm;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        Host.bindPlayerService();
    }

    @Test
    public void firstRunShowsAndSavesTheBuiltInStations() {
        MainActivity main = Host.launchMain().get();

        ListView list = main.findViewById(R.id.station_list);
        assertEquals(14, list.getAdapter().getCount());
        assertEquals(14, prefs.getInt("ukupnoRadija", 0));
        String first = (String) list.getAdapter().getItem(0);
        assertEquals(first, prefs.getString("link_radija_0", ""));
        assertEquals(first, prefs.getString("poslednji_radio", ""));
        assertEquals(list.getAdapter().getItem(13), prefs.getString("link_radija_13", ""));
    }
}
