/*
 * The search button sends a name-prefix query for Type-2 events through EventProxy, and the reply
 * refills two parallel lists on the UI thread: profiles, and the labels shown by the ArrayAdapter.
 * A tap returns the profile at that position as one-element arrays and finishes. Each search
 * replaces the previous results, and a failed or empty search leaves the list empty and shows a
 * toast.
 */
package com.garmeren.module.team;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds user profiles (Type-2 events) whose name starts with the typed text and returns the one
 * tapped: RESULT_OK with "profileIds", "accountIds" (long[]) and "accountNames" (String[]).
 */
public class SelectProfileActivity extends DefaultActivity {
    private EditText searchEditBox;
    private ArrayAdapter<String> adapter;
    /**
     * profiles and names stay index-aligned: row n of the list view is names n and profiles n, and
     * onItemClick relies on this.
     */
    private final List<Event> profiles = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    /**
     * Started for a result, so the caller reads the extras in onActivityResult under requestCode.
     */
    public static void search(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SelectProfileActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_profile);
        setActionBarTitle(getString(R.string.select_profile_title));
        searchEditBox = (EditText) findViewById(R.id.select_profile_search_edit);
        ListView listView = (ListView) findViewById(R.id.select_profile_list);
        // The adapter shows names directly, so the list updates by changing names and then calling
        // notifyDataSetChanged.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Event profile = profiles.get(position);
                Intent data = new Intent();
                // Each extra is an array of length one holding the tapped profile's value; the
                // name passed back is the label shown in that row.
                data.putExtra("profileIds", new long[]{profile.ID});
                data.putExtra("accountIds", new long[]{profile.AccountID});
                data.putExtra("accountNames", new String[]{names.get(position)});
                setResult(RESULT_OK, data);
                finish();
            }
        });
        findViewById(R.id.select_profile_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(searchEditBox.getText().toString().trim());
            }
        });
    }

    /**
     * A name prefix as a range on DeviceName; for example "ann" gives
     * DeviceName>=ann AND DeviceName<=ann~.
     */
    private void search(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            Toast.makeText(this, R.string.select_profile_enter_name, Toast.LENGTH_SHORT).show();
            return;
        }
        // ~ sorts after ASCII letters and digits, so the upper bound sits above the keyword
        // followed by such characters.
        String cmd = ":@@event://0?q=Type=2 AND DeviceName>=" + keyword + " AND DeviceName<=" + keyword + "~";
        EventProxy.getInstance().command(Event.EVENT_CHANNEL, cmd, null, null, new CommandCallback() {
            @Override
            public void callback() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared and refilled in the same UI-thread runnable, so the adapter
                        // never sees the lists half-changed; a failed reply leaves them empty.
                        profiles.clear();
                        names.clear();
                        if (ret == 1) {
                            for (Event e : events) {
                                profiles.add(e);
                                // Rows are labelled with DeviceName, or with the account name when
                                // DeviceName is empty.
                                names.add(TextUtils.isEmpty(e.DeviceName) ? e.getAccountName() : e.DeviceName);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // An empty list after the search, whether from no match or from a failed
                        // reply, gets this toast.
                        if (profiles.isEmpty()) {
                            Toast.makeText(SelectProfileActivity.this, R.string.select_profile_none, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
