package com.garmeren.android.view.impl;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.CommentActionBar;

/**
 * The comment input bar: a text field with a send button, plus camera, album and gift buttons.
 * Each button reports its action type to the callback; the send button hands over the text.
 */
public class NormalCommentActionBar extends CommentActionBar {

    protected EditText commentEdit;
    protected View mediaLayout;

    public NormalCommentActionBar(Activity context, Event event, Chat chat, ActionCallback callback) {
        super(context, event, chat, callback);
    }

    @Override
    public void initView() {
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.view_comment_action_bar, null, false);
        commentEdit = (EditText) contentView.findViewById(R.id.comment_edit);
        mediaLayout = contentView.findViewById(R.id.comment_media_layout);
        contentView.findViewById(R.id.comment_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = commentEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    commentEdit.setText("");
                    mCallback.callback(ACTION_TEXT, 1, text);
                }
            }
        });
        bindAction(R.id.comment_camera_btn, ACTION_CAMERA);
        bindAction(R.id.comment_album_btn, ACTION_ALBUM);
        bindAction(R.id.comment_gift_btn, ACTION_GIFT);
        contentView.findViewById(R.id.comment_donate_btn).setVisibility(View.GONE);
    }

    protected void bindAction(int id, final int actionType) {
        contentView.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.callback(actionType, 1, null);
            }
        });
    }

    /**
     * While the keyboard is open only the text field and send button show.
     */
    @Override
    public void outLayoutChanged(boolean isOpen) {
        mediaLayout.setVisibility(isOpen ? View.GONE : View.VISIBLE);
    }
}
