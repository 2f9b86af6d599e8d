/*
 * Serves as the home screen: it shows a banner ad, starts calibration with the string it received
 * under "calibrate", and runs a menu popup for sharing, rating and the privacy policy. Back
 * presses go through a two-step exit. The first press calls checkRateDialog, which reads the
 * "apprater" preferences and either exits at once or shows a rate prompt; the second press
 * finishes the task. The rate prompt's rate button writes those same preferences, so once the user
 * has rated, the first back press in a later session exits directly. The static appExited flag is
 * set on both exit paths so SplashActivity can skip its delay on a later launch.
 */
package com.callelio.calibrateyouraccelerometerfixdelayanderror;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;

public class MainActivity extends AppCompatActivity {

    /**
     * Value of the "calibrate" extra from the launching intent; it stays null when the intent has
     * no extras, and it is forwarded unchanged to CalibrationActivity.
     */
    String calibrateExtra;
    /**
     * Static, so it outlives this activity within the process; SplashActivity reads it to open
     * this screen without its 3-second wait.
     */
    public static boolean appExited=false;
    boolean shownNever = false;
    /**
     * Loaded from "show_never" by checkRateDialog and incremented by a rate-now tap; the first tap
     * (0 to 1) also sets "shownever".
     */
    int showNeverCount;
    int showRateCount;

    /**
     * Set by showMenuPopup; the share, rate and privacy handlers dismiss it, so they rely on the
     * popup having been built first.
     */
    PopupWindow popupWindow;
    ImageView startButton, menuButton, rateLaterText, rateRateText;

    /**
     * Rate prompt built by showRateDialog; onRateLaterClick and onRateNowClick dismiss this field,
     * not the local dialog built in onRateAppClick.
     */
    Dialog rateDialog;
    private MaxAdView adView;
    /**
     * False until the first back press; the second press exits no matter what the rate prompt did.
     */
    boolean exitPending = false;

    private void startCalibration() {

        // Any exception from building or starting the intent is swallowed, so a failed launch
        // leaves the user on this screen.
        try {
            Intent i = new Intent(MainActivity.this, CalibrationActivity.class);
            i.putExtra("calibrate", calibrateExtra);
            startActivity(i);
        } catch (Exception ignored) {

        }

    }

    private void onMenuClick(View view) {
        showMenuPopup(view);
    }

    private void onStartClick(View view) {
        startCalibration();
    }

    private void onRateLaterClick(View view) {
        rateDialog.dismiss();
    }

    private void onRateNowClick(View view) {
        // Counts up from the value checkRateDialog loaded; for example, a stored 0 becomes 1,
        // which is saved and also sets "shownever", so later back presses exit without the prompt.
        showNeverCount++;
        SharedPreferences m_sharedPreferencesFeeds = getSharedPreferences("apprater", MODE_PRIVATE);
        SharedPreferences.Editor m_sharedPreferencesFeedsEditor = m_sharedPreferencesFeeds.edit();
        m_sharedPreferencesFeedsEditor.putInt("show_never", showNeverCount);
        if (showNeverCount == 1) {
            m_sharedPreferencesFeedsEditor.putBoolean("shownever", true);
        }
        // apply() writes in the background, so the store page opens without waiting for the write.
        m_sharedPreferencesFeedsEditor.apply();
        openStorePage();
        rateDialog.dismiss();
    }

    private void onShareClick(View view) {
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Builds the share text from the app name and a store link made from this package's id.
        final String shareTitle = "Calibrate your device using this amazing application " + getResources().getString(R.string.app_name) + " .click the link to download now http://play.google.com/store/apps/details?id=" + getPackageName();
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
        startActivity(Intent.createChooser(sendIntent, "Share using"));
        popupWindow.dismiss();
    }

    private void openStoreAndDismiss(Dialog rateDialog, View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        rateDialog.dismiss();
    }

    private void onRateAppClick(View view) {
        popupWindow.dismiss();
        // This local dialog shadows the rateDialog field, so onRateLaterClick and onRateNowClick
        // never touch it; its own rate button closes it through openStoreAndDismiss.
        final Dialog rateDialog = new Dialog(MainActivity.this);
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        rateDialog.setContentView(R.layout.rate_us_dialog);
        ImageView rateDialogLaterButton = (ImageView) rateDialog.findViewById(R.id.rate_later_txt);
        // Hiding the later button leaves rating as the only button; the dialog is left cancelable,
        // so back also closes it.
        rateDialogLaterButton.setVisibility(View.GONE);
        ImageView rateDialogRateTextButton = (ImageView) rateDialog.findViewById(R.id.rate_rate_txt);
        rateDialogRateTextButton.setOnClickListener(view1 -> openStoreAndDismiss(rateDialog, view1));
        WindowManager.LayoutParams wlmp = rateDialog.getWindow().getAttributes();
        wlmp.dimAmount = 0.9f;
        rateDialog.getWindow().setAttributes(wlmp);
        rateDialog.show();
    }

