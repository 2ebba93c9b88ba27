package com.garmeren.android.view.timeline;

import android.view.View;

import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.utils.Util;

/**
 * App entry (chat Type 40, chat_apps_list): the app's icon, name and description. A tap opens the
 * app's page; an entry without a page opens like any chat.
 */
public class APPSHolder extends ChatNormalHolder {

    public APPSHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onSingleClicked() {
        if (Util.validateUrl(chat.PageUrl)) {
            BrowserActivity.goActivity(mActivity, chat.Title, chat.PageUrl);
        } else {
            forChat(chat);
        }
    }
}
