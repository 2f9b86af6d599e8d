/*
 * Posts a high-priority reminder notification that opens MainActivity when tapped, unless a "noti"
 * string is stored in the "noticheck" preferences. A stored value suppresses one broadcast. That
 * broadcast posts nothing and removes the value, so the next one notifies again.
 */
package com.callelio.calibrateyouraccelerometerfixdelayanderror;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Id passed to notify. It goes up by one after each posted notification, so notifications
     * posted through the same receiver instance don't replace one another.
     */
    int notificationId = 100;

    @Override
    public void onReceive(Context context, Intent intent) {
        long currentTimeMillis = System.currentTimeMillis();
        SharedPreferences sharedPreferences = context.getSharedPreferences("noticheck", Context.MODE_PRIVATE);
        if (sharedPreferences.getString("noti", null) == null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from Android O. The builder below posts to this
            // same "default" id, and creating a channel that already exists is allowed on every
            // broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("default", "Channel name", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("Channel description");
                notificationManager.createNotificationChannel(notificationChannel);
            }
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Android S and later require an explicit mutability flag on PendingIntents, so
            // IMMUTABLE is added there. UPDATE_CURRENT makes a repeat with request code 0 reuse
            // the existing PendingIntent.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
            builder.setContentTitle(context.getResources().getString(R.string.app_name));
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText("Accelerometer calibrate your device, click to start");
            builder.setStyle(style);
            builder.setSound(defaultUri);
            builder.setSmallIcon(R.mipmap.center_icon);
            builder.setLargeIcon(largeIcon);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setAutoCancel(true);
            builder.setWhen(currentTimeMillis);
            builder.setContentIntent(contentIntent);
            // The pattern alternates wait and vibrate durations in milliseconds, starting with a
            // one-second wait.
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            notificationManager.notify(notificationId,builder.build());
            notificationId++;
            return;
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Putting null removes the key, so the next broadcast finds it missing and notifies.
        // commit writes synchronously before onReceive returns.
        edit.putString("noti", null);
        edit.commit();
    }
}
