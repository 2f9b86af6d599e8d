/*
 * Tests the result screen, and the interstitial retry it shares with the calibration screen.
 * result builds the screen with the extras that CalibrationActivity sends. The first test checks
 * the green sensor name, the sizes chosen for a default screen, and that OK shows the ad and opens
 * home with calibrate "true" 1 s later. assertRetryBackoff calls the ad's listener directly with a
 * load failure and reads the activity's retry counter by reflection. It therefore depends on the
 * field names interstitialAd, retryCount and interstitialRetries.
 */
package com.callelio.calibrateyouraccelerometerfixdelayanderror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SuccessActivityTest {

    ShadowLooper looper = shadowOf(Looper.getMainLooper());

    /** The result screen as CalibrationActivity opens it. */
    static SuccessActivity result() {
        Intent intent = new Intent().putExtra("accname", "Test accelerometer").putExtra("calibrate", "true");
        return Robolectric.buildActivity(SuccessActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheSensorInGreenAndOkReturnsHomeAfterTheAd() {
        SuccessActivity screen = result();
        TextView title = screen.findViewById(R.id.txt1success);
        assertEquals("Accelerometer calibration is done.Using Test accelerometer on the device.", title.getText().toString());
        Spanned text = (Spanned) title.getText();
        // The first colour span is taken as the one on the sensor name, and its bounds must cover
        // exactly that name.
        ForegroundColorSpan green = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals(screen.getResources().getColor(R.color.fontgreen), green.getForegroundColor());
        assertEquals("Test accelerometer", text.subSequence(text.getSpanStart(green), text.getSpanEnd(green)).toString());
        // The default 470 px screen is up to 1920 px: 220 dp image and 15 sp text.
        assertEquals(220, screen.findViewById(R.id.imgyessign).getLayoutParams().height);
        // getTextSize is in pixels; at the default 160 dpi, 15 sp equals 15 px.
        assertEquals(15f, title.getTextSize(), 0f);

        MainActivityTest.click(screen.findViewById(R.id.oksuccess));
        ProgressDialog ads = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Showing ads...", shadowOf(ads).getMessage().toString());
        // 900 ms and then 100 ms bracket the 1 s delay before home is opened.
        looper.idleFor(Duration.ofMillis(900));
        assertFalse(screen.isFinishing());
        looper.idleFor(Duration.ofMillis(100));
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("true", home.getStringExtra("calibrate"));
        assertTrue(screen.isFinishing());
        // The ad was shown, and hiding it loaded the next one.
        MaxInterstitialAd ad = ReflectionHelpers.getField(screen, "interstitialAd");
        // showAd clears ready before reporting the ad hidden, so true here means a fresh load ran
        // after the hide.
        assertTrue(ad.isReady());
    }

    /** A failed load is retried after 2 s the first time and after 64 s from the sixth. */
    void assertRetryBackoff(Activity screen, String retries) {
        MaxInterstitialAd ad = ReflectionHelpers.getField(screen, "interstitialAd");
        MaxAdListener listener = ReflectionHelpers.getField(ad, "listener");
        // A null error is passed, so the retry path has to work without reading the error.
        listener.onAdLoadFailed("interstitial-ad-unit", null);
        looper.idleFor(Duration.ofMillis(1999));
        // The counter stays at 1 during the 2 s wait. It returns to 0 once the retried load runs,
        // because loadAd reports loaded at once.
        assertEquals(1, (int) ReflectionHelpers.getField(screen, retries));
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(0, (int) ReflectionHelpers.getField(screen, retries));

        // With the counter set to 5, the next failure is the sixth, so the wait is 64 s instead of
        // 2 s.
        ReflectionHelpers.setField(screen, retries, 5);
        listener.onAdLoadFailed("interstitial-ad-unit", null);
        looper.idleFor(Duration.ofMillis(63999));
        assertEquals(6, (int) ReflectionHelpers.getField(screen, retries));
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(0, (int) ReflectionHelpers.getField(screen, retries));
    }

    @Test
    public void calibrationAndResultScreensRetryAFailedInterstitialLoadWithBackoff() {
        // The two activities name their counters differently, so each call passes the field name
        // to read.
        assertRetryBackoff(CalibrationActivityTest.open("").get(), "retryCount");
        assertRetryBackoff(result(), "interstitialRetries");
    }
}
