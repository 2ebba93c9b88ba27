/*
 * Sends a share entry either to a share plugin found by reflection or to the Android chooser.
 * sendShare checks for nulls, tries sendToPlugin for every type except PLUGIN_SYSTEM, and falls
 * back to sendSystemShare whenever the plugin path returns false. The plugin path needs three
 * things: the class named in PluginManager.PLUGINS_SHARE must load, PluginManager.pluginShare must
 * return an instance, and that instance needs a public two-argument share method. No state is kept
 * between calls.
 */
package com.garmeren.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garmeren.android.common.PluginManager;
import com.garmeren.android.common.share.ShareEntry;

import java.lang.reflect.Method;

/**
 * Sends a ShareEntry. Type 5 (PluginManager.PLUGIN_SYSTEM) opens the system share sheet with the
 * entry's text and link. Types 0..4 go to the share plugin that PluginManager names, through its
 * public share(Context or Activity, ShareEntry) method, when that plugin class is in the build;
 * otherwise they also open the system share sheet.
 */
public class ShareHelper {
    private static final String TAG = "ShareHelper";

    public static void sendShare(Context context, ShareEntry entry) {
        if (context == null || entry == null) {
            return;
        }
        if (entry.type != PluginManager.PLUGIN_SYSTEM && sendToPlugin(context, entry)) {
            return;
        }
        sendSystemShare(context, entry);
    }

    private static boolean sendToPlugin(Context context, ShareEntry entry) {
        // Guards the array index, so a negative type or one past the end of PLUGINS_SHARE falls
        // back to the system sheet instead of throwing.
        if (entry.type < 0 || entry.type >= PluginManager.PLUGINS_SHARE.length) {
            return false;
        }
        try {
            // The loaded class is only a presence check; the object used below comes from
            // pluginShare.
            Class.forName(PluginManager.PLUGINS_SHARE[entry.type]);
        } catch (ClassNotFoundException e) {
            CLog.i(TAG, "No share plugin for type " + entry.type + ", using the system share sheet");
            return false;
        }
        Object plugin = PluginManager.pluginShare(entry.type);
        if (plugin == null) {
            return false;
        }
        for (Method method : plugin.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            // isInstance lets a share(Activity, ShareEntry) method match only when the given
            // context really is an Activity; the first method that matches is used.
            if ("share".equals(method.getName()) && params.length == 2
                    && params[0].isInstance(context) && params[1] == ShareEntry.class) {
                try {
                    method.invoke(plugin, context, entry);
                    return true;
                } catch (Exception e) {
                    CLog.e(TAG, "Share plugin failed: " + e);
                    return false;
                }
            }
        }
        return false;
    }

    private static void sendSystemShare(Context context, ShareEntry entry) {
        StringBuilder body = new StringBuilder();
        if (!TextUtils.isEmpty(entry.text)) {
            body.append(entry.text);
        }
        if (!TextUtils.isEmpty(entry.url)) {
            if (body.length() > 0) {
                body.append('\n');
            }
            body.append(entry.url);
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (!TextUtils.isEmpty(entry.title)) {
            send.putExtra(Intent.EXTRA_SUBJECT, entry.title);
        }
        send.putExtra(Intent.EXTRA_TEXT, body.toString());
        Intent chooser = Intent.createChooser(send, entry.title);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            CLog.e(TAG, "No activity to share with: " + e);
        }
    }
}
