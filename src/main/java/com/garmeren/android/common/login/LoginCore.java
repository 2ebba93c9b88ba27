package com.garmeren.android.common.login;

import android.app.Activity;
import android.content.Intent;

/**
 * What a login plugin implements. PluginManager creates it by class name with its public no-arg
 * constructor, so one instance serves one login.
 */
public interface LoginCore {

    /**
     * Starts the plugin's sign-in from the given activity. The result comes back through the
     * callback, possibly after the activity has forwarded a result to onActivityResult.
     */
    void login(Activity activity, LoginCallback callback);

    /**
     * The host activity forwards the results of the screens the plugin started (the Toolots
     * plugin uses request code 4001).
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
