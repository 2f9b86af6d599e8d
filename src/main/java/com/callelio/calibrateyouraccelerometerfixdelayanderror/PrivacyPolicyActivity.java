/*
 * Shows the privacy policy screen by inflating activity_privacy_policy when the activity is
 * created; it holds no state and handles no input.
 */
package com.callelio.calibrateyouraccelerometerfixdelayanderror;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's privacy policy, a text kept in the app's resources.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
    }
}
