/*
 * Shows a floating icon over other apps through WindowManager. Tapping it opens a dialog that
 * either opens the recording screen or hides the icon. One helper is shared through a static
 * field: getHelper builds it on the first call and dismissFloat clears it, so the next getHelper
 * starts over with new dimensions. showFloat has to be called again after the overlay permission
 * is granted, because the permission path adds no view.
 */
package com.garmeren.android.activities.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.garmeren.android.R;
import com.garmeren.android.activities.ScreenRecordActivity;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FloatIconView;

public class ScreenRecordHelper {
    /**
     * Non-null exactly while the icon is attached to the window manager; showFloat and
     * dismissFloat test it so repeated calls do nothing extra.
     */
    private FloatIconView floatView;
    private int screenWidth;
    private int screenHeight;
    private WindowManager.LayoutParams windowParams;

    private WindowManager mWindowManager = null;
    private static ScreenRecordHelper mHelper;
    private Context mContext;

    private ScreenRecordHelper(Context context, int width, int height) {
        this.mContext = context;
        this.mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        this.screenWidth = width;
        this.screenHeight = height;
    }

    /**
     * Width and height take effect only on the call that creates the instance; later calls return
     * the existing helper unchanged.
     */
    public static ScreenRecordHelper getHelper(Context context, int width, int height) {
        if (mHelper == null) {
            mHelper = new ScreenRecordHelper(context, width, height);
        }
        return mHelper;
    }

    public void showFloat() {
        if (floatView == null) {
            // From Android M on, drawing over other apps needs a granted permission; without it
            // the settings screen is opened and no view is added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(mContext)){
                Intent intent = new Intent (Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                mContext.startActivity(intent);
            } else {
                floatView = new FloatIconView(mContext);
                floatView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOption();
                    }
                });
                floatView.setImageResource(R.mipmap.screenrecord_floatbtn);
                mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                windowParams = new WindowManager.LayoutParams();
                windowParams.type = SystemUtil.floatWindowType();
                windowParams.format = 1;
                // Not touch-modal and not focusable: touches outside the icon reach the windows
                // behind it, and the icon never takes key input.
                windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                windowParams.gravity = Gravity.LEFT | Gravity.TOP;
                // Example: on a 1080-pixel-wide screen where dip2px gives 228 for 76 and 180 for
                // 60, x is 852 and the icon's right edge sits at 1032.
                windowParams.x = screenWidth - Util.dip2px(mContext, 76); // 初始位置在右方
                windowParams.y = screenHeight / 2; // 初始位置在垂直中间
                windowParams.width = Util.dip2px(mContext, 60);
                windowParams.height = Util.dip2px(mContext, 60);
                mWindowManager.addView(floatView, windowParams);
                floatView.setWindowParams(windowParams);
                floatView.setIconTouchListener(new FloatIconView.IconTouchListener() {
                    @Override
                    public void touched() {
                        synchronized (floatView) {
                        }
                    }
                });
            }
        }
    }

    public void dismissFloat() {
        if (floatView != null) {
            mWindowManager.removeView(floatView);
            floatView = null;
        }
        // Cleared even when no icon was showing, so the next getHelper builds a new instance.
        mHelper = null;
    }

    private void showOption() {
        String[] items = new String[] {
                mContext.getResources().getString(R.string.stop_live),
                mContext.getResources().getString(R.string.hide_button)
        };
        AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.GarmerenDialog)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent(mContext, ScreenRecordActivity.class);
                            // NEW_TASK is needed because the context here need not be an activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        } else {
                            dismissFloat();
                        }
                    }
                })
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .create();
        // Giving the dialog the same overlay window type as the icon lets it appear over other
        // apps without an activity window.
        dialog.getWindow().setType(SystemUtil.floatWindowType());
        dialog.show();
    }
}
