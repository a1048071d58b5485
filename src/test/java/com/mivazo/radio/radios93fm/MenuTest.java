/*
 * Tests MainActivity's options menu and its exit paths. setUp prepares playable stations, binds
 * PlayerService and launches the activity, so all tests share one service and one activity.
 * choose() picks a menu item and returns the intent that item started. install() registers an app
 * in ShadowPackageManager, which changes which intents resolve and what the menu offers. The exit
 * tests run an action, take the dialog it showed and press one of its buttons.
 */
package com.mivazo.radio.radios93fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Web address of a store listing. The share text and the browser fallback both end with it
     * plus the package name.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";
    private PlayerService service;
    private MainActivity main;
    private String pkg;

    @Before
    public void setUp() throws Exception {
        Fixture.playableStandInStations();
        service = Host.bindPlayerService();
        main = Host.launchMain().get();
        pkg = main.getPackageName();
    }

    private Intent choose(int id) {
        Fixture.chooseMenuItem(main, id);
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees only
        // what its own item started, or null if the item started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Adds an app whose activity takes the filter's intents. */
    private static ComponentName install(String app, IntentFilter filter) {
        ComponentName activity = new ComponentName(app, app + ".Main");
        ShadowPackageManager packages = shadowOf(Fixture.app().getPackageManager());
        // The activity alone does not resolve anything. The filter added next is what lets intent
        // resolution find it.
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, filter);
        return activity;
    }

    @Test
    public void shareRateMoreAppsAndFeedbackOpenTheirLinks() {
        Intent chooser = choose(R.id.menu_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Internet Radio", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text must end with a space followed by the store link for this package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + STORE + pkg));

        assertEquals("market://details?id=" + pkg, choose(R.id.menu_rate).getDataString());
        assertEquals("market://search?q=pub:Example+Studio", choose(R.id.menu_more_apps).getDataString());
        String feedback = choose(R.id.menu_feedback).getDataString();
        assertTrue(feedback.startsWith("https://example.com/feedback?text=" + pkg));
        // The feedback link carries the package at its start and ends with the device model and
        // API level joined by "<br/>".
        assertTrue(feedback.endsWith("Model: " + Build.MODEL + "<br/>Api Level: " + Build.VERSION.SDK_INT));

        // With no store app, only a browser.
        shadowOf(Fixture.app()).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        install("org.example.browser", web);
        assertEquals(STORE + pkg, choose(R.id.menu_rate).getDataString());
    }

    @Test
    public void gameItemInstallsTheGameOrOpensIt() {
        // The menu is opened so its game title reflects whether the game package is installed. It
        // is reopened after the install because the title changes.
        Fixture.openMenu(main);
        assertEquals("Install the game", Fixture.menuItem(main, R.id.menu_game).getTitle().toString());
        assertEquals("market://details?id=com.mivazo.igre.mica", choose(R.id.menu_game).getDataString());

        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher activity under the game package makes the app treat the game as installed, so
        // the item opens that component instead of the store.
        ComponentName game = install("com.mivazo.igre.mica", launcher);
        Fixture.openMenu(main);
        assertEquals("Open the game", Fixture.menuItem(main, R.id.menu_game).getTitle().toString());
        assertEquals(game, choose(R.id.menu_game).getComponent());
    }

    @Test
    public void aboutShowsClickableLinks() {
        Fixture.chooseMenuItem(main, R.id.menu_about);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);

        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) message.getText();
        assertEquals("https://example.com mailto:radio@example.com tel:+15550100200",
                Arrays.stream(text.getSpans(0, text.length(), URLSpan.class)).map(URLSpan::getURL).collect(Collectors.joining(" ")));
    }

    private AlertDialog exitBy(Runnable exit) {
        exit.run();
        // The cast fails if the exit action showed something other than an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void exitWhilePlayingAsksFirstOkKeepsPlayingAndExitStops() {
        Fixture.tapStation(main, 0);
        Fixture.awaitState(service, Player.STATE_READY);
        // While a station plays, exit asks first. The neutral button just closes the dialog.
        Fixture.press(exitBy(() -> Fixture.chooseMenuItem(main, R.id.menu_exit)), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(main.isFinishing());

        // Back shows the same question. The positive button moves the task to the back while the
        // player stays READY.
        Fixture.press(exitBy(() -> main.getOnBackPressedDispatcher().onBackPressed()), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertEquals(Player.STATE_READY, service.getPlaybackState());
        assertFalse(main.isFinishing());

        // The negative button stops the player and finishes the activity.
        Fixture.press(exitBy(() -> Fixture.chooseMenuItem(main, R.id.menu_exit)), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Player.STATE_IDLE, service.getPlaybackState());
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitWhenIdleFinishesAtOnce() {
        Fixture.chooseMenuItem(main, R.id.menu_exit);
        // With nothing playing, no question is shown and the activity finishes at once.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(main.isFinishing());

        // A second activity is launched because the first is already finishing.
        MainActivity other = Host.launchMain().get();
        other.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(other.isFinishing());
    }
}
