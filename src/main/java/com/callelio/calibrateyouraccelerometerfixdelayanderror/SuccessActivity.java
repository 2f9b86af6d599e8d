/*
 * Shows the calibration result, colouring the sensor name received in "accname", and shows a
 * banner ad while preloading an interstitial. Leaving, by back or by the OK image, shows a
 * one-second progress dialog. It then starts MainActivity with the "calibrate" value passed
 * through, shows the interstitial if one has loaded, and finishes. The interstitial listener keeps
 * an ad loaded: it reloads after each close or display failure and retries failed loads with a
 * delay that doubles up to 64 seconds, resetting the count on success. On screens whose full
 * height is at most 1920 pixels, the layout is shrunk.
 */
package com.callelio.calibrateyouraccelerometerfixdelayanderror;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.concurrent.TimeUnit;

public class SuccessActivity extends AppCompatActivity {

    ImageView okImage, yesSignImage;
    TextView titleText, subtitleText;

    private MaxInterstitialAd interstitialAd;

    /**
     * Navigation bar height as real minus usable screen height, or 0 when the real height is not
     * larger.
     */
    private int getNavigationBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        if (realHeight > usableHeight)
            return realHeight - usableHeight;
        else
            return 0;
    }

    String calibrateExtra;
    /**
     * Consecutive failed interstitial loads; it sets the retry delay and is reset to 0 by
     * onAdLoaded.
     */
    private int interstitialRetries = 0;

    private MaxAdView bannerAd;

    private void showInterstitial() {
        // If no interstitial has loaded yet, nothing is shown and leaving goes ahead without an
        // ad.
        if (interstitialAd.isReady()) {
            interstitialAd.showAd();

        }
    }

    public float dpToPx(float dp) {
        return dp * (getResources().getDisplayMetrics().densityDpi / 160.0F);
    }

    @Override
    public void onBackPressed() {

        // Not cancelable, so the user cannot skip the one-second wait.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Showing ads...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Handler() binds to the current thread's looper, the main thread here, so the UI work in
        // run happens on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();

                Intent intent = new Intent(SuccessActivity.this, MainActivity.class);
                intent.putExtra("calibrate", calibrateExtra);
                startActivity(intent);
                // MainActivity is started first, then the ad is shown if ready, then this screen
                // is finished.
                showInterstitial();

                finish();

            }
        }, 1000);

    }

    public void loadBannerAd() {

        bannerAd = new MaxAdView(getResources().getString(R.string.app_id_banner_applovin), this);
        bannerAd.setListener(new MaxAdViewAdListener() {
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
        bannerAd.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight));
        ViewGroup bannerContainer = findViewById(R.id.ad_view_container);
        bannerContainer.addView(bannerAd);
        bannerAd.loadAd();

    }

    public void loadInterstitialAd() {

        // Create interstitial ad unit.
        interstitialAd = new MaxInterstitialAd(getString(R.string.app_id_fullscrenn_applovin), this);

        // The listener holds all reload logic, and every reload goes through the single
        // interstitialAd field.
        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                interstitialRetries = 0;
            }

            @Override
            public void onAdLoadFailed(String s, MaxError maxError)
            {
                // Retry with exponentially higher delays, up to a maximum delay of 64 seconds.
                interstitialRetries++;
                // Waits 2^min(6, retries) seconds: 2 s after the first failure, 4 s after the
                // second, and 64 s from the sixth onward.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, (Math.min(6, interstitialRetries))));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        interstitialAd.loadAd();
                    }
                }, delayMillis);
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error)
            {
                // A failed show requests a fresh ad at once, without the retry delay.
                interstitialAd.loadAd();
            }

            @Override
            public void onAdDisplayed(MaxAd ad)
            {

            }

            @Override
            public void onAdClicked(final MaxAd ad) {}

            @Override
            public void onAdHidden(final MaxAd ad)
            {
                // Interstitial ad is hidden. Pre-load the next ad.
                interstitialAd.loadAd();

            }
        });

        // Load the first interstitial.
        interstitialAd.loadAd();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_success);
        // loadBannerAd needs the layout set first, because it adds the banner to
        // ad_view_container.
        loadBannerAd();
        loadInterstitialAd();
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int color = Color.parseColor("#5DAD00");
        window.setStatusBarColor(color);

        yesSignImage = (ImageView) findViewById(R.id.imgyessign);
        titleText = (TextView) findViewById(R.id.txt1success);
        subtitleText = (TextView) findViewById(R.id.txt2success);
        okImage = (ImageView) findViewById(R.id.oksuccess);

        Intent intent=getIntent();
        // getExtras() is called without a check, so this activity expects to be started with
        // extras; missing keys fall back to an empty string.
        String name=intent.getExtras().getString("accname","");

        calibrateExtra=intent.getExtras().getString("calibrate","");

        String firstString="Accelerometer calibration is done.Using "+name+" on the device.";
        Spannable spannable = new SpannableString(firstString);
        String secondString="Accelerometer calibration is done.Using "+name;
        // The start index 40 is the length of "Accelerometer calibration is done.Using ", and the
        // end adds the name's length, so only the name is coloured; for example, the name "Gyro"
        // colours 40 to 44, and an empty name gives an empty span.
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.fontgreen)), 40, secondString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleText.setText(spannable,TextView.BufferType.SPANNABLE);

        DisplayMetrics displayMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int barHeight=getNavigationBarHeight();

        int systemHeight=displayMetrics.heightPixels+barHeight;


        // Only smaller screens change: a real height of at most 1920 px gets a 220 dp tick image
        // and 15 sp text, while larger screens keep the layout's sizes.
        if (systemHeight<=1920){
            yesSignImage.getLayoutParams().height=(int) dpToPx(220);
            titleText.setTextSize(15);
            subtitleText.setTextSize(15);
        }

        okImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OK image reuses the back flow, so both ways out show the progress dialog and
                // the interstitial.
                onBackPressed();
            }
        });


    }

    @Override
    protected void onDestroy() {
        // Releases the banner created in onCreate.
        bannerAd.destroy();
        super.onDestroy();
    }
}
