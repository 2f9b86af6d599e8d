/*
 * Drives CalibrationActivity with a test accelerometer registered in ShadowSensorManager. Readings
 * are pushed to the activity's listener, and the tests check how the dot, the square image and the
 * vibrator respond. They also cover the calibrate flow with its timed progress messages, the
 * warning when the dot is outside the box, the failure alert after leaving mid-run, and the back
 * confirmation. Each test opens the screen through the home screen's start button, so it receives
 * the intent MainActivity really builds. Time moves only when the paused main looper is idled,
 * which runs the screen's delayed steps in order. CalibrationActivity.currentX and currentY are
 * static, so each check reads them right after its own readings.
 */
package com.callelio.calibrateyouraccelerometerfixdelayanderror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CalibrationActivityTest {

    Sensor accelerometer;
    ShadowSensorManager sensors;
    /**
     * Field initialisers run for each test instance, so every test gets the main looper's shadow
     * for its own run.
     */
    ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void addAccelerometer() {
        // The name set below is what the calibration reports: it appears in the progress message
        // and as the result screen's accname extra.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(accelerometer).setName("Test accelerometer");
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
    }

    /** Opened by the home screen's start button; waits for the dot's range to be measured. */
    static ActivityController<CalibrationActivity> open(String calibrate) {
        MainActivity home = MainActivityTest.home(calibrate);
        MainActivityTest.click(home.findViewById(R.id.startbtn));
        ActivityController<CalibrationActivity> controller =
                Robolectric.buildActivity(CalibrationActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // 300 ms of looper time lets the posted work that measures rangeX and rangeY run before
        // tests use the ranges.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return controller;
    }

    void read(float x, float y, float z) {
        // The shadow manager calls every registered listener directly, so assertions can follow a
        // reading without idling the looper.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, y, z}).build());
    }

    /** Lying level, so the calibrate button starts the calibration at once. */
    void calibrateLevel(CalibrationActivity screen) {
        read(0f, 0f, 9.8f);
        MainActivityTest.click(screen.findViewById(R.id.calibratebtn));
    }

    static int shown(CalibrationActivity screen, int imageId) {
        // getCreatedFromResId returns the resource id the drawable was loaded from, so tests can
        // compare it with R.mipmap and R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    static CharSequence message(Dialog dialog) {
        // android.R.id.message is the TextView in which an AlertDialog or ProgressDialog shows its
        // message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    @Test
    public void readingsMoveAndClampTheDotAndLevelSnapsItBack() {
        CalibrationActivity screen = open("").get();
        int centreX = (int) screen.rangeX / 2, centreY = (int) (screen.rangeY / 2);
        assertTrue(screen.rangeX > 0 && screen.rangeY > 0);

        // Tilted: the truncated reading is applied twice (x minus, y plus).
        read(3.7f, -2.2f, 8f);
        // Worked example: 3.7 truncates to 3 and is subtracted twice (3 + 3 = 6); -2.2 truncates
        // to -2 and is added twice (-4). So x lands 6 pixels and y 4 pixels below the centre.
        assertEquals(centreX - 6, CalibrationActivity.currentX);
        assertEquals(centreY - 4, CalibrationActivity.currentY);
        assertEquals(String.valueOf(centreX - 6), ((TextView) screen.findViewById(R.id.xpoint)).getText().toString());
        assertEquals(String.valueOf(centreY - 4), ((TextView) screen.findViewById(R.id.ypoint)).getText().toString());
        assertEquals(centreX - 6, (int) screen.centerIcon.getX());
        // viewx sits at the dot's left edge plus half the icon width, which is the icon's
        // horizontal middle.
        assertEquals(centreX - 6 + screen.centerIcon.getWidth() / 2, (int) screen.viewx.getX());
        assertEquals(R.mipmap.centr_square_b, shown(screen, R.id.center_square));

        // Far out: clamped to the layout, outside the box the square turns red.
        read(-500f, 500f, 0f);
        // Moving x by 2·500 = 1000 pixels and y by 2·500 = 1000 pixels overshoots both ranges, so
        // each coordinate stops at its maximum.
        assertEquals((int) screen.rangeX, CalibrationActivity.currentX);
        assertEquals((int) screen.rangeY, CalibrationActivity.currentY);
        assertEquals(R.mipmap.centr_square_red, shown(screen, R.id.center_square));

        // Level: back to the centre with the neutral square and one vibration.
        read(0.2f, 0.1f, 9.8f);
        assertEquals(centreX, CalibrationActivity.currentX);
        assertEquals(centreY, CalibrationActivity.currentY);
        assertEquals(R.mipmap.centr_square_b, shown(screen, R.id.center_square));
        // getMilliseconds gives the duration of the last vibration, 100 ms on returning to level.
        assertEquals(100, shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void levelCalibrationReportsItsStepsAndOpensTheResult() {
        // A "true" calibrate extra, which the result screen sends back to home, switches the
        // button to the recalibrate image.
        CalibrationActivity screen = open("true").get();
        assertEquals(R.drawable.recalibrate_btn, shown(screen, R.id.calibratebtn));
        calibrateLevel(screen);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Timeline from the click: the sensor name shows by 3 s and the calibration message by 5
        // s. Nothing has started at 8.9 s, and the result screen has started at 9 s, so the 3900 +
        // 100 split pins the 9 s mark.
        looper.idleFor(Duration.ofSeconds(3));
        assertEquals("Test accelerometer detected", shadowOf(progress).getMessage().toString());
        looper.idleFor(Duration.ofSeconds(2));
        assertEquals("Performing calibration over accelerometer....", shadowOf(progress).getMessage().toString());
        looper.idleFor(Duration.ofMillis(3900));
        assertNull(shadowOf(screen).getNextStartedActivity());
        looper.idleFor(Duration.ofMillis(100));
        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(SuccessActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("Test accelerometer", result.getStringExtra("accname"));
        // Both the sensor name and the calibrate extra are passed on to the result screen.
        assertEquals("true", result.getStringExtra("calibrate"));
        // The progress dialog is dismissed once the result screen has been started.
        assertFalse(progress.isShowing());
    }

    @Test
    public void tiltedWithTheDotOutsideTheBoxWarnsFirst() {
        CalibrationActivity screen = open("").get();
        // Moving x by 2·500 pushes the dot to the right edge, outside the box, and z = 1 is far
        // from level. So the button warns instead of starting the calibration.
        read(-500f, 0f, 1f);
        MainActivityTest.click(screen.findViewById(R.id.calibratebtn));
        Dialog warning = ShadowDialog.getLatestDialog();
        MainActivityTest.click(warning.findViewById(R.id.cancelbtn));
        assertFalse(warning.isShowing());
        // Cancel starts nothing, and isLoading stays false, so the next click raises the same
        // warning again.
        assertFalse(screen.isLoading);

        MainActivityTest.click(screen.findViewById(R.id.calibratebtn));
        warning = ShadowDialog.getLatestDialog();
        MainActivityTest.click(warning.findViewById(R.id.continuebtn));
        // Continue starts the calibration anyway: the progress dialog becomes the latest dialog
        // and isLoading turns true.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(screen.isLoading);
    }

    @Test
    public void leavingMidCalibrationFailsItOnceAndOkFreesTheDot() {
        ActivityController<CalibrationActivity> controller = open("");
        CalibrationActivity screen = controller.get();
        calibrateLevel(screen);
        // The test stops the activity 4 s into the 9 s run. The next 10 s would pass the result
        // step, yet nothing is started while the activity is stopped.
        looper.idleFor(Duration.ofSeconds(4));
        controller.pause().stop();
        looper.idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(screen).getNextStartedActivity());

        controller.restart().start().resume();
        // Returning to a run that was cut off by stop shows the failure alert instead of the
        // result screen.
        looper.idleFor(Duration.ofMillis(300));
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Calibration is failed. Please try again", message(failed).toString());
        int x = CalibrationActivity.currentX;
        // While the failure alert is up, readings leave the dot where it is.
        read(5f, 0f, 1f);
        assertEquals(x, CalibrationActivity.currentX);
        // The negative button closes the alert. After that, the same reading moves x by 2·5 = 10
        // pixels.
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        looper.idle();
        read(5f, 0f, 1f);
        assertEquals(x - 10, CalibrationActivity.currentX);

        // A later pause and resume raise no second alert; the latest dialog is still the closed
        // one.
        controller.pause().resume();
        assertEquals(failed, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backClosingTheFailureFreesTheDotAndASuccessfulRetryIsNotFailedAgain() {
        ActivityController<CalibrationActivity> controller = open("");
        CalibrationActivity screen = controller.get();
        calibrateLevel(screen);
        controller.pause().stop().restart().start().resume();
        looper.idleFor(Duration.ofMillis(300));
        // Closing the failure alert with back frees the dot, just as its button does.
        ShadowDialog.getLatestDialog().onBackPressed();
        looper.idle();
        int x = CalibrationActivity.currentX;
        read(5f, 0f, 1f);
        assertEquals(x - 10, CalibrationActivity.currentX);

        calibrateLevel(screen);
        // 9 s covers the whole run, so this time the result screen starts.
        looper.idleFor(Duration.ofSeconds(9));
        assertEquals(SuccessActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // After a run that completed, stopping and coming back shows no failure alert; the latest
        // dialog is still the run's progress dialog.
        controller.pause().stop().restart().start().resume();
        looper.idleFor(Duration.ofMillis(300));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void backAsksFirstNoStaysAndYesLeavesAfterTheAd() {
        CalibrationActivity screen = open("").get();
        // The screen's own back button and the system back press below raise the same question.
        MainActivityTest.click(screen.findViewById(R.id.backbtncalibration));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to go back without doing calibration ?", message(ask).toString());
        // The negative answer closes the question and keeps the screen open.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        looper.idle();
        assertFalse(ask.isShowing());
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive answer shows a "Showing ads..." progress dialog for 1 s, then finishes the
        // screen and dismisses the dialog.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        looper.idle();
        ProgressDialog ads = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Showing ads...", shadowOf(ads).getMessage().toString());
        looper.idleFor(Duration.ofMillis(900));
        assertFalse(screen.isFinishing());
        looper.idleFor(Duration.ofMillis(100));
        assertTrue(screen.isFinishing());
        assertFalse(ads.isShowing());
    }
}
