/*
 * Lists the story channel as row 0, followed by the rooms returned by command ":" on event
 * 1037556, in a multiple-choice list. On Done, a checked row 0 becomes an Event carrying the
 * configured profileStoryId, and each checked later row adds its Like to friends. With nothing
 * checked a toast asks for a target; otherwise the fragment pops itself and posts a
 * StorySendChooseEvent.
 */
package com.garmeren.android.fragments.story;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.story.StorySendChooseEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;

import java.util.ArrayList;
import java.util.List;

/**
 * Third story step: chooses where the story goes, the host's story channel and friends' rooms
 * (command ":" on 1037556), and hands the choice on as a StorySendChooseEvent.
 */
public class StorySendFragment extends Fragment {
    private static final long EVENT_CHAT = 1037556L;
    /** Row 0 is the story channel; the rooms follow. */
    private final List<Like> rooms = new ArrayList<>();
    /**
     * Adapter rows: titles[0] is the story-channel label and titles[i + 1] belongs to rooms[i];
     * both lists must grow together for send's index mapping to hold.
     */
    private final List<String> titles = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_story_send, container, false);
        listView = (ListView) view.findViewById(R.id.story_send_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        titles.add(getString(R.string.story_my_story));
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, titles);
        listView.setAdapter(adapter);
        view.findViewById(R.id.story_send_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        // Rooms arrive asynchronously, so until the reply only the story row is shown; ret and
        // likes come from the callback.
        EventProxy.getInstance().command(EVENT_CHAT, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                // A null activity means the fragment is no longer attached, and the reply is
                // dropped; otherwise both lists and the adapter are changed together on the UI
                // thread.
                if (ret == 1 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (Like like : likes) {
                                rooms.add(like);
                                titles.add(like.getTitle());
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        return view;
    }

    private void send() {
        StorySendChooseEvent ev = new StorySendChooseEvent();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // Keys are adapter positions, and position 0 is the story channel.
        if (checked.get(0)) {
            ev.storyEvent = new Event();
            ev.storyEvent.ID = AppConfiguration.get().profileStoryId;
        }
        for (int i = 0; i < rooms.size(); i++) {
            // Shifted by one because row 0 is the story channel; e.g. checked row 2 selects
            // rooms[1].
            if (checked.get(i + 1)) {
                ev.friends.add(rooms.get(i));
            }
        }
        if (ev.storyEvent == null && ev.friends.isEmpty()) {
            Toast.makeText(getActivity(), R.string.story_choose_target, Toast.LENGTH_SHORT).show();
            return;
        }
        // Removes this fragment and returns to the StoryEditFragment beneath it, then posts the
        // choice.
        getFragmentManager().popBackStack();
        EventBus.getBus().post(ev);
    }
}
