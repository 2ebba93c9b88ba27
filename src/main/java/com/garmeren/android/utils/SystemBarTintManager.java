package com.garmeren.android.utils;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar of an activity. Enabled, the bar is drawn by the window in the
 * theme's colorPrimaryDark (a translucent status bar is made opaque for that); disabled, it gets
 * back the colour it had when the manager was made.
 */
public class SystemBarTintManager {
    /** Used when the theme names no colorPrimaryDark. */
    public static final int DEFAULT_TINT_COLOR = 0x99000000;

    private final Window mWindow;
    private final int mOriginalColor;
    private final int mTintColor;

    public SystemBarTintManager(Activity activity) {
        mWindow = activity.getWindow();
        mOriginalColor = Build.VERSION.SDK_INT >= 21 ? mWindow.getStatusBarColor() : 0;
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.colorPrimaryDark});
        try {
            mTintColor = a.getColor(0, DEFAULT_TINT_COLOR);
        } finally {
            a.recycle();
        }
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        if (enabled) {
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            mWindow.setStatusBarColor(mTintColor);
        } else {
            mWindow.setStatusBarColor(mOriginalColor);
        }
    }
}
