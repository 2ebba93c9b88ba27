/*
 * Sends one create request for the title and turns the reply into a bus post and a callback. The
 * reply is handled inside runOnUiThread, so the post, the toast and CreateCallback all run on the
 * activity's UI thread. The bus post comes before the callback, so subscribers get the new team
 * before the caller is called back.
 */
package com.garmeren.module.team;

import android.app.Activity;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Creates a team event (StartUp 35) with the given title. On success CreateTeamEvent is posted,
 * so the drawer selects the new team, and the callback gets the team; on failure it gets null.
 */
public class CreateTeamTask {
    private static final String TAG = "CreateTeamTask";

    private final Activity mActivity;
    private final String mTitle;
    private final CreateCallback mCallback;

    public CreateTeamTask(Activity activity, String title, CreateCallback callback) {
        mActivity = activity;
        mTitle = title;
        mCallback = callback;
    }

    public void start() {
        String fields;
        try {
            // The title goes in the devicename field and is URL-encoded, so a name like "A&B" is
            // sent as A%26B and cannot split the form string.
            fields = "startup=" + Event.STARTUP_TEAM + "&devicename=" + URLEncoder.encode(mTitle, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
        EventProxy.getInstance().eventApi(fields, new EventCallback() {
            @Override
            public void callback(final Event team) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ret and error are members of the callback object; only ret 1 together
                        // with a non-null team counts as success.
                        if (ret == 1 && team != null) {
                            CreateTeamEvent ev = new CreateTeamEvent();
                            ev.team = team;
                            EventBus.getBus().post(ev);
                            mCallback.callback(team);
                        } else {
                            CLog.e(TAG, "create team failed: " + error);
                            Toast.makeText(mActivity, R.string.team_create_failed, Toast.LENGTH_SHORT).show();
                            mCallback.callback(null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Gets the team, or null on failure, on the UI thread.
     */
    public interface CreateCallback {
        void callback(Event team);
    }
}
