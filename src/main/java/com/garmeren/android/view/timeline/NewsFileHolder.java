package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;

/**
 * File chat (#file) row: the file's kind (its extension), name, sender and time. A tap opens the
 * document through forChat.
 */
public class NewsFileHolder extends ChatNormalHolder {
    private TextView typeView;

    public NewsFileHolder(View itemView) {
        super(itemView);
        typeView = (TextView) itemView.findViewById(R.id.state_view);
    }

    @Override
    public void bindData(Chat data) {
        super.bindData(data);
        String url = chat.PageUrl;
        String type = null;
        if (!TextUtils.isEmpty(url) && url.lastIndexOf('.') > url.lastIndexOf('/')) {
            type = url.substring(url.lastIndexOf('.') + 1).toUpperCase();
        }
        show(typeView, type);
    }
}
