package com.garmeren.android.common.push;

import android.app.Activity;
import android.content.Context;

import com.garmeren.android.common.PluginManager;
import com.garmeren.android.utils.CLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Front for the push service, which is a plugin loaded by class name
 * (PluginManager.pluginPush()). When the plugin is not in the build it answers plainly:
 * register and unregister do nothing and getPushId gives "". When it is, the calls are forwarded
 * by reflection to its public methods of the same names.
 */
public class PushProxy {
    private static final String TAG = "PushProxy";

    private final Object mPlugin;

    public PushProxy() {
        mPlugin = PluginManager.pluginPush();
    }

    public void register(Activity activity) {
        invoke("register", activity);
    }

    public void unregister(Activity activity) {
        invoke("unregister", activity);
    }

    /**
     * The device's push id (the token sent with CommonProxy.setToken), "" when there is none.
     */
    public String getPushId(Context context) {
        Object id = invoke("getPushId", context);
        return id == null ? "" : id.toString();
    }

    /**
     * Calls the plugin's public one-argument method of that name whose parameter accepts arg.
     * Gives null when there is no plugin or no such method; a failure inside the plugin is
     * logged, not thrown.
     */
    private Object invoke(String name, Object arg) {
        if (mPlugin == null) {
            return null;
        }
        for (Method method : mPlugin.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (method.getName().equals(name) && params.length == 1
                    && (arg == null || params[0].isInstance(arg))) {
                try {
                    return method.invoke(mPlugin, arg);
                } catch (IllegalAccessException e) {
                    CLog.e(TAG, "push plugin " + name + " not accessible", e);
                } catch (InvocationTargetException e) {
                    CLog.e(TAG, "push plugin " + name + " failed", e.getCause());
                }
                return null;
            }
        }
        CLog.w(TAG, "push plugin has no " + name);
        return null;
    }
}
