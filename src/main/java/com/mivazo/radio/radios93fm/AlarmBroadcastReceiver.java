/*
 * Raises an alarm when the broadcast arrives. onReceive passes a fixed channel and notification id
 * to triggerAlarm. triggerAlarm posts a high-priority ongoing notification whose tap and
 * full-screen intent open MainActivity, sets the music stream volume from a stored percentage, and
 * starts a looping alarm sound. The static alarmPlayer keeps that sound between calls, so a later
 * alarm can stop it before starting its own.
 */
package com.mivazo.radio.radios93fm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static so the looping sound outlives this receiver instance; it is null until the first
     * alarm plays.
     */
    public static MediaPlayer alarmPlayer;

    private static void createNotificationChannel(Context context, String cid) {
        // Channels exist only from API 26, and registering an existing id again does not add a
        // second channel, so this can run on every alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(cid, name, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void triggerAlarm(Context context, String cid, int id){

        PendingIntent contentIntent = null;
        Intent cIntent = null;
        NotificationCompat.Builder mBuilder;

        // Create a Notification channel
        createNotificationChannel(context, cid);

        cIntent = new Intent(context, MainActivity.class);
        cIntent.putExtra("isAlarmIntent", true);

        cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT makes a later alarm with the same id reuse the existing
        // PendingIntent with the new extras; FLAG_IMMUTABLE is added from API 23.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }

        // The request code is the notification id, so alarms with different ids get separate
        // PendingIntents.
        contentIntent = PendingIntent.getActivity(context, id, cIntent, flag);

        mBuilder = new NotificationCompat.Builder(context, cid)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.alarm_message))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(contentIntent)
                .setFullScreenIntent(contentIntent, true)
                .setOngoing(true)
                .setAutoCancel(false);

        NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
        notificationMgr.notify(id, mBuilder.build());

        // Turning on the alarm volume
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SharedPreferences mPrefs = context.getApplicationContext().getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        int vol = mPrefs.getInt("JacinaZaAlarm", 100);
        int mv = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The stored value is a percentage of the stream maximum, defaulting to 100; integer
        // division truncates, so 50 percent of a maximum of 15 gives 750/100 = 7.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, (vol * mv)/100, 0);

        // A sound still looping from an earlier alarm is stopped and freed before it is replaced.
        try {
            // On the first alarm alarmPlayer is null, and the resulting exception is swallowed by
            // the empty catch.
            alarmPlayer.stop();
            alarmPlayer.release();
        }
        catch (Exception e){}
        alarmPlayer = MediaPlayer.create(context.getApplicationContext(), R.raw.alarm_sound);

        try{
            // MediaPlayer.create returns null when the sound cannot be prepared, so this catch
            // also covers that case and no sound plays.
            alarmPlayer.setLooping(true);
            alarmPlayer.start();
        }
        catch (Exception e){}
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String cid = "updates";
        int id = 9570;

        triggerAlarm(context, cid, id);
    }
}
