/*
 * A single static helper that reshapes an existing dialog's window in place by editing its layout
 * attributes.
 */
package com.garmeren.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * App-specific window tweaks.
 */
public class Apps {

    /** Docks the dialog at the bottom of the screen, full width, on a transparent window. */
    public static void setBottomDialog(Dialog dialog, Context context) {
        // With no dialog or no window there is nothing to change, so unset values are accepted.
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        // The transparent background lets the dialog's own layout show instead of the default
        // window frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        // With a context, the width is the display's width in pixels, for example 1080 on a
        // 1080-pixel-wide screen. Without one, MATCH_PARENT is used.
        params.width = context != null ? context.getResources().getDisplayMetrics().widthPixels
                : WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        // The edited params take effect only once they are written back.
        window.setAttributes(params);
    }
}
