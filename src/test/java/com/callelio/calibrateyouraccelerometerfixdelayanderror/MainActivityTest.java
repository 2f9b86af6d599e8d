/*
 * Tests the home screen: the start button's intent, and the menu popup's share, rate and privacy
 * entries. It also tests the back-press rate prompt, whose choice is kept in "apprater", and the
 * banner placed in ad_view_container. The other screen tests reuse its helpers home and click.
 * click idles the main looper, so work a click posts has run before the caller asserts.
 * MainActivity.appExited is static and is set when the home screen is left. resetExit clears it
 * after each test so that later tests here and in SplashActivityTest start without it.
 */
package com.callelio.calibrateyouraccelerometerfixdelayanderror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.applovin.mediation.ads.MaxAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The store page address that the share text and both rate paths must use.
     */
    static final String STORE = "http://play.google.com/store/apps/details?id=com.callelio.calibrateyouraccelerometerfixdelayanderror";

    /** The home screen as the result screen opens it, with the "calibrate" extra. */
    static MainActivity home(String calibrate) {
        // Tests pass "" for a plain start and "true" for the value the result screen sends back.
        Intent intent = new Intent().putExtra("calibrate", calibrate);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void resetExit() {
        MainActivity.appExited = false;
    }

    @Test
    public void startOpensCalibrationWithTheCalibrateExtra() {
        MainActivity home = home("true");
        click(home.findViewById(R.id.startbtn));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CalibrationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("true", started.getStringExtra("calibrate"));
    }

    @Test
    public void menuSharesAndRates() {
        MainActivity home = home("");
        click(home.findViewById(R.id.menubtn));
        assertTrue(home.popupWindow.isShowing());
        click(home.popupWindow.getContentView().findViewById(R.id.share_app));
        // Sharing wraps an ACTION_SEND intent in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(home.getString(R.string.app_name)) && text.contains(STORE));
        // Choosing a menu entry also closes the popup.
        assertFalse(home.popupWindow.isShowing());

        click(home.findViewById(R.id.menubtn));
        click(home.popupWindow.getContentView().findViewById(R.id.rate_app));
        Dialog rate = ShadowDialog.getLatestDialog();
        // Opened from the menu, the rate dialog has no later option; the back prompt below shows
        // it.
        assertEquals(View.GONE, rate.findViewById(R.id.rate_later_txt).getVisibility());
        click(rate.findViewById(R.id.rate_rate_txt));
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        assertFalse(rate.isShowing());
    }

    @Test
    public void menuOpensThePrivacyPolicy() {
        MainActivity home = home("");
        click(home.findViewById(R.id.menubtn));
        click(home.popupWindow.getContentView().findViewById(R.id.privacy_app));
        Intent started = shadowOf(home).getNextStartedActivity();
        // The started intent is built into a real activity to check that the policy layout is
        // filled with its text.
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, started).setup().get();
        String text = ((TextView) policy.findViewById(R.id.privacy_text)).getText().toString();
        assertTrue(text, text.contains("accelerometer") && text.contains("AppLovin"));
    }

    @Test
    public void firstBackShowsTheRatePromptLaterKeepsTheAppAndTheNextBackExits() {
        MainActivity home = home("");
        home.onBackPressed();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The prompt cannot be cancelled by back or by a touch outside; only its own choices close
        // it.
        assertFalse(shadowOf(prompt).isCancelable());
        click(prompt.findViewById(R.id.rate_later_txt));
        assertFalse(prompt.isShowing());
        assertFalse(home.isFinishing());

        // The second back press skips the prompt, sets appExited and finishes the screen.
        home.onBackPressed();
        assertTrue(MainActivity.appExited);
        assertTrue(home.isFinishing());
    }

    @Test
    public void rateInThePromptOpensTheStoreAndLaterFirstBacksExitAtOnce() {
        MainActivity home = home("");
        home.onBackPressed();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.rate_rate_txt));
        // Choosing rate records shownever = true and show_never = 1 in preferences. These outlive
        // the activity, so a new home screen exits on its very first back press.
        SharedPreferences rater = home.getSharedPreferences("apprater", 0);
        assertTrue(rater.getBoolean("shownever", false));
        assertEquals(1, rater.getInt("show_never", 0));
        assertEquals(STORE, shadowOf(home).getNextStartedActivity().getDataString());

        MainActivity again = home("");
        again.onBackPressed();
        assertTrue(MainActivity.appExited);
        assertTrue(again.isFinishing());
    }

    @Test
    public void homeAndResultScreensHoldTheBannerInTheirContainer() {
        Intent result = new Intent().putExtra("accname", "Test sensor").putExtra("calibrate", "true");
        // Both screens add a MaxAdView as the container's first child, with its height set to the
        // banner_height dimension.
        for (Activity screen : new Activity[]{home(""),
                Robolectric.buildActivity(SuccessActivity.class, result).setup().get()}) {
            ViewGroup container = screen.findViewById(R.id.ad_view_container);
            View banner = container.getChildAt(0);
            assertTrue(banner instanceof MaxAdView);
            assertEquals(screen.getResources().getDimensionPixelSize(R.dimen.banner_height), banner.getLayoutParams().height);
        }
    }

    @Test
    public void closingHomeDestroysItsBanner() {
        // Built without extras, so setup has to work even when no calibrate extra is present.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View banner = ((ViewGroup) controller.get().findViewById(R.id.ad_view_container)).getChildAt(0);
        controller.destroy();
        // MaxAdView.destroy clears its listener, so a null listener field proves destroying the
        // activity destroyed the banner.
        assertNull(ReflectionHelpers.getField(banner, "listener"));
    }
}
