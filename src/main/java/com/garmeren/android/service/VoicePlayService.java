/*
 * Each start request first releases any current MediaPlayer, so at most one player exists at a
 * time. Then it either builds a new player that prepares asynchronously and starts itself when
 * ready, or stops the service. The player field is the state shared by onStartCommand, the player
 * callbacks and onDestroy, which releases it when the service ends.
 */
package com.garmeren.android.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import com.garmeren.android.utils.CLog;

import java.io.IOException;

/**
 * Plays a sound URL in the background: extra "url", and "action" 0 to play (replacing what
 * plays), anything else to stop. The service stops itself when the sound ends.
 */
public class VoicePlayService extends Service {
    private static final String TAG = "VoicePlayService";
    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound: returning null refuses any bind request.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no url and action -1, so the request ends in the stop branch below.
        String url = intent == null ? null : intent.getStringExtra("url");
        int action = intent == null ? -1 : intent.getIntExtra("action", -1);
        // Releasing first means a new play request cuts off the sound already playing, and a stop
        // request silences it.
        stopPlayer();
        if (action == 0 && !TextUtils.isEmpty(url)) {
            play(url);
        } else {
            stopSelf();
        }
        // If the process is killed, the service is not recreated to resume playback.
        return START_NOT_STICKY;
    }

    private void play(String url) {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // start is called only here, once preparation has finished, because prepareAsync
                // returns before the data is ready.
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopSelf();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                CLog.e(TAG, "cannot play: " + what + "/" + extra);
                stopSelf();
                // Returning true marks the error as handled, so the completion listener is not
                // also called.
                return true;
            }
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            CLog.e(TAG, "cannot play " + url + ": " + e);
            stopSelf();
        }
    }

    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        super.onDestroy();
    }
}
