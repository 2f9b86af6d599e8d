/*
 * Tests the launcher screen. On launch it stores today's date in "noticheck" and schedules a daily
 * alarm for AlarmReceiver at 10:00. It also sizes its two images by screen height and opens
 * MainActivity after 3 s, or at once when MainActivity.appExited is set. launch resolves the
 * launcher activity from the manifest instead of naming SplashActivity, so the tests also confirm
 * which screen the app opens with. launch is static because AlarmReceiverTest reuses it.
 */
package com.callelio.calibrateyouraccelerometerfixdelayanderror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Starts the manifest's launcher activity the way a launcher does. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // resolveActivity finds the activity in this package that matches ACTION_MAIN with
        // CATEGORY_LAUNCHER; its activityInfo names the class to build.
        ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.name);
        // setup() runs the activity through resume, so the date, the alarm and the delayed start
        // all exist when launch returns.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @After
    public void resetExit() {
        MainActivity.appExited = false;
    }

    /** The start: mvn test -Dtest=SplashActivityTest#start */
    @Test
    public void start() throws Exception {
        Activity splash = launch();
        // Prints what a launch shows, so running this test alone gives a short walk-through of the
        // start.
        System.out.println("Launcher opens " + splash.getClass().getSimpleName());
        // 3 s of looper time passes the splash delay, so the next started activity is home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("After 3 s the screen is " + home.getClass().getSimpleName());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storesDateSchedulesDailyAlarmAndOpensHomeAfterThreeSeconds() throws Exception {
        // Uptime is read before the launch because the 3 s delay starts counting while setup runs.
        long created = SystemClock.uptimeMillis();
        Activity splash = launch();
        assertEquals(SplashActivity.class, splash.getClass());
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        assertEquals(today, splash.getSharedPreferences("noticheck", 0).getString("noti", null));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) splash.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger time is read in local time: 10:00 exactly, repeating once a day.
        assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The alarm's PendingIntent targets AlarmReceiver explicitly.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // A 470 px high default screen gets the smaller sizes (300 dp and 130 dp at 160 dpi).
        assertEquals(300, ((ImageView) splash.findViewById(R.id.mobilesplash)).getLayoutParams().height);
        assertEquals(130, ((ImageView) splash.findViewById(R.id.starsplash)).getLayoutParams().height);

        // Drawing the spinning star frame by frame already moved the clock on, so time is
        // counted from before the launch, to within a frame or so.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 2900 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xxhdpi")
    public void tallScreenGetsLargerImagesAndAnExitOpensHomeAtOnce() throws Exception {
        // Set before launch so the splash sees the flag during creation; resetExit clears it
        // afterwards.
        MainActivity.appExited = true;
        Activity splash = launch();
        // 2400 px high at 480 dpi: 450 dp and 180 dp.
        assertEquals(1350, ((ImageView) splash.findViewById(R.id.mobilesplash)).getLayoutParams().height);
        assertEquals(540, ((ImageView) splash.findViewById(R.id.starsplash)).getLayoutParams().height);
        // No idling is needed: with appExited set, home is started during creation.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
