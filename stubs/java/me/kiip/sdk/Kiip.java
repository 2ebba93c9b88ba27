// Stand-in for the Kiip ads SDK (me.kiip.sdk): no ad service is reached and no reward is ever given.
package me.kiip.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * The members the app calls: init, getInstance, startSession, endSession and saveMoment. Every
 * call finishes on the main thread with no Poptart, as the real service does when it has no
 * reward to give.
 */
public class Kiip {

    public interface Callback {
        void onFinished(Kiip kiip, Poptart poptart);

        void onFailed(Kiip kiip, Exception exception);
    }

    private static Kiip sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Kiip() {
    }

    public static synchronized Kiip init(Application application, String appKey, String appSecret) {
        if (sInstance == null) {
            sInstance = new Kiip();
        }
        return sInstance;
    }

    public static synchronized Kiip getInstance() {
        if (sInstance == null) {
            sInstance = new Kiip();
        }
        return sInstance;
    }

    public void startSession(Callback callback) {
        finishWithoutReward(callback);
    }

    public void endSession(Callback callback) {
        finishWithoutReward(callback);
    }

    public void saveMoment(String momentId, Callback callback) {
        finishWithoutReward(callback);
    }

    private void finishWithoutReward(final Callback callback) {
        if (callback == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFinished(Kiip.this, null);
            }
        });
    }
}
