// The start: runs the app under Robolectric, the host here, as Android would, and prints what the
// screen shows. Run by: mvn -B test -Dtest=Start
package com.mivazo.radio.radios93fm;

import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens the splash, then MainActivity, waits up to 30 s for a toast, and prints both titles, the
 * station rows laid out and that toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        StandInServer.start();
        AnimacijaActivity splash = Host.launchSplash();
        MainActivity main = Host.openNext(splash);
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        StringBuilder screen = new StringBuilder("\n== " + main.getLocalClassName() + " ==\n");
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        TextView title = main.findViewById(R.id.title_text);
        screen.append("Title bar: ").append(toolbar.getTitle()).append(" | ").append(title.getText()).append('\n');
        ListView list = main.findViewById(R.id.station_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            screen.append("  [play] ").append(((TextView) list.getChildAt(i).findViewById(R.id.station_name)).getText()).append('\n');
        }
        screen.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        System.out.println(screen);
    }
}
