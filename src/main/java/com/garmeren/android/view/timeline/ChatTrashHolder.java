package com.garmeren.android.view.timeline;

import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;

/**
 * Row of the trash channel (99): a deleted chat's title and message with the time it was deleted.
 */
public class ChatTrashHolder extends ChatNormalHolder {

    public ChatTrashHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindData(Chat data) {
        super.bindData(data);
        if (chat.deleteTime > 0) {
            show(timeView, mActivity.getString(R.string.holders_deleted, DateUtil.formatTime(chat.deleteTime, "yyyy-MM-dd HH:mm")));
        }
    }
}
