package com.garmeren.android.view.timeline;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

/**
 * Chat tile: author face and name, time, title, message, cover, viewer count, price and address,
 * each shown only when its view is in the layout. The chat tiles of the other layouts extend it.
 * A tap opens the chat (forChat), a double tap plays the whole list, the face opens the author.
 */
public class ChatNormalHolder extends BaseViewHolder<Chat> {
    protected Chat chat;
    protected ImageView faceView;
    protected ImageView coverView;
    protected TextView nameView;
    protected TextView timeView;
    protected TextView titleView;
    protected TextView descView;
    protected TextView countView;
    protected TextView priceView;
    protected TextView addressView;
    /**
     * The layout's own background, put back when the tile is no longer selected.
     */
    private Drawable normalBackground;
    /**
     * Cover height as a share of the tile width; 0 keeps the layout's height.
     */
    protected float coverRatio = 0;

    public ChatNormalHolder(View itemView) {
        super(itemView);
        normalBackground = itemView.getBackground();
        faceView = (ImageView) itemView.findViewById(R.id.face_view);
        coverView = (ImageView) itemView.findViewById(R.id.cover_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        descView = (TextView) itemView.findViewById(R.id.desc_view);
        countView = (TextView) itemView.findViewById(R.id.count_view);
        priceView = (TextView) itemView.findViewById(R.id.price_view);
        addressView = (TextView) itemView.findViewById(R.id.address_view);
        setOnMultiClick(itemView);
        if (faceView != null) {
            faceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityHelper.goProfile(v.getContext(), Math.abs(chat.AccountID));
                }
            });
        }
    }

    @Override
    public void setTileWidth(int width) {
        if (coverRatio > 0 && coverView != null && width > 0) {
            ViewGroup.LayoutParams lp = coverView.getLayoutParams();
            lp.height = (int) (width * coverRatio);
            coverView.setLayoutParams(lp);
        }
    }

    @Override
    public void bindData(Chat data) {
        chat = data;
        show(titleView, chat.Title);
        show(descView, chat.Message);
        show(nameView, chat.getAccountName());
        show(timeView, DateUtil.formatTime(chat.CreateTime, "yyyy-MM-dd HH:mm"));
        show(countView, chat.ViewerCount > 0 ? mActivity.getString(R.string.holders_viewers, chat.ViewerCount) : null);
        show(priceView, chat.CashPoints > 0 ? mActivity.getString(R.string.holders_price, chat.CashPoints) : null);
        show(addressView, chat.Address);
        if (faceView != null) {
            FaceLoader.load(mActivity, Math.abs(chat.AccountID), Util.getShortName(chat.m_FirstName, chat.m_LastName),
                    Util.getBackgroundColor(chat.AccountID), faceView.getLayoutParams().width, faceView);
        }
        loadCover(chat.FileUrl);
        switchSelectStyle();
    }

    @Override
    public void onSingleClicked() {
        if (isSelectFunction()) {
            chat.state = chat.state == Entry.STATE_SPECIAL ? Entry.STATE_NORMAL : Entry.STATE_SPECIAL;
            switchSelectStyle();
        } else {
            forChat(chat);
        }
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }

    @Override
    public void switchSelectStyle() {
        if (chat.state == Entry.STATE_SPECIAL) {
            itemView.setBackgroundColor(mActivity.getResources().getColor(R.color.holders_selected));
        } else {
            itemView.setBackground(normalBackground);
        }
    }

    protected void loadCover(String url) {
        if (coverView == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            coverView.setVisibility(View.GONE);
        } else {
            coverView.setVisibility(View.VISIBLE);
            Picasso.with(mActivity).load(TransferMgr.signUrl(url)).fit().centerCrop().into(coverView);
        }
    }

    /**
     * Sets the text and hides the view when there is none; a view the layout lacks is skipped.
     */
    protected static void show(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
