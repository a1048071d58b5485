/*
 * Tests the alarm flow under Robolectric: the permission prompts before an alarm can be set,
 * scheduling for today or tomorrow, and turning the alarm off. It also covers the ringing
 * notification with its looping sound, and how an alarm intent is handled when the activity came
 * from recents. setUp grants exact alarms, full-screen intents and notifications, and registers a
 * 500 ms alarm sound with ShadowMediaPlayer. It then binds the player service and launches
 * MainActivity; each test withdraws what it needs.
 */
package com.mivazo.radio.radios93fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmTest.FullScreenPermission.class)
public class AlarmTest {
    private PlayerService service;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** The system's answer to canUseFullScreenIntent, which Robolectric leaves at false. */
    @Implements(NotificationManager.class)
    public static class FullScreenPermission extends ShadowNotificationManager {
        /**
         * Static so the shadow reads whatever the test last set; setUp resets it to true before
         * each test.
         */
        static boolean granted;

        @Implementation
        protected boolean canUseFullScreenIntent() {
            return granted;
        }
    }

    @Before
    public void setUp() throws Exception {
        Fixture.playableStandInStations();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        FullScreenPermission.granted = true;
        // Registers the raw alarm sound's URI with a 500 ms duration and no preparation delay, so
        // a MediaPlayer can load and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + Fixture.app().getPackageName() + "/" + R.raw.alarm_sound), new ShadowMediaPlayer.MediaInfo(500, 0));
        service = Host.bindPlayerService();
        controller = Host.launchMain();
        main = controller.get();
    }

