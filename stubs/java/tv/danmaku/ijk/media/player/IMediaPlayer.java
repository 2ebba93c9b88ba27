// Stand-in for ijkplayer's IMediaPlayer: only the members this app uses; IjkMediaPlayer implements it over android.media.MediaPlayer.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

    int getAudioSessionId();

    void setVolume(float leftVolume, float rightVolume);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
