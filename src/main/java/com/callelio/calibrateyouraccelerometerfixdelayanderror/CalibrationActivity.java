/*
 * Moves a dot across the screen as the device tilts, driven by accelerometer readings, and runs a
 * timed calibration sequence that ends in SuccessActivity. onSensorChanged moves the dot and its
 * crosshair inside bounds set after layout, and records the tilt from level in tiltDegrees.
 * Pressing calibrate checks that tilt and the dot's distance from the center target, then
 * startCalibration freezes the dot through isWaiting and steps a progress dialog through delayed
 * messages. onPause and onResume stop sensor updates while hidden and turn an interrupted sequence
 * into a one-time failure dialog, and an AppLovin interstitial is preloaded for leaving via back.
 */
package com.callelio.calibrateyouraccelerometerfixdelayanderror;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.concurrent.TimeUnit;

public class CalibrationActivity extends Activity implements SensorEventListener {
    /**
     * Dot position in pixels from the layout's top-left, kept as statics. targetX and targetY hold
     * the center spot the dot is judged against.
     */
    public static int currentX;
    public static int currentY;
    public static int targetX;
    public static int targetY;
    private Sensor accelerometer;
    boolean calibrationFailed = false;
    ImageView calibrateButton;
    ImageView centerIcon;
    ImageView centerSquare;
    Handler handler;
    /**
     * isLoading marks a running sequence, so onPause can tell an interruption from the normal
     * exit.
     */
    boolean isLoading = false;
    /**
     * While true, onSensorChanged ignores every event and the dot stays frozen.
     */
    boolean isWaiting = false;
    ProgressDialog pb;
    /**
     * Largest allowed X and Y for the dot: layout size minus icon size, so the icon stays fully
     * inside the layout.
     */
    public float rangeX;
    public float rangeY;
    private int retryCount;
    private SensorManager sensorManager;
    ImageView backButton;
    boolean needsVibrate = false;
    RelativeLayout rl;
    /**
     * Limits the failure dialog to one showing per failed sequence. startCalibration sets it back
     * to true.
     */
    boolean showFailureDialog = true;
    /**
     * Tilt from level in whole degrees, updated on each unfrozen sensor event and read when
     * calibrate is pressed.
     */
    int tiltDegrees;
    View viewx;
    View viewy;
    TextView xPointText;
    TextView yPointText;
    private MaxInterstitialAd interstitialAd;
    /**
     * Sent to SuccessActivity as the "calibrate" extra and set to "true" only in openSuccess.
     */
    String calibrateResult = "false";

    /**
     * Runs 300 ms after each onResume, so it recenters the dot and target on every return. The
     * cast binds before the division: a rangeX of 961 gives (int) 961 / 2 = 480.
     */
    private void computeBounds() {
        this.rangeX = this.rl.getWidth() - this.centerIcon.getWidth();
        this.rangeY = this.rl.getHeight() - this.centerIcon.getHeight();
        currentX = (int) this.rangeX / 2;
        currentY = (int) this.rangeY / 2;
        targetX = currentX;
        targetY = currentY;
    }

