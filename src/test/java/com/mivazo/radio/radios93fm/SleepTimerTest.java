/*
 * Tests the sleep timer dialog of MainActivity: how it retries the keyboard, how it counts down
 * and stops playback, how it is turned off and how it rejects bad input. RefusingKeyboard replaces
 * InputMethodManager.showSoftInput, counting every request and refusing while refusals is above
 * zero. Its counters are static, so setUp zeroes them for each test. openTimer picks the menu item
 * and returns the newest dialog. startTimer types minutes into the focused field, presses OK and
 * returns the dialog shown after that.
 */
package com.mivazo.radio.radios93fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SleepTimerTest.RefusingKeyboard.class)
public class SleepTimerTest {
    private PlayerService service;
    private MainActivity main;

    /** A keyboard that refuses to show the first few times it is asked. */
    @Implements(InputMethodManager.class)
    public static class RefusingKeyboard extends ShadowInputMethodManager {
        static int refusals, requests;

        @Implementation
        protected boolean showSoftInput(View view, int flags) {
            requests++;
            // Post-decrement: with refusals 3, calls one to three see 3, 2 and 1 and return false.
            // Call four sees 0 and reaches the shadow, which marks the keyboard visible. While
            // refusing, the && skips the super call.
            return refusals-- <= 0 && super.showSoftInput(view, flags);
        }
    }

    @Before
    public void setUp() throws Exception {
        Fixture.playableStandInStations();
        RefusingKeyboard.refusals = 0;
        RefusingKeyboard.requests = 0;
        service = Host.bindPlayerService();
        main = Host.launchMain().get();
    }

    private AlertDialog openTimer() {
        Fixture.chooseMenuItem(main, R.id.menu_sleep_timer);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private AlertDialog startTimer(String minutes) {
        AlertDialog dialog = openTimer();
        ((EditText) dialog.getCurrentFocus()).setText(minutes);
        Fixture.press(dialog, DialogInterface.BUTTON_POSITIVE);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void timerDialogAsksForTheKeyboardUntilItShowsTenRetriesAtMost() {
        RefusingKeyboard.refusals = 3;
        AlertDialog dialog = openTimer();
        Host.idle(3000);
        // Three refusals plus one success make four requests, so the dialog retries after each
        // refusal and stops once the keyboard shows.
        assertEquals(4, RefusingKeyboard.requests);
        assertTrue(shadowOf(main.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        assertTrue(dialog.getCurrentFocus() instanceof EditText);

        dialog.dismiss();
        RefusingKeyboard.refusals = 100;
        RefusingKeyboard.requests = 0;
        openTimer();
        Host.idle(3000);
        // When the keyboard always refuses, requests stop at 11: the first request plus ten
        // retries.
        assertEquals(11, RefusingKeyboard.requests);
    }

    @Test
    public void timerCountsDownThenStopsPlaybackAndFinishes() {
        Fixture.tapStation(main, 0);
        Fixture.awaitState(service, Player.STATE_READY);

        AlertDialog countdown = startTimer("1");
        assertTrue(countdown.isShowing());
        // The text counts down one second per second of idle clock, from 0:00:59 right after start
        // to 0:00:57 after two seconds.
        assertEquals("Time remaining:  0:00:59", main.timerText.getText().toString());
        Host.idle(2000);
        assertEquals("Time remaining:  0:00:57", main.timerText.getText().toString());
        Fixture.openMenu(main);
        // While the timer runs, the menu icon is made from ic_timer_on.
        assertEquals(R.drawable.ic_timer_on, shadowOf(Fixture.menuItem(main, R.id.menu_sleep_timer).getIcon()).getCreatedFromResId());

        // Another 58 s brings the total to 60 s, and the timer stops playback and finishes the
        // activity.
        Host.idle(58000);
        assertEquals(Player.STATE_IDLE, service.getPlaybackState());
        assertTrue(main.isFinishing());
    }

    @Test
    public void turnOffCancelsTheTimerAndPlaybackGoesOn() {
        Fixture.tapStation(main, 0);
        // The countdown dialog's positive button turns the timer off. After 61 s, past the minute,
        // playback continues.
        Fixture.press(startTimer("1"), DialogInterface.BUTTON_POSITIVE);
        Host.idle(61000);
        assertEquals(Player.STATE_READY, service.getPlaybackState());
        assertFalse(main.isFinishing());
    }

    @Test
    public void emptyOrZeroMinutesToastAndStartNoTimer() {
        for (String minutes : new String[] {"", "0"}) {
            // Clears earlier toasts so that each pass checks only its own toast.
            ShadowToast.reset();
            startTimer(minutes);
            assertEquals("Enter a number of minutes above 0", ShadowToast.getTextOfLatestToast());
        }
        // Idling past a minute and seeing no finish shows that neither input started a timer.
        Host.idle(61000);
        assertFalse(main.isFinishing());
    }
}
