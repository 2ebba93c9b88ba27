package com.garmeren.android.common.login;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.R;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.utils.CLog;

/**
 * Front for the login plugins. Created with new by the host screen, which keeps it for the
 * duration of one login and forwards its onActivityResult here, so the plugin that is running
 * gets the results of the screens it started.
 */
public class LoginProxy {
    private static final String TAG = "LoginProxy";

    /** Request code of the Toolots sign-in screen (ToolotsLoginActivity.login). */
    public static final int REQUEST_TOOLOTS_LOGIN = 4001;

    private LoginCore mLoginCore;

    /**
     * Loads the plugin of the given PluginManager.PLUGIN_* type and starts its login. When that
     * plugin is not in the build the callback gets onError at once.
     */
    public void login(int type, Activity activity, LoginCallback callback) {
        Object plugin = null;
        try {
            plugin = PluginManager.pluginLogin(type);
        } catch (ArrayIndexOutOfBoundsException e) {
            CLog.e(TAG, "no login plugin type " + type);
        }
        if (plugin instanceof LoginCore) {
            mLoginCore = (LoginCore) plugin;
            CLog.i(TAG, "login through " + plugin.getClass().getName());
            mLoginCore.login(activity, callback);
        } else {
            mLoginCore = null;
            if (callback != null) {
                callback.onError(activity.getString(R.string.login_plugin_unavailable));
            }
        }
    }

    /**
     * Forwards a result to the plugin of the current login. Does nothing when no login has been
     * started through this proxy.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mLoginCore != null) {
            mLoginCore.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Whether the plugin class of the given type is in the build (it creates a throw-away
     * instance, as PluginManager always does). A login screen uses this to offer only the
     * sign-in ways that exist.
     */
    public static boolean isAvailable(int type) {
        try {
            return PluginManager.pluginLogin(type) instanceof LoginCore;
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }
}
