/*
 * Shows one room (a Like) in a row and opens it on tap. The constructor looks up every view once;
 * a view the layout lacks stays null, and show and the face check skip it, which lets subclasses
 * with smaller layouts reuse bindData as is. bindData keeps the Like for onSingleClicked. For the
 * face, FaceLoader.loadUpFace is tried first; only when it returns false is a face drawn from the
 * account's short name and colour, sized to the face view's layout width.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * Room row (room_tile): the room's face (its members' picture when one is kept, else the owner's
 * face), title (else the owner's name), last message, time and unread count. A tap opens the room.
 * The other room tiles extend it; a view their layout lacks is skipped.
 */
public class RoomViewHolder extends BaseViewHolder<Like> {
    protected Like like;
    protected ImageView faceView;
    protected TextView titleView;
    protected TextView descView;
    protected TextView timeView;
    protected TextView countView;

    public RoomViewHolder(View itemView) {
        super(itemView);
        faceView = (ImageView) itemView.findViewById(R.id.face_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        descView = (TextView) itemView.findViewById(R.id.desc_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        countView = (TextView) itemView.findViewById(R.id.count_view);
        setOnMultiClick(itemView);
    }

    @Override
    public void setTileWidth(int width) {
    }

    @Override
    public void bindData(Like data) {
        like = data;
        // An empty Title falls back to the account name.
        show(titleView, !TextUtils.isEmpty(like.Title) ? like.Title : like.getAccountName());
        show(descView, like.Message);
        // A ModifyTime of zero or less hides the time view; otherwise it shows as year-month-day
        // hour:minute.
        show(timeView, like.ModifyTime > 0 ? DateUtil.formatTime(like.ModifyTime, "yyyy-MM-dd HH:mm") : null);
        // Zero unread hides the count instead of showing "0".
        show(countView, like.m_Unread > 0 ? String.valueOf(like.m_Unread) : null);
        if (faceView != null && !FaceLoader.loadUpFace(mActivity, like.ID, faceView)) {
            // The face loader gets the absolute AccountID, while the colour is taken from the
            // signed AccountID.
            FaceLoader.load(mActivity, Math.abs(like.AccountID), Util.getShortName(like.m_FirstName, like.m_LastName),
                    Util.getBackgroundColor(like.AccountID), faceView.getLayoutParams().width, faceView);
        }
    }

    @Override
    public void onSingleClicked() {
        RoomActivity.goActivity(mActivity, like.ID);
    }

    /**
     * A null view is skipped; null or empty text hides the view with GONE and any other text makes
     * it VISIBLE again, so a recycled row does not keep an earlier room's hidden state.
     */
    protected static void show(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
