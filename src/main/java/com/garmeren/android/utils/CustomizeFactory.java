package com.garmeren.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.KMenuView;

/**
 * Makes the custom tiles and k-menus that an app flavour ships in its "customize_package":
 * <package>.tile.CustomizeTile<style> (a BaseViewHolder with a static creator(Context, ViewGroup))
 * and <package>.kmenu.CustomizeKMenu<style> (a KMenuView with an (Activity) constructor).
 * Returns null when the class is not in the build or cannot be made.
 */
public class CustomizeFactory {
    private static final String TAG = "CustomizeFactory";

    public static BaseViewHolder createViewHolder(Activity activity, String className, ViewGroup parent) {
        try {
            Class<?> clazz = Class.forName(className);
            return (BaseViewHolder) clazz.getMethod("creator", Context.class, ViewGroup.class).invoke(null, activity, parent);
        } catch (Exception e) {
            CLog.e(TAG, "No customized tile " + className + ": " + e);
            return null;
        }
    }

    public static KMenuView createKMenu(Activity activity, String className) {
        try {
            Class<?> clazz = Class.forName(className);
            return (KMenuView) clazz.getConstructor(Activity.class).newInstance(activity);
        } catch (Exception e) {
            CLog.e(TAG, "No customized k-menu " + className + ": " + e);
            return null;
        }
    }
}
