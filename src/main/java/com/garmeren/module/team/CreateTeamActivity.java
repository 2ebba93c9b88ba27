/*
 * Reads a trimmed team name, refuses an empty one with a toast, and hands it to CreateTeamTask.
 * The submit button is disabled while the request runs and is enabled again only if the task
 * reports failure, so one tap makes at most one pending request.
 */
package com.garmeren.module.team;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.model.Event;

/**
 * Asks for a team name and creates the team through CreateTeamTask, which posts CreateTeamEvent
 * so the drawer selects the new team; then closes.
 */
public class CreateTeamActivity extends DefaultActivity {
    private EditText titleEditBox;
    private View submitBtn;

    /**
     * Plain startActivity with no result expected: the new team reaches the rest of the app
     * through the task's bus post.
     */
    public static void createTeam(Activity activity) {
        activity.startActivity(new Intent(activity, CreateTeamActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_team);
        setActionBarTitle(getString(R.string.team_create_title));
        titleEditBox = (EditText) findViewById(R.id.team_title_edit);
        submitBtn = findViewById(R.id.team_submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = titleEditBox.getText().toString().trim();
                // Whitespace-only input trims to empty and is rejected here, before any request is
                // made.
                if (TextUtils.isEmpty(title)) {
                    Toast.makeText(CreateTeamActivity.this, R.string.team_enter_name, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Disabled before start() so that a second tap cannot send a second create request
                // while the first one is pending.
                submitBtn.setEnabled(false);
                new CreateTeamTask(CreateTeamActivity.this, title, new CreateTeamTask.CreateCallback() {
                    @Override
                    public void callback(Event team) {
                        // The task calls back on the UI thread, so the button and finish() are
                        // used from that thread.
                        if (team == null) {
                            // Failed (the task has shown why): the user may try again.
                            submitBtn.setEnabled(true);
                            return;
                        }
                        finish();
                    }
                }).start();
            }
        });
    }
}
