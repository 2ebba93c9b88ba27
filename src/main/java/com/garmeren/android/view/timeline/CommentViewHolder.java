/*
 * Shows one comment as a row with the author's face, name, text and time, and routes taps.
 * bindData stores the comment, and both the face listener and onSingleClicked read that field at
 * click time. As a result, clicks always act on the comment bound last, not on the one present
 * when the listeners were created.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * Activity row (activities_list_tile): the author's face and name, the comment and its time. The
 * face opens the author; a tap opens what the comment is on: the chat (Type 6, ReferenceID) or
 * else the channel (FollowingID).
 */
public class CommentViewHolder extends BaseViewHolder<Comment> {
    /**
     * The last bound comment, replaced on every bindData as the row is recycled.
     */
    private Comment comment;
    private ImageView faceView;
    private TextView nameView;
    private TextView descView;
    private TextView timeView;

    public CommentViewHolder(View itemView) {
        super(itemView);
        faceView = (ImageView) itemView.findViewById(R.id.face_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        descView = (TextView) itemView.findViewById(R.id.desc_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        faceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile gets the absolute account id, so an AccountID of -42 opens profile
                // 42; the face color below still uses the signed value.
                ActivityHelper.goProfile(v.getContext(), Math.abs(comment.AccountID));
            }
        });
        setOnMultiClick(itemView);
    }

    /**
     * The row's layout does not depend on the tile width, so there is nothing to resize.
     */
    @Override
    public void setTileWidth(int width) {
    }

    @Override
    public void bindData(Comment data) {
        comment = data;
        nameView.setText(comment.getAccountName());
        descView.setText(comment.Message);
        timeView.setText(DateUtil.formatTime(comment.CreateTime, "yyyy-MM-dd HH:mm"));
        // The face is sized by the width declared in the layout, not by the measured width, and
        // falls back to initials built from the first and last name.
        FaceLoader.load(mActivity, Math.abs(comment.AccountID), Util.getShortName(comment.m_FirstName, comment.m_LastName),
                Util.getBackgroundColor(comment.AccountID), faceView.getLayoutParams().width, faceView);
    }

    @Override
    public void onSingleClicked() {
        // A chat comment whose ReferenceID is 0 has no chat to open, so it falls through to its
        // channel like any other type.
        if (comment.Type == Comment.TYPE_CHAT && comment.ReferenceID != 0) {
            ItemActivity.goActivity(mActivity, comment.ReferenceID);
        } else {
            EventTimelineActivity.goActivity(mActivity, comment.FollowingID);
        }
    }
}
