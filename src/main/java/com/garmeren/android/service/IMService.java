package com.garmeren.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.garmeren.android.utils.CLog;

/**
 * The instant-message channel of a live broadcast ("#CYBLIVE<chatId>"). joinChannel starts the
 * service on a channel and partChannel leaves it. The backend offers no IM server, so no
 * connection is made: isConnected() stays false and the callers fetch chat and comments over HTTP.
 */
public class IMService extends Service {
    private static final String TAG = "IMService";
    private static String channel;
    private static boolean connected;

    public static void joinChannel(Context context, String channelName) {
        Intent intent = new Intent(context, IMService.class);
        intent.putExtra("CHANNEL", channelName);
        context.startService(intent);
    }

    public static void partChannel(Context context) {
        context.stopService(new Intent(context, IMService.class));
    }

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("CHANNEL")) {
            channel = intent.getStringExtra("CHANNEL");
            CLog.i(TAG, "join " + channel + ": no IM server, comments come over HTTP");
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        CLog.i(TAG, "part " + channel);
        channel = null;
        connected = false;
        super.onDestroy();
    }
}
