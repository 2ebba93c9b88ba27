// Stand-in for ActiveAndroid (com.activeandroid.Cache): only the application context the app's holders ask for.
package com.activeandroid;

import android.content.Context;

import com.garmeren.android.ApplicationContext;

public final class Cache {

    private Cache() {
    }

    public static Context getContext() {
        return ApplicationContext.getApplication();
    }
}