    /**
     * Keeps one interstitial loading. After an ad is hidden or fails to display, the next one is
     * requested, and failed loads retry after growing delays.
     */
    public void loadInterstitialAd() {
        interstitialAd = new MaxInterstitialAd(getString(R.string.app_id_fullscrenn_applovin), this);
        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdClicked(MaxAd maxAd) {
            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                CalibrationActivity.this.interstitialAd.loadAd();
            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {
            }

            @Override
            public void onAdHidden(MaxAd maxAd) {
                CalibrationActivity.this.interstitialAd.loadAd();
            }

            @Override
            public void onAdLoadFailed(String s, MaxError maxError) {
                // The first failure waits 2 s, the third waits 8 s, and the sixth and later wait
                // 64 s. onAdLoaded resets the count.
                CalibrationActivity.this.retryCount++;
                // Exponential backoff, capped at 2^6 seconds
                final long millis = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0d, Math.min(6, CalibrationActivity.this.retryCount)));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CalibrationActivity.this.interstitialAd.loadAd();
                    }
                }, millis);
            }

            @Override
            public void onAdLoaded(MaxAd maxAd) {
                CalibrationActivity.this.retryCount = 0;
            }
        });
        this.interstitialAd.loadAd();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Replaces the default back action. Only the dialog's Yes path finishes, after a one-second
     * progress dialog and an ad if one is loaded.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to go back without doing calibration ?");
        builder.setCancelable(true);
        builder.setPositiveButton("Yes", (dialog, which) -> showAdThenFinish(dialog, which));
        builder.setNegativeButton("No", (dialog, which) -> dialog.cancel());
        builder.create().show();
    }

    private void showAdThenFinish(DialogInterface dialog, int which) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Showing ads...");
        pd.setCancelable(false);
        pd.show();
        new Handler().postDelayed(() -> finishAfterAd(pd), 1000);
    }

    /**
     * The ad is shown only when it has loaded. finish runs either way, right after the show
     * request.
     */
    private void finishAfterAd(ProgressDialog pd) {
        pd.dismiss();
        showInterstitial();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);
        loadInterstitialAd();


        this.xPointText = (TextView) findViewById(R.id.xpoint);
        this.yPointText = (TextView) findViewById(R.id.ypoint);
        this.centerIcon = (ImageView) findViewById(R.id.center_icon);
        this.calibrateButton = (ImageView) findViewById(R.id.calibratebtn);
        this.rl = (RelativeLayout) findViewById(R.id.relativemain);
        this.backButton = (ImageView) findViewById(R.id.backbtncalibration);
        this.centerSquare = (ImageView) findViewById(R.id.center_square);

        this.viewx = findViewById(R.id.viewx);
        this.viewy = findViewById(R.id.viewy);
        // A "calibrate" extra of "true" switches the button to its recalibrate image, and any
        // other value keeps the default.
        String calibrateExtra = getIntent().getExtras().getString("calibrate", "");
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int color = Color.parseColor("#5DAD00");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(color);
        }
        this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Delayed so the layout has been measured. Before layout, getWidth returns 0 and both
        // ranges would come out as zero.
        new Handler().postDelayed(() -> initCenterPosition(), 300);
        calibrateButton.setOnClickListener(view -> onCalibrateClick(view));

        if (calibrateExtra.equals("true")) {
            this.calibrateButton.setImageResource(R.drawable.recalibrate_btn);
        }
        this.backButton.setOnClickListener(view -> onBackClick(view));
    }

    /**
     * Uses the same bounds as computeBounds, but here Y uses float division before the cast.
     * Example: a layout 1080 wide with an icon 120 wide gives rangeX 960 and a starting X of 480.
     */
    private void initCenterPosition() {
        this.rangeX = this.rl.getWidth() - this.centerIcon.getWidth();
        this.rangeY = this.rl.getHeight() - this.centerIcon.getHeight();
        currentX = (int) this.rangeX / 2;
        currentY = (int) (this.rangeY / 2.0f);
        targetX = currentX;
        targetY = currentY;
    }

    private void onCalibrateClick(View view) {
        tryStartCalibration();
    }

    /**
     * Past 3 degrees of tilt, a dot outside the target box brings up a warning whose Continue
     * button still starts calibration. Otherwise calibration starts straight away.
     */
    private void tryStartCalibration() {
        if (this.tiltDegrees > 3) {
            // The box reaches half the square plus half the icon on each side of the target, and
            // the square's width is used for the vertical extent too. With a 200 px square, a 100
            // px icon and targetX 480, X must lie within 330..630.
            int left = targetX - (this.centerSquare.getWidth() / 2) - (this.centerIcon.getWidth() / 2);
            int top = targetY - (this.centerSquare.getWidth() / 2) - (this.centerIcon.getWidth() / 2);
            int right = targetX + (this.centerSquare.getWidth() / 2) + (this.centerIcon.getWidth() / 2);
            int bottom = targetY + (this.centerSquare.getWidth() / 2) + (this.centerIcon.getWidth() / 2);
            if (left > currentX || right < currentX || top > currentY || bottom < currentY) {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.warning_dialouge);
                ((Button) dialog.findViewById(R.id.continuebtn)).setOnClickListener(view -> continueCalibration(dialog, view));
                ((Button) dialog.findViewById(R.id.cancelbtn)).setOnClickListener(view -> dialog.dismiss());
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.dimAmount = 0.9f;
                dialog.getWindow().setAttributes(params);
                dialog.show();
                return;
            }
            startCalibration();
            return;
        }
        startCalibration();
    }

    /**
     * Timeline: the dialog shows at once, names the sensor at 3 s, switches to the performing
     * message at 5 s, and opens SuccessActivity at 9 s. Setting isWaiting keeps the dot still
     * meanwhile.
     */
    private void startCalibration() {
        String sensorName = this.accelerometer.getName();
        this.isWaiting = true;
        this.isLoading = true;
        this.showFailureDialog = true;
        this.calibrationFailed = false;
        this.pb = new ProgressDialog(this);
        this.pb.setMessage("Getting accelerometer hardware access.....");
        this.pb.show();
        this.pb.setCancelable(false);
        // Only the 9-second post goes through this stored handler, which is the one onPause
        // reaches.
        this.handler = new Handler();
        this.handler.postDelayed(() -> openSuccess(sensorName), 9000);
        new Handler().postDelayed(() -> showDetectedMessage(sensorName), 3000);
    }

    private void continueCalibration(Dialog dialog, View view) {
        dialog.dismiss();
        startCalibration();
    }

    /**
     * isLoading is cleared before SuccessActivity starts, so the onPause that follows does not
     * mark the sequence failed.
     */
    private void openSuccess(String sensorName) {
        this.pb.dismiss();
        this.isWaiting = false;
        this.isLoading = false;
        this.calibrateResult = "true";
        Intent intent = new Intent(this, SuccessActivity.class);
        intent.putExtra("accname", sensorName);
        intent.putExtra("calibrate", this.calibrateResult);
        startActivity(intent);
    }

    private void showDetectedMessage(String sensorName) {
        this.pb.setMessage(sensorName + " detected");
        new Handler().postDelayed(() -> showPerformingMessage(), 2000);
    }

    private void showPerformingMessage() {
        this.pb.setMessage("Performing calibration over accelerometer....");
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.sensorManager.unregisterListener(this);
        // Leaving mid-calibration marks it failed. onResume then shows the failure dialog once,
        // and isWaiting stays true until it is closed, keeping the dot frozen.
        if (this.isLoading) {
            this.calibrationFailed = true;
            this.pb.dismiss();
            this.handler.removeMessages(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is removed again in onPause, so the dot only moves while this screen is in
        // front.
        this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_GAME);


        // Recenters the dot after layout, including on every return to this screen.
        new Handler().postDelayed(() -> computeBounds(), 300);

        // calibrationFailed stays true after the dialog. showFailureDialog keeps later resumes
        // from showing the dialog again until a new sequence starts.
        if (this.calibrationFailed && this.showFailureDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Calibration is failed. Please try again");
            builder.setCancelable(true);
            builder.setNegativeButton("Ok", (dialog, which) -> cancelRetryDialog(dialog, which));
            // Back or an outside tap cancels the dialog, and this unfreezes the dot the same way
            // the Ok button does.
            builder.setOnCancelListener(dialog -> this.isWaiting = false);
            builder.create().show();
            this.showFailureDialog = false;
        }
    }

    private void cancelRetryDialog(DialogInterface dialogInterface, int i) {
        this.isWaiting = false;
        dialogInterface.cancel();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!this.isWaiting && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // X moves against values[0] and Y moves with values[1]. The int cast truncates, so a
            // reading of 0.9 moves nothing and a reading of -3.7 adds 3 px to X.
            currentX -= (int) event.values[0];
            currentY += (int) event.values[1];
            if (currentX > this.rangeX) {
                currentX = (int) this.rangeX;
            } else if (currentX < 0) {
                currentX = 0;
            }
            if (currentY > this.rangeY) {
                currentY = (int) this.rangeY;
            } else if (currentY < 0) {
                currentY = 0;
            }
            this.centerIcon.setY(currentY);
            this.centerIcon.setX(currentX);
            this.xPointText.setText(String.valueOf(currentX));
            this.yPointText.setText(String.valueOf(currentY));
            this.viewx.setBackgroundColor(getResources().getColor(R.color.white));
            this.viewy.setBackgroundColor(getResources().getColor(R.color.white));
            // The crosshair lines sit on the icon's center, half its size past its top-left
            // corner.
            this.viewx.setX(currentX + (this.centerIcon.getWidth() / 2));
            this.viewy.setY(currentY + (this.centerIcon.getHeight() / 2));
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            float[] GData = event.values.clone();
            // Tilt from level is the angle between gravity and the screen's normal, taken as acos
            // of the normalized z component. A flat reading of (0, 0, 9.81) gives acos(1) = 0
            // degrees, and (0, 4.9, 8.5) gives about 30.
            double norm = Math.sqrt((x * x) + (y * y) + (z * z));
            GData[0] = (float) (GData[0] / norm);
            GData[1] = (float) (GData[1] / norm);
            GData[2] = (float) (GData[2] / norm);
            float rPitch = Math.round(Math.toDegrees(Math.acos(GData[2])));
            this.tiltDegrees = (int) rPitch;
            // rPitch is already rounded to whole degrees, so this passes only for 0, 1 or 2. A
            // level reading puts the dot's coordinates back at the center, shows the normal
            // square, and vibrates once for 100 ms if the dot left the box since the last buzz.
            // The icon itself moves on the next event.
            if (rPitch <= 2.8d) {
                currentX = (int) this.rangeX / 2;
                currentY = (int) (this.rangeY / 2.0f);
                this.centerSquare.setImageResource(R.mipmap.centr_square_b);
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (this.needsVibrate) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        v.vibrate(100);
                    }
                    this.needsVibrate = false;
                }
                return;
            }
            // This is the same box as in tryStartCalibration. Leaving it turns the square red and
            // arms the next level vibration, and the square stays red until the device reads level
            // again.
            int left = targetX - (this.centerSquare.getWidth() / 2) - (this.centerIcon.getWidth() / 2);
            int top = targetY - (this.centerSquare.getWidth() / 2) - (this.centerIcon.getWidth() / 2);
            int right = targetX + (this.centerSquare.getWidth() / 2) + (this.centerIcon.getWidth() / 2);
            int bottom = targetY + (this.centerSquare.getWidth() / 2) + (this.centerIcon.getWidth() / 2);
            if (left > currentX || right < currentX || top > currentY || bottom < currentY) {
                this.needsVibrate = true;
                this.centerSquare.setImageResource(R.mipmap.centr_square_red);
            }
            // The reading is applied once more here, with the same clamping, before the dot and
            // crosshair are redrawn.
            currentX -= (int) event.values[0];
            currentY += (int) event.values[1];
            if (currentX > this.rangeX) {
                currentX = (int) this.rangeX;
            } else if (currentX < 0) {
                currentX = 0;
            }
            if (currentY > this.rangeY) {
                currentY = (int) this.rangeY;
            } else if (currentY < 0) {
                currentY = 0;
            }
            this.centerIcon.setY(currentY);
            this.centerIcon.setX(currentX);
            this.xPointText.setText(String.valueOf(currentX));
            this.yPointText.setText(String.valueOf(currentY));
            this.viewx.setX(currentX + (this.centerIcon.getWidth() / 2));
            this.viewy.setY(currentY + (this.centerIcon.getHeight() / 2));
        }
    }

    /**
     * Does nothing if no ad has finished loading.
     */
    private void showInterstitial() {
        if (this.interstitialAd.isReady()) {
            this.interstitialAd.showAd();
        }
    }
}
