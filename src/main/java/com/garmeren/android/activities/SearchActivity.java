/*
 * Lets the user narrow a list of entries handed over by another screen and open one of them.
 * search and speech both go through go, which copies the entries into a static list before
 * starting the activity, so go must run before onCreate picks that list up. Each edit of the query
 * box reruns filter, which rebuilds the parallel lists found and lines and refreshes the adapter.
 * A tap then indexes found by the row position. In speech mode a recognizer is started once, and
 * its first result is written into the query box, which filters through the same watcher.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Searches the entries a channel has loaded: their title, content and author name are matched
 * against the typed (or spoken) words. A tap opens the entry.
 */
public class SearchActivity extends DefaultActivity {
    private static final int REQUEST_SPEECH = 1;
    /** The caller's entries; entries cannot travel in an Intent. */
    private static List<Entry> sEntries = new ArrayList<>();
    private List<Entry> entries;
    private Long eventId;
    /**
     * found and lines keep the same length and order: lines.get(i) is the row text of
     * found.get(i), which the click listener relies on when it reads found by position.
     */
    private final List<Entry> found = new ArrayList<>();
    private final List<String> lines = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private EditText queryEdit;

    public static void search(Activity activity, String title, String hint, Long eventId, List<Entry> entries) {
        go(activity, title, hint, eventId, entries, false);
    }

    public static void speech(Activity activity, String title, String hint, Long eventId, List<Entry> entries) {
        go(activity, title, hint, eventId, entries, true);
    }

    private static void go(Activity activity, String title, String hint, Long eventId, List<Entry> entries, boolean speech) {
        // A copy, so later changes to the caller's list do not alter this search; it replaces the
        // list of any earlier search.
        sEntries = new ArrayList<>(entries);
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("eventId", eventId);
        intent.putExtra("speech", speech);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        entries = sEntries;
        // Read as a serializable because go stores a Long object, so a null eventId comes back as
        // null rather than a default number; open falls back to it.
        eventId = (Long) getIntent().getSerializableExtra("eventId");
        setActionBarTitle(getIntent().getStringExtra("title"));
        queryEdit = (EditText) findViewById(R.id.search_query);
        if (!TextUtils.isEmpty(getIntent().getStringExtra("hint"))) {
            queryEdit.setHint(getIntent().getStringExtra("hint"));
        }
        ListView listView = (ListView) findViewById(R.id.search_result_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(found.get(position));
            }
        });
        queryEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        // An empty query splits into the single word "", which every text contains, so the list
        // starts with all entries.
        filter("");
        // Only on first creation, so a re-created activity does not start the recognizer again.
        if (savedInstanceState == null && getIntent().getBooleanExtra("speech", false)) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            try {
                startActivityForResult(intent, REQUEST_SPEECH);
            } catch (android.content.ActivityNotFoundException e) {
                // No recognizer on the device: typing still works.
            }
        }
    }

    /** Every word of the query must occur in the entry's title, content or author name. */
    private void filter(String query) {
        // The query is trimmed before the split so leading spaces give no empty first word: " Red
        // car " becomes ["red", "car"]. The query and the entry text are lowercased with the same
        // locale, so case does not matter.
        String[] words = query.toLowerCase(Locale.getDefault()).trim().split("\\s+");
        found.clear();
        lines.clear();
        for (Entry entry : entries) {
            String text = (entry.getTitle() + " " + entry.getContent() + " " + entry.getAccountName())
                    .toLowerCase(Locale.getDefault());
            boolean all = true;
            for (String word : words) {
                if (!text.contains(word)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                found.add(entry);
                // A row shows the title, or the content when the title is empty.
                lines.add(TextUtils.isEmpty(entry.getTitle()) ? String.valueOf(entry.getContent()) : entry.getTitle());
            }
        }
        // Needed because the adapter is not told of the clear and add calls made directly on
        // lines.
        adapter.notifyDataSetChanged();
    }

    private void open(Entry entry) {
        // The cases are tried in this order: Event, Chat and Like first, then a positive following
        // id, and only otherwise the eventId the screen was started with.
        if (entry instanceof Event) {
            ActivityHelper.goEvent(this, (Event) entry);
        } else if (entry instanceof Chat) {
            ActivityHelper.goItem(this, null, (Chat) entry);
        } else if (entry instanceof Like) {
            RoomActivity.goActivity(this, entry.getId());
        } else if (entry.getFollowingId() != null && entry.getFollowingId() > 0) {
            EventTimelineActivity.goActivity(this, entry.getFollowingId());
        } else {
            EventTimelineActivity.goActivity(this, eventId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The intent is checked too, because a cancelled or failed recognizer may return no data.
        if (requestCode == REQUEST_SPEECH && resultCode == RESULT_OK && intent != null) {
            ArrayList<String> results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && !results.isEmpty()) {
                // Only the first result is used; setText fires the TextWatcher, so the list is
                // filtered at once.
                queryEdit.setText(results.get(0));
            }
        }
    }
}
