package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.R;
import com.garmeren.android.fragments.GramPostFragment;

/**
 * Posts a story to an event: take or pick a photo or video, edit it, then save, post or send it.
 * The steps run in GramPostFragment (camera, edit and send pages).
 */
public class StoryActivity extends DefaultActivity {
    private static final int FROM_MAP = 0;

    public static void go(Activity activity, Long eventId) {
        Intent intent = new Intent(activity, StoryActivity.class);
        intent.putExtra("eventId", eventId.longValue());
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story);
        setActionBarTitle(getString(R.string.story_title));
        if (savedInstanceState == null) {
            long eventId = getIntent().getLongExtra("eventId", 0);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.story_container, GramPostFragment.newInstance(eventId, FROM_MAP, 0))
                    .commit();
        }
    }
}
