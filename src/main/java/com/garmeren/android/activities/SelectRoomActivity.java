/*
 * Shows the host's rooms as a multi-choice list and returns the picked ones to the caller of
 * pickRoom through setResult. onCreate asks EventProxy for the rooms and, when the answer reports
 * success, refills the parallel lists rooms and titles on the UI thread. done maps the checked row
 * positions back to rooms, builds the three result arrays and finishes. With nothing picked it
 * only shows a toast and stays open.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.CLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks rooms and users from the host's rooms (command ":" on the chat event 1037556). The
 * result holds "ids" (the picked rooms), "userids" (the other member of each picked 1:1 room)
 * and "names" (the picked rooms' titles, which for a 1:1 room is the other member's name).
 */
public class SelectRoomActivity extends AppCompatActivity {
    private static final String TAG = "SelectRoomActivity";
    private static final long EVENT_CHAT = 1037556L;
    private final List<Like> rooms = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;

    public static void pickRoom(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SelectRoomActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_room);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        listView = (ListView) findViewById(R.id.select_room_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, titles);
        listView.setAdapter(adapter);
        findViewById(R.id.select_room_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        // The rooms are fetched again on each creation. On failure the error is only logged and
        // the list keeps what it had, which is empty on first load.
        EventProxy.getInstance().command(EVENT_CHAT, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    // The lists and the adapter are changed only on the UI thread, so the rows and
                    // the rooms they stand for stay in step while the list is drawn.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rooms.clear();
                            titles.clear();
                            for (Like like : likes) {
                                rooms.add(like);
                                titles.add(like.getTitle());
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    CLog.e(TAG, "rooms: " + error);
                }
            }
        });
    }

    private void done() {
        List<Like> picked = new ArrayList<>();
        // Positions index titles, which match rooms one to one, so checked.get(i) picks
        // rooms.get(i); a position never checked reads false.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < rooms.size(); i++) {
            if (checked.get(i)) {
                picked.add(rooms.get(i));
            }
        }
        if (picked.isEmpty()) {
            Toast.makeText(this, R.string.select_room_none, Toast.LENGTH_SHORT).show();
            return;
        }
        long[] ids = new long[picked.size()];
        String[] names = new String[picked.size()];
        List<Long> users = new ArrayList<>();
        for (int i = 0; i < picked.size(); i++) {
            Like room = picked.get(i);
            ids[i] = room.ID;
            names[i] = room.getTitle();
            // Only 1:1 rooms with a positive OriginalID add a user, so userids can be shorter than
            // ids and is not aligned with it. Picking a group room and a 1:1 room with OriginalID
            // 42 gives ids of length 2 and userids [42].
            if (room.Type == Like.TYPE_ONE_TO_ONE && room.OriginalID > 0) {
                users.add(room.OriginalID);
            }
        }
        // Copied into a long[] because an Intent extra takes a primitive array but not a
        // List<Long>.
        long[] userids = new long[users.size()];
        for (int i = 0; i < userids.length; i++) {
            userids[i] = users.get(i);
        }
        Intent result = new Intent();
        result.putExtra("ids", ids);
        result.putExtra("userids", userids);
        result.putExtra("names", names);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes with no result set, so the caller receives RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
