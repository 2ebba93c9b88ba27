/*
 * Base for the comment bar shown with an event or chat: it keeps the activity, event, chat and
 * callback and reads the screen height once when constructed. The static factory picks the
 * concrete bar and calls initView before returning it, so subclasses set up contentView there, and
 * getView and setVisible then use that field.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.view.View;

import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.impl.DonateCommentActionBar;
import com.garmeren.android.view.impl.NormalCommentActionBar;

public abstract class CommentActionBar {

    public static final int ACTION_CAMERA = 0;
    public static final int ACTION_ALBUM = 1;
    public static final int ACTION_GIFT = 2;
    public static final int ACTION_EMOJI = 3;
    public static final int ACTION_TEXT = 4;
    public static final int ACTION_BLANK = 5;
    public static final int ACTION_DONATE = 6;

    public interface ActionCallback {
        public void callback(int actionType, int result, String str);
    }

    public abstract void initView();

    public abstract void outLayoutChanged(boolean isOpen);

    protected Activity mActivity;

    protected Event mEvent;

    protected Chat mChat;

    protected ActionCallback mCallback;

    protected View contentView;

    /**
     * Read once in the constructor, so it does not follow later size changes.
     */
    protected int screenHeight = 0;

    public CommentActionBar(Activity context, Event event, Chat chat, ActionCallback callback) {
        mActivity = context;
        mEvent = event;
        mChat = chat;
        mCallback = callback;
        screenHeight = SystemUtil.getScreenHeight(mActivity);
    }

    public View getView() {
        return contentView;
    }

    /**
     * Takes a View visibility constant such as View.GONE; contentView must have been created by
     * initView.
     */
    public void setVisible(int visible) {
        contentView.setVisibility(visible);
    }

    /**
     * Events with StartUp 33 get DonateCommentActionBar, except when the host is
     * HLSRecorderActivity, which gets the normal bar; a null event or any other StartUp gets
     * NormalCommentActionBar. initView runs here, before the bar is handed back.
     */
    public static CommentActionBar factory(Activity activity, Event mEvent, Chat mChat, ActionCallback callback) {
        CommentActionBar bar;
        if (mEvent != null && mEvent.StartUp == 33) {
            if(activity instanceof HLSRecorderActivity){
                bar = new NormalCommentActionBar(activity, mEvent, mChat, callback);
            }else{
                bar = new DonateCommentActionBar(activity, mEvent, mChat, callback);
            }
        } else {
            bar = new NormalCommentActionBar(activity, mEvent, mChat, callback);
        }
        bar.initView();
        return bar;
    }
}
