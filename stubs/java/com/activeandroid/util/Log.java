// Stand-in for ActiveAndroid (com.activeandroid.util.Log): hands the message on to android.util.Log.
package com.activeandroid.util;

public final class Log {

    private Log() {
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }
}
