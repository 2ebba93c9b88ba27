/*
 * Hosts a SectionFragment for one channel and, in select mode, returns the chosen entries.
 * onCreate reads the extras, registers on the EventBus and adds the fragment once.
 * SetCategoryEntriesEvent posts for this channel keep entries current, and done collects those
 * marked STATE_SPECIAL into a long array result.
 */
package com.garmeren.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.android.fragments.split.SetCategoryEntriesEvent;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * The entry list of one channel (extra "eventId") in a SectionFragment. With "forSelect" the
 * tiles toggle their selection instead of opening (BaseViewHolder.isSelectFunction), and "done"
 * hands back the selected entries' ids as "ids".
 */
public class ContentListActivity extends DefaultActivity {
    /**
     * Public, so other code can read whether this screen is in select mode.
     */
    public boolean forSelect;
    private long eventId;
    /**
     * The latest entry list posted for this channel; it is empty until the first event, so done
     * before loading returns no ids.
     */
    private List<Entry> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_list);
        eventId = getIntent().getLongExtra("eventId", 0);
        forSelect = getIntent().getBooleanExtra("forSelect", false);
        setActionBarTitle(getIntent().getStringExtra("title"));
        View doneBtn = findViewById(R.id.content_list_done);
        doneBtn.setVisibility(forSelect ? View.VISIBLE : View.GONE);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        // Registered before the fragment is added, so entry events it posts are not missed.
        EventBus.getBus().register(this);
        // Skipped on recreation, when the fragment manager restores the earlier fragment, so the
        // list is not added twice.
        if (savedInstanceState == null) {
            SectionFragment fragment = SectionFragment.getInstance(eventId, null);
            fragment.setShouldNotifyContentList(true);
            getSupportFragmentManager().beginTransaction().add(R.id.content_list_container, fragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    /** Called by SectionFragment, possibly off the UI thread, once the channel is loaded. */
    public void eventLoaded(final Event event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setActionBarTitle(event.DeviceName);
            }
        });
    }

    @Subscribe
    public void whenEntries(SetCategoryEntriesEvent ev) {
        // The null check comes first because comparing with the long eventId unboxes
        // relativeChannelId; events for other channels are ignored.
        if (ev.relativeChannelId != null && ev.relativeChannelId == eventId) {
            // The posted list replaces the old one, and selection states are read from it only
            // when done runs.
            entries = ev.datas;
        }
    }

    private void done() {
        List<Long> picked = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.state == Entry.STATE_SPECIAL) {
                picked.add(entry.getId());
            }
        }
        // Intent extras take a primitive long[], so the boxed ids are copied out; with nothing
        // picked the result is an empty array.
        long[] ids = new long[picked.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = picked.get(i);
        }
        setResult(RESULT_OK, new Intent().putExtra("ids", ids));
        finish();
    }
}