    private void onPrivacyClick(View view) {
        popupWindow.dismiss();
        Intent intent = new Intent(MainActivity.this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }

    private void showRateDialog() {
        rateDialog = new Dialog(MainActivity.this);
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back cannot close it; only the later and rate buttons dismiss it.
        rateDialog.setCancelable(false);
        rateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        rateDialog.setContentView(R.layout.rate_us_dialog);
        rateLaterText = rateDialog.findViewById(R.id.rate_later_txt);
        rateRateText = rateDialog.findViewById(R.id.rate_rate_txt);
        rateLaterText.setOnClickListener(this::onRateLaterClick);
        rateRateText.setOnClickListener(this::onRateNowClick);
        WindowManager.LayoutParams wlmp = rateDialog.getWindow().getAttributes();
        wlmp.dimAmount = 0.9f;
        rateDialog.getWindow().setAttributes(wlmp);
        rateDialog.show();
    }

    private void showMenuPopup(View view) {
        // A new popup is built on every menu tap and replaces the field that the item handlers
        // dismiss.
        popupWindow = new PopupWindow(MainActivity.this);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        View customView = getLayoutInflater().inflate(R.layout.screen_pop_window, null);
        popupWindow.setContentView(customView);
        LinearLayout menuShare = customView.findViewById(R.id.share_app);
        LinearLayout menuRate = customView.findViewById(R.id.rate_app);
        LinearLayout menuPrivacy = customView.findViewById(R.id.privacy_app);
        menuShare.setOnClickListener(this::onShareClick);
        menuRate.setOnClickListener(this::onRateAppClick);
        menuPrivacy.setOnClickListener(this::onPrivacyClick);
        // Focusable plus outside-touchable lets a tap elsewhere close the popup.
        popupWindow.setFocusable(true);
        popupWindow.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        // Shows the popup under the menu button, shifted 20 pixels down.
        popupWindow.showAsDropDown(view, 0, 20);
    }

    @Override
    public void onBackPressed() {


        // Second back press: mark the exit for SplashActivity, then close every activity in this
        // task.
        if (exitPending) {
            appExited = true;
            finishAffinity();
        } else {
            // First back press: arm the exit and let checkRateDialog choose between an immediate
            // exit and the rate prompt.
            exitPending = true;
            checkRateDialog();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must follow setContentView, since loadBannerAd adds the banner to ad_view_container in
        // this layout.
        loadBannerAd();
        ImageView mainIcon = (ImageView) findViewById(R.id.iconfirst);
        TextView mainHeadingText1 = (TextView) findViewById(R.id.txt1main);
        TextView mainHeadingText2 = (TextView) findViewById(R.id.txt2mian);

        startButton = (ImageView) findViewById(R.id.startbtn);
        menuButton = (ImageView) findViewById(R.id.menubtn);
        try {
            // getExtras() is null when the intent carries no extras; the resulting exception is
            // swallowed and calibrateExtra stays null.
            calibrateExtra = getIntent().getExtras().getString("calibrate", "");
        } catch (Exception ignored) {

        }

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int color = Color.parseColor("#000000");
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(color);
        }

        menuButton.setOnClickListener(this::onMenuClick);
        startButton.setOnClickListener(this::onStartClick);


    }

    @Override
    protected void onDestroy() {
        // Releases the banner created in onCreate.
        adView.destroy();
        super.onDestroy();
    }

    public void loadBannerAd() {

        adView = new MaxAdView(getResources().getString(R.string.app_id_banner_applovin), this);
        adView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {

            }

            @Override
            public void onAdCollapsed(MaxAd ad) {

            }

            @Override
            public void onAdLoaded(MaxAd ad) {

            }

            @Override
            public void onAdDisplayed(MaxAd ad) {

            }

            @Override
            public void onAdHidden(MaxAd ad) {

            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {

            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {

            }

            @Override
            public void onAdClicked(MaxAd ad) {

            }
        });

        int bannerHeight = getResources().getDimensionPixelSize(R.dimen.banner_height);
        adView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight));
        ViewGroup bannerContainer = findViewById(R.id.ad_view_container);
        bannerContainer.addView(adView);
        // Every listener callback is empty, so a failed banner load is not retried here.
        adView.loadAd();

    }
    public void openStorePage() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
    }

    public void checkRateDialog() {

        SharedPreferences m_sharedPreferencesFeeds = getSharedPreferences("apprater", MODE_PRIVATE);
        showNeverCount = m_sharedPreferencesFeeds.getInt("show_never", 0);
        showRateCount = m_sharedPreferencesFeeds.getInt("show_rate", 0);
        shownNever = m_sharedPreferencesFeeds.getBoolean("shownever", false);

        // A previous rate-now tap stored shownever, so the first back press exits at once without
        // the prompt.
        if (shownNever) {
            appExited = true;
            finishAffinity();

        } else {
            // With the defaults, 0 and 0, the prompt shows. It is skipped only when show_never is
            // at least 1 and show_rate at least 2; then this back press only arms exitPending.
            if (showNeverCount < 1 || showRateCount < 2) {
                showRateDialog();
            }

        }

    }
}
