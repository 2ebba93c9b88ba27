package com.garmeren.android.common.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garmeren.android.R;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.utils.CLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Front for the pay plugins, which are loaded by class name (PluginManager.pluginPay). The plugin
 * of a payment gets pay(Activity, PayEntry, PayCallback), onActivityResult(int, int, Intent),
 * destroy() and beInstalled(Context), forwarded by reflection to its public methods of those
 * names. When the plugin is not in the build nothing is charged and the payment is answered as
 * not paid (ret 0).
 */
public class PayProxy {
    private static final String TAG = "PayProxy";

    private Object mPlugin;

    public void pay(int plugin, Activity activity, PayEntry entry, PayCallback callback) {
        entry.plugin = plugin;
        mPlugin = PluginManager.pluginPay(plugin);
        if (mPlugin == null || !invoke("pay", activity, entry, callback)) {
            CLog.i(TAG, "no pay plugin " + plugin + ", not paid");
            callback.payCallback(0, activity.getString(R.string.tip_pay_unavailable), null);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        invoke("onActivityResult", requestCode, resultCode, data);
    }

    public void destroy() {
        invoke("destroy");
        mPlugin = null;
    }

    /**
     * Whether the pay app of that plugin (WeChat, for one) is on the device; false when the
     * plugin is not in the build.
     */
    public boolean beInstalled(int plugin, Context context) {
        mPlugin = PluginManager.pluginPay(plugin);
        Object[] result = new Object[1];
        return invoke(result, "beInstalled", context) && Boolean.TRUE.equals(result[0]);
    }

    private boolean invoke(String name, Object... args) {
        return invoke(null, name, args);
    }

    /**
     * Calls the plugin's public method of that name whose parameters take args, and keeps what it
     * returns in result[0]. False when there is no plugin or no such method, or the call failed.
     */
    private boolean invoke(Object[] result, String name, Object... args) {
        if (mPlugin == null) {
            return false;
        }
        for (Method method : mPlugin.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    Object ret = method.invoke(mPlugin, args);
                    if (result != null) {
                        result[0] = ret;
                    }
                    return true;
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    CLog.e(TAG, "pay plugin " + name + " not callable", e);
                } catch (InvocationTargetException e) {
                    CLog.e(TAG, "pay plugin " + name + " failed", e.getCause());
                }
            }
        }
        return false;
    }
}
