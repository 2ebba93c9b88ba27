package com.garmeren.android;

import android.app.Application;
import android.content.Context;

import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.CLog;

/**
 * The application object. It keeps a static reference to itself for code that has no Context at
 * hand, and loads the saved configuration before any activity runs.
 */
public class ApplicationContext extends Application {
    private static final String TAG = "ApplicationContext";
    private static ApplicationContext instance;

    public static Context getApplication() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppConfiguration.load(this);
        TransferConfig.load(this);
        CLog.i(TAG, "configuration loaded, GID " + AppConfiguration.get().GID);
    }
}