    private AlertDialog openAlarm() {
        Fixture.chooseMenuItem(main, R.id.menu_alarm);
        // The alarm dialog is the latest dialog shown after choosing the menu item.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        // The title is read from AppCompat's alertTitle view, since AlertDialog offers no getter
        // for it.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Sets the alarm for the time of day of the given moment; returns the message shown. */
    private String setAlarm(Calendar at, int volume) {
        AlertDialog dialog = openAlarm();
        TimePicker picker = dialog.findViewById(R.id.time_picker);
        // Only hour and minute are set, so the moment's seconds are dropped, e.g. 14:37:50 gives
        // an alarm at 14:37.
        picker.setHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(at.get(Calendar.MINUTE));
        ((SeekBar) dialog.findViewById(R.id.volume_seekbar)).setProgress(volume);
        // The label zero-pads the volume to three digits with a percent sign, e.g. 40 gives
        // "040%".
        assertEquals(String.format("%03d%%", volume), ((TextView) dialog.findViewById(R.id.volume_text)).getText().toString());
        Fixture.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The confirmation dialog shown after pressing OK holds the message.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private ShadowAlarmManager.ScheduledAlarm scheduled() {
        // Returns null when nothing is scheduled, which the tests use to check that no alarm is
        // left.
        return shadowOf(main.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    @Test
    public void alarmAsksForExactAlarmsFullScreenAndNotifications() {
        // The prompts come in turn: exact alarms, then full-screen intents, then notifications.
        // Each is withdrawn alone so that the earlier ones pass.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        AlertDialog dialog = openAlarm();
        assertEquals("Exact alarms", title(dialog));
        Fixture.press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        // The package: URI makes the settings screen open on this app's page.
        assertEquals("package:" + main.getPackageName(), settings.getDataString());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        FullScreenPermission.granted = false;
        dialog = openAlarm();
        assertEquals("Full-screen alarm", title(dialog));
        Fixture.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(main).getNextStartedActivity().getAction());

        FullScreenPermission.granted = true;
        shadowOf(Fixture.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        openAlarm();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The test answers the permission request itself, as Robolectric shows no system prompt.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Notifications are off: playback and alarms cannot show.", ShadowToast.getTextOfLatestToast());
        // A refused notification permission leaves no alarm scheduled.
        assertNull(scheduled());
    }

    @Test
    public void alarmIsSetForTodayOrTomorrowAndTurnedOff() {
        Calendar now = Calendar.getInstance();
        // The current minute has already begun, so an alarm for it falls on the next day.
        assertTrue(setAlarm(now, 40).contains("(tomorrow)"));
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.allowWhileIdle);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        now.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(now.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        // Minutes of the day, e.g. 14:37 gives 877, check hour and minute together.
        assertEquals(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertEquals(40, Fixture.prefs().getInt("JacinaZaAlarm", 0));

        Calendar later = Calendar.getInstance();
        later.add(Calendar.MINUTE, 60);
        boolean sameDay = later.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // An hour ahead is still today unless it crosses midnight, e.g. 23:30 gives 00:30
        // tomorrow.
        assertTrue(setAlarm(later, 70).contains(sameDay ? "(today)" : "(tomorrow)"));
        // Setting a second time replaces the earlier alarm rather than adding one.
        assertEquals(1, shadowOf(main.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        // Dividing by 60000 compares whole minutes, since the picker drops seconds and
        // milliseconds.
        assertEquals(later.getTimeInMillis() / 60000, scheduled().triggerAtTime / 60000);

        AlertDialog dialog = openAlarm();
        assertEquals("Alarm set", title(dialog));
        assertEquals(later.get(Calendar.HOUR_OF_DAY), (int) ((TimePicker) dialog.findViewById(R.id.time_picker)).getHour());
        assertEquals(later.get(Calendar.MINUTE), (int) ((TimePicker) dialog.findViewById(R.id.time_picker)).getMinute());
        // Pressing the negative button of the "Alarm set" dialog cancels the alarm and clears
        // isPodesenAlarm.
        Fixture.press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNull(scheduled());
        assertFalse(Fixture.prefs().getBoolean("isPodesenAlarm", true));
        assertEquals("Alarm turned off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmRingsAndOpeningItPlaysTheLastStationUntilTheSoundStops() throws Exception {
        setAlarm(Calendar.getInstance(), 40);
        // Firing the alarm delivers its PendingIntent; 100 ms of looper time lets the receiver
        // post the notification and start the sound.
        shadowOf(main.getSystemService(AlarmManager.class)).fireAlarm(scheduled());
        Host.idle(100);

        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        Notification ringing = shadowOf(notifications).getNotification(9570);
        assertEquals("updates", ringing.getChannelId());
        assertNotNull(ringing.fullScreenIntent);
        AudioManager audio = main.getSystemService(AudioManager.class);
        // Integer arithmetic: with a maximum of 15, 15 * 40 / 100 gives 6.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(AlarmBroadcastReceiver.alarmPlayer.isLooping());
        assertTrue(AlarmBroadcastReceiver.alarmPlayer.isPlaying());

        ringing.contentIntent.send();
        Intent open = shadowOf(Fixture.app()).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("isAlarmIntent", false));
        // The started intent is handed to the running activity through newIntent, as for an
        // activity already open.
        controller.newIntent(open);
        Host.idle(600);
        // Opening the alarm cancels the ringing notification and stops the receiver's sound, while
        // MainActivity's own alarmPlayer plays.
        assertNull(shadowOf(notifications).getNotification(9570));
        assertFalse(AlarmBroadcastReceiver.alarmPlayer.isPlaying());
        java.lang.reflect.Field sound = MainActivity.class.getDeclaredField("alarmPlayer");
        sound.setAccessible(true);
        assertTrue(((MediaPlayer) sound.get(main)).isPlaying());

        // The last stored station plays, and the foreground notification names it.
        Fixture.awaitState(service, Player.STATE_READY);
        assertEquals("Stand-in FM One", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        Host.idle(2500);
        // The sound registered in setUp lasts 500 ms, so after 2.5 s more it has stopped.
        assertFalse(((MediaPlayer) sound.get(main)).isPlaying());
    }

    @Test
    public void alarmIntentFromRecentsGoesThroughTheSplash() {
        // isPodesenAlarm true marks an alarm as pending.
        Fixture.prefs().edit().putBoolean("isPodesenAlarm", true).commit();
        Intent old = new Intent(Fixture.app(), MainActivity.class).putExtra("isAlarmIntent", true)
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

        MainActivity fromRecents = org.robolectric.Robolectric.buildActivity(MainActivity.class, old).setup().get();

        // An alarm intent relaunched from recents finishes the activity and goes to
        // AnimacijaActivity, and the alarm stays set.
        assertTrue(fromRecents.isFinishing());
        assertEquals(AnimacijaActivity.class.getName(), shadowOf(fromRecents).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Fixture.prefs().getBoolean("isPodesenAlarm", false));
    }

    @Test
    public void alarmReachingAnActivityOpenedFromRecentsRings() {
        Intent fromRecents = new Intent(Fixture.app(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        ActivityController<MainActivity> opened = org.robolectric.Robolectric.buildActivity(MainActivity.class, fromRecents).setup();
        // The flag is stored after creation, so the alarm is pending only when newIntent arrives.
        Fixture.prefs().edit().putBoolean("isPodesenAlarm", true).commit();

        opened.newIntent(new Intent(Fixture.app(), MainActivity.class).putExtra("isAlarmIntent", true));

        assertFalse(opened.get().isFinishing());
        // A fresh alarm intent reaching an activity opened from recents rings there: the activity
        // stays and the flag is cleared.
        assertFalse(Fixture.prefs().getBoolean("isPodesenAlarm", true));
    }
}
