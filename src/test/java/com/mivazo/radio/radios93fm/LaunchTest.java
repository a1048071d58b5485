/*
 * Tests what MainActivity does at launch: the daily rate prompt, the two reminder works and the
 * flexible in-app update flow. The UpdateService shadow replaces AppUpdateManagerFactory.create,
 * so the activity gets the FakeAppUpdateManager that setUp puts in the static field. The
 * instrumentedPackages setting lets Robolectric shadow that Play library class. setUp must finish
 * before any launch, so the fake, the test WorkManager and the bound player service already exist
 * when MainActivity starts. The update tests hand the flow's result back through the activity's
 * own ActivityResultRegistry, the way Android would.
 */
package com.mivazo.radio.radios93fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.R.id;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchTest.UpdateService.class, instrumentedPackages = "com.google.android.play.core.appupdate")
public class LaunchTest {
    /**
     * Two-digit day of the month, computed once when the class loads. For example, on the 7th it
     * is "07", the value a launch is expected to store under "poslednje_otvaranje".
     */
    private static final String TODAY = new SimpleDateFormat("dd", Locale.US).format(new Date());

    /** Play's update service is not here: the library's own fake stands in for it. */
    @Implements(AppUpdateManagerFactory.class)
    public static class UpdateService {
        /**
         * Static because create is static; setUp replaces it for each test, so no update state
         * carries over from an earlier test.
         */
        static FakeAppUpdateManager fake;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            // Every context gets the same instance, so the test drives exactly the manager the
            // activity holds.
            return fake;
        }
    }

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // With null the station list is unreachable, so launches here keep the stations that the
        // next line stores.
        StandInServer.serveStations(null);
        Fixture.storeStandInStations();
        UpdateService.fake = new FakeAppUpdateManager(Fixture.app());
        // Scheduled work then runs under the test driver, which lets the reminder test mark a
        // delay as met instead of waiting days.
        WorkManagerTestInitHelper.initializeTestWorkManager(Fixture.app());
        Host.bindPlayerService();
    }

    private static Dialog launchAndGetDialog() {
        // Clears dialogs from earlier launches, so getLatestDialog returns null when this launch
        // shows none.
        ShadowDialog.reset();
        Host.launchMain();
        return ShadowDialog.getLatestDialog();
    }

    private static void lastOpenedOnAnotherDay() {
        // Stores a day that can never equal TODAY: "02" when today is the 1st, otherwise "01". For
        // example, on the 15th it stores "01", so the next launch counts as a new day.
        Fixture.prefs().edit().putString("poslednje_otvaranje", TODAY.equals("01") ? "02" : "01").commit();
    }

    @Test
    public void ratePromptComesOnANewDayLaterWaitsAndRateEndsIt() {
        // On the first launch no day is stored yet, so no prompt appears, but today's day is
        // saved.
        assertNull(launchAndGetDialog());
        assertEquals(TODAY, Fixture.prefs().getString("poslednje_otvaranje", ""));

        lastOpenedOnAnotherDay();
        AlertDialog prompt = (AlertDialog) launchAndGetDialog();
        assertEquals("Do you like this app? Please rate it.", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // The neutral button only postpones the prompt. Because the day was saved again, a
        // same-day relaunch shows nothing.
        Fixture.press(prompt, DialogInterface.BUTTON_NEUTRAL);
        assertNull(launchAndGetDialog());

        lastOpenedOnAnotherDay();
        prompt = (AlertDialog) launchAndGetDialog();
        Fixture.press(prompt, DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the store page for this package. After that, even a launch on
        // another day shows no prompt.
        assertEquals("market://details?id=" + Fixture.app().getPackageName(),
                shadowOf(Fixture.app()).getNextStartedActivity().getDataString());
        lastOpenedOnAnotherDay();
        assertNull(launchAndGetDialog());
    }

    private static WorkInfo reminder(String name) throws Exception {
        List<WorkInfo> works = WorkManager.getInstance(Fixture.app()).getWorkInfosForUniqueWork(name).get();
        // Only the ENQUEUED entry counts, because a unique name can also list earlier work in
        // other states. Optional.get throws NoSuchElementException when nothing is enqueued, which
        // fails the test.
        return works.stream().filter(work -> work.getState() == WorkInfo.State.ENQUEUED).findFirst().get();
    }

    @Test
    public void launchesScheduleRemindersThatOpenTheApp() throws Exception {
        Host.launchMain();
        // The first reminder waits one day and the second waits seven.
        assertEquals(TimeUnit.DAYS.toMillis(1), reminder("NotifyWorker1").getInitialDelayMillis());
        assertEquals(TimeUnit.DAYS.toMillis(7), reminder("NotifyWorker2").getInitialDelayMillis());
        WorkInfo first = reminder("NotifyWorker1");
        Host.launchMain();
        // A different id shows that the second launch enqueued new work under the same name
        // instead of keeping the first.
        assertNotEquals(first.getId(), reminder("NotifyWorker1").getId());

        // Marks the seven-day delay as met, so its worker runs now and posts notification 9570 on
        // the "updates" channel.
        WorkManagerTestInitHelper.getTestDriver(Fixture.app()).setInitialDelayMet(reminder("NotifyWorker2").getId());
        Notification reminder = shadowOf(Fixture.app().getSystemService(NotificationManager.class)).getNotification(9570);
        assertEquals("updates", reminder.getChannelId());
        assertEquals("Your stations are waiting: open the app to listen.", reminder.extras.getString(Notification.EXTRA_TEXT));
        // Sending the notification's content intent must start AnimacijaActivity.
        reminder.contentIntent.send();
        assertEquals(AnimacijaActivity.class.getName(),
                shadowOf(Fixture.app()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Hands the update flow's result to the activity, as Android does when the flow closes. */
    private static void updateFlowCloses(MainActivity main, int result) throws Exception {
        ActivityResultRegistry registry = main.getActivityResultRegistry();
        // Reads two private AndroidX maps, from request code to key and from key to callback. If
        // they are renamed, getDeclaredField throws NoSuchFieldException and the test fails.
        Field codes = ActivityResultRegistry.class.getDeclaredField("mRcToKey");
        codes.setAccessible(true);
        Field callbacks = ActivityResultRegistry.class.getDeclaredField("mKeyToCallback");
        callbacks.setAccessible(true);
        for (Map.Entry<Integer, String> code : ((Map<Integer, String>) codes.get(registry)).entrySet()) {
            Object callback = ((Map<?, ?>) callbacks.get(registry)).get(code.getValue());
            Field contract = callback.getClass().getDeclaredField("mContract");
            contract.setAccessible(true);
            // Only launchers built on StartIntentSenderForResult, the contract the update flow
            // uses, get the result. Other launchers the activity registered are left alone.
            if (contract.get(callback) instanceof ActivityResultContracts.StartIntentSenderForResult) {
                registry.dispatchResult(code.getKey(), result, null);
            }
        }
        // Lets work posted to the main looper run, so toasts and listeners act before the test
        // checks them.
        Host.idle(100);
    }

    @Test
    public void acceptedFlexibleUpdateDownloadsAndRestartCompletesIt() throws Exception {
        // Makes version code 2 available as a flexible update, so the launch opens the fake's
        // confirmation dialog.
        UpdateService.fake.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        MainActivity main = Host.launchMain().get();
        assertTrue(UpdateService.fake.isConfirmationDialogVisible());

        UpdateService.fake.userAcceptsUpdate();
        // RESULT_OK after acceptance makes the activity toast, and the download events that follow
        // lead to the snackbar.
        updateFlowCloses(main, Activity.RESULT_OK);
        assertEquals("Downloading the update", ShadowToast.getTextOfLatestToast());
        UpdateService.fake.downloadStarts();
        UpdateService.fake.downloadCompletes();
        Host.idle(500);
        // The snackbar text and action views come from the Material library's ids, imported as id.
        assertEquals("The update is downloaded.", ((TextView) main.findViewById(id.snackbar_text)).getText().toString());
        main.findViewById(id.snackbar_action).performClick();
        // The snackbar action completes the update, which on the fake shows the install splash
        // screen.
        assertTrue(UpdateService.fake.isInstallSplashScreenVisible());
    }

    @Test
    public void cancelledUpdateFlowRegistersNothing() throws Exception {
        UpdateService.fake.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        MainActivity main = Host.launchMain().get();

        UpdateService.fake.userRejectsUpdate();
        // The cancel result comes first. The later accept and download events from the fake must
        // then produce no snackbar and no install.
        updateFlowCloses(main, Activity.RESULT_CANCELED);
        UpdateService.fake.userAcceptsUpdate();
        UpdateService.fake.downloadStarts();
        UpdateService.fake.downloadCompletes();
        Host.idle(500);

        assertNull(main.findViewById(id.snackbar_text));
        assertFalse(UpdateService.fake.isInstallSplashScreenVisible());
    }
}
