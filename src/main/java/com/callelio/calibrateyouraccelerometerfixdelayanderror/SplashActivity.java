/*
 * Shows a rotating star and a phone image for three seconds, then opens MainActivity and closes
 * itself. On each launch it also saves today's date as dd-MM-yyyy under "noticheck"/"noti" and
 * schedules a daily broadcast to AlarmReceiver at 10:00 local time. Image heights switch between
 * two sizes depending on whether the full screen height exceeds 1920 pixels. When
 * MainActivity.appExited is set, the splash skips its delay and opens MainActivity immediately.
 */
package com.callelio.calibrateyouraccelerometerfixdelayanderror;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SplashActivity extends AppCompatActivity {
    Handler handler;
    ImageView starImage, starImageSecond, mobileImage;
    /**
     * Returns real screen height minus usable height; for example, 2340 real and 2214 usable give
     * 126, and it returns 0 when the real height is not larger.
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
    private void openMainActivity() {

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();

    }
    /**
     * Converts dp to pixels via densityDpi/160; at 480 dpi, 450 dp gives 1350 px.
     */
    public float dpToPx(float dp) {
        return dp * (getResources().getDisplayMetrics().densityDpi / 160.0F);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        starImage = (ImageView) findViewById(R.id.starsplash);

        mobileImage = (ImageView) findViewById(R.id.mobilesplash);

        // Reads the same starsplash id as starImage, so both fields point at one view and the
        // heights set below apply to the rotating star.
        starImageSecond = (ImageView) findViewById(R.id.starsplash);
        TextView textView = (TextView) findViewById(R.id.txt1);
        TextView textView2 = (TextView) findViewById(R.id.txt2);
        RelativeLayout relativeLayout =

                (RelativeLayout) findViewById(R.id.relativeimg);





        // Turns 180 degrees about the image centre each second, repeating without end at constant
        // speed.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnimation.setDuration(1000);

        rotateAnimation.setRepeatCount(Animation.INFINITE);

        rotateAnimation.setInterpolator(new LinearInterpolator());

        starImage.startAnimation(rotateAnimation);

        DisplayMetrics displayMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);








        int barHeight=getNavigationBarHeight();

        // Usable height plus the navigation bar equals the real screen height; for example, 2214 +
        // 126 = 2340, which is above 1920, so the larger sizes apply.
        int requiredHeight=displayMetrics.heightPixels+barHeight;

        if (requiredHeight>1920){
            mobileImage.getLayoutParams().height=(int) dpToPx(450);
            starImageSecond.getLayoutParams().height=(int) dpToPx(180);
        }
        else{
            mobileImage.getLayoutParams().height=(int) dpToPx(300);
            starImageSecond.getLayoutParams().height=(int) dpToPx(130);
        }


        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String today=sdf.format(now.getTime());
        // commit() writes synchronously, before the alarm is set.
        SharedPreferences.Editor editor = getSharedPreferences("noticheck", MODE_PRIVATE).edit();
        editor.putString("noti", today);
        editor.commit();
        // Moves today's time to 10:00:00; on a launch after 10:00 the first trigger time is
        // already past.
        now.set(Calendar.HOUR_OF_DAY, 10);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);

        Intent intent = new Intent(this, AlarmReceiver.class);

        // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
        // there; FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // Request code 0 and the same intent give the same PendingIntent on every launch, so
        // setRepeating replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, flags);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                now.getTimeInMillis(), // first trigger time
                AlarmManager.INTERVAL_DAY,
                pendingIntent
        );


        // appExited lasts only while the process lives; a fresh process starts with false and gets
        // the delay.
        if (!MainActivity.appExited) {
            handler = new Handler();

            handler.postDelayed(this::openMainActivity, 3000);
        } else {
            Intent i = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(i);
            finish();


        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving during the delay, e.g. with back, cancels the jump to MainActivity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

}
