package com.garmeren.module.market;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.model.Chat;
import com.garmeren.module.forum.ForumFormActivity;

/**
 * Posts a match (type 34: title and message) into a match channel, with the forum form; a
 * briefcase channel gets a child event instead.
 */
public class MatchFormActivity extends ForumFormActivity {

    public static void doMarchForm(Activity activity, Long eventId, String name, boolean briefcase) {
        Intent intent = new Intent(activity, MatchFormActivity.class);
        intent.putExtra("eventId", eventId.longValue());
        intent.putExtra("name", name);
        intent.putExtra("briefcase", briefcase);
        activity.startActivity(intent);
    }

    @Override
    protected int chatType() {
        return Chat.TYPE_MATCH;
    }
}
