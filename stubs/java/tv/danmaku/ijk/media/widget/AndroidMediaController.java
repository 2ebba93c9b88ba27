// Stand-in for the AndroidMediaController of the app's ijkplayer fork: shows the app's PlayerUI over an IjkVideoView and binds it to the player.
package tv.danmaku.ijk.media.widget;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garmeren.android.common.player.PlayerUI;

public class AndroidMediaController {

    private final Activity mActivity;
    private PlayerUI mPlayerUI;
    private IjkVideoView mVideoView;

    /**
     * The activity is the one whose orientation the player UI's full-screen button turns.
     */
    public AndroidMediaController(Context context, Activity activity) {
        mActivity = activity;
    }

    public void setPlayerUI(PlayerUI playerUI) {
        IjkVideoView view = mVideoView;
        if (view != null) {
            detach();
        }
        mPlayerUI = playerUI;
        if (view != null) {
            attach(view);
        }
    }

    void attach(IjkVideoView view) {
        mVideoView = view;
        if (mPlayerUI != null && mPlayerUI.getView() != null) {
            view.addView(mPlayerUI.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mPlayerUI.attach(view, mActivity);
        }
    }

    void detach() {
        if (mVideoView != null && mPlayerUI != null && mPlayerUI.getView() != null) {
            mPlayerUI.detach();
            mVideoView.removeView(mPlayerUI.getView());
        }
        mVideoView = null;
    }
}
