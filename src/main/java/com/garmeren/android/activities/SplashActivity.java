package com.garmeren.android.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.garmeren.android.R;
import com.garmeren.android.activities.abstractactivity.AbstractSplashActivity;

/**
 * The launcher: shows the splash for a moment, then lets AbstractSplashActivity move on once its
 * configuration is loaded too.
 */
public class SplashActivity extends AbstractSplashActivity {
    private static final long SPLASH_TIME = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Posted to the main looper, so the flag is set and goNext runs on the UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                splashFinished = true;
                goNext();
            }
        }, SPLASH_TIME);
    }
}
