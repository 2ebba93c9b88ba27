package com.garmeren.module.job;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.module.forum.ForumFormActivity;

import java.util.List;

/**
 * Posts a job (type 28: title, description and an optional link to apply) into a job channel,
 * with the forum form; a briefcase channel gets a child event instead.
 */
public class JobFormActivity extends ForumFormActivity {

    public static void doJobPostForm(Activity activity, Long eventId, String name, boolean briefcase) {
        Intent intent = new Intent(activity, JobFormActivity.class);
        intent.putExtra("eventId", eventId.longValue());
        intent.putExtra("name", name);
        intent.putExtra("briefcase", briefcase);
        activity.startActivity(intent);
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_job_form;
    }

    @Override
    protected int chatType() {
        return Chat.TYPE_JOB;
    }

    @Override
    protected boolean addFields(List<NameValue> params) {
        addLink(params, R.id.job_web_edit);
        return true;
    }
}
