/*
 * Checks the daily reminder alarm that launching the app schedules. Its first firing only clears
 * the stored "noti" date. The second firing posts one reminder, which opens MainActivity and
 * cancels itself when tapped. The test gets the alarm through SplashActivityTest.launch, so it
 * exercises the same path a real launch takes. It then fires the scheduled PendingIntent directly
 * instead of waiting for the alarm time.
 */
package com.callelio.calibrateyouraccelerometerfixdelayanderror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void theSplashAlarmSkipsTheDayItWasSetAndThenReminds() throws Exception {
        Activity splash = SplashActivityTest.launch();
        // getNextScheduledAlarm returns the alarm the splash set; its operation is the broadcast
        // PendingIntent that reaches the receiver.
        PendingIntent alarm = shadowOf((AlarmManager) splash.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
        ShadowNotificationManager notifications = shadowOf((NotificationManager) splash.getSystemService(Context.NOTIFICATION_SERVICE));

        // The splash stored today's "noti": this alarm posts nothing and clears it.
        alarm.send();
        // send only queues the broadcast, and idling the main looper delivers it to the receiver
        // before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
        assertNull(splash.getSharedPreferences("noticheck", 0).getString("noti", null));

        // The same alarm fires again; with "noti" now gone, this time the receiver posts the
        // reminder.
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications.size());
        Notification reminder = notifications.getAllNotifications().get(0);
        assertEquals(splash.getString(R.string.app_name), reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Accelerometer calibrate your device, click to start", reminder.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        // Masking with the flag checks that auto-cancel is set, whatever other flags the
        // notification carries.
        assertEquals(Notification.FLAG_AUTO_CANCEL, reminder.flags & Notification.FLAG_AUTO_CANCEL);
    }
}
