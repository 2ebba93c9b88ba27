// Stand-in for ijkplayer's IjkMediaPlayer: there is no native library; playback is handed on to android.media.MediaPlayer.
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

public class IjkMediaPlayer implements IMediaPlayer {

    private final MediaPlayer mp = new MediaPlayer();

    /**
     * Nothing to load: this player has no native part.
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    /**
     * Empty here, so nothing is profiled; ijkplayer declares this method native and runs it in its
     * native library.
     */
    public static void native_profileBegin(String libName) {
    }

    public void setOnPreparedListener(final OnPreparedListener l) {
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                l.onPrepared(IjkMediaPlayer.this);
            }
        });
    }

    public void setOnCompletionListener(final OnCompletionListener l) {
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                l.onCompletion(IjkMediaPlayer.this);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener l) {
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                return l.onError(IjkMediaPlayer.this, what, extra);
            }
        });
    }

    public void setDataSource(String path) throws IOException {
        mp.setDataSource(path);
    }

    public void setDisplay(SurfaceHolder holder) {
        mp.setDisplay(holder);
    }

    public void prepareAsync() {
        mp.prepareAsync();
    }

    public void start() {
        mp.start();
    }

    public void pause() {
        mp.pause();
    }

    public void stop() {
        mp.stop();
    }

    public void seekTo(int msec) {
        mp.seekTo(msec);
    }

    public boolean isPlaying() {
        return mp.isPlaying();
    }

    public int getDuration() {
        return mp.getDuration();
    }

    public int getCurrentPosition() {
        return mp.getCurrentPosition();
    }

    public void release() {
        mp.release();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mp.setVolume(leftVolume, rightVolume);
    }

    @Override
    public int getAudioSessionId() {
        return mp.getAudioSessionId();
    }
}
