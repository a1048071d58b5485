/*
 * Posts a reminder notification showing the app name and the reminder text. Tapping it opens the
 * app at its launcher activity. On Android O and later, the channel is created first if it does
 * not exist yet.
 */
package helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.mivazo.radio.radios93fm.AnimacijaActivity;
import com.mivazo.radio.radios93fm.R;

/**
 * Posts the reminder that invites the user back into the app; a tap opens it through its launcher
 * activity.
 */
public class NotificationHelper {

    public static void show(Context context, String channelId, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // The channel is created only when missing, so the channel already registered under
            // that id is reused as it is.
            if (manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(channelId,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
            }
        }

        Intent open = new Intent(context, AnimacijaActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The id is both the PendingIntent request code and the notification id, so each id gets
        // its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes the one already held for that
        // id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.reminder_text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // setAutoCancel removes the notification once tapped; posting again with the same id
        // replaces the earlier one.
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
