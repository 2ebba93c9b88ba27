/*
 * Shows an event's music chats in a list, plays the tapped entry's link through one MediaPlayer,
 * and posts new music chats from a title-and-link form. onCreateView wires the views and starts
 * loadMusic. That callback keeps only music chats and, on the UI thread, refills both musics and
 * the adapter so row positions match for the click handler. addMusic posts a chat and reloads on
 * success. play and stop share player and playingUrl, and play calls stop first, so at most one
 * player exists; onDestroyView releases it.
 */
package com.garmeren.android.fragments;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.CLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The music of an app-music event (StartUp 43; ContainerActivity type 16, the event's post
 * screen): its music chats (Type 43), played on a tap (a second tap stops), and a form that adds
 * one by title and link.
 */
public class AppMusicFragment extends Fragment {
    private static final String TAG = "AppMusicFragment";
    private Long eventId;
    private ArrayAdapter<String> adapter;
    /**
     * Holds the Chat behind each list row, so index i here is row i in the adapter; the click
     * handler depends on that. loadMusic's UI runnable rewrites both lists together.
     */
    private final List<Chat> musics = new ArrayList<>();
    private EditText titleEdit;
    private EditText linkEdit;
    private MediaPlayer player;
    /**
     * URL handed to the current player, or null when nothing plays; play compares against it so
     * that a second tap on the same row stops playback instead of restarting it.
     */
    private String playingUrl;

    /**
     * The event id travels in the arguments Bundle so it survives the fragment being recreated;
     * onCreateView reads it back.
     */
    public static AppMusicFragment newInstance(long eventId) {
        Bundle args = new Bundle();
        args.putLong("eventId", eventId);
        AppMusicFragment fragment = new AppMusicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_app_music, container, false);
        // getLong yields 0 when the key is absent, so a fragment not built through newInstance
        // loads and posts for event 0.
        eventId = getArguments().getLong("eventId");
        titleEdit = (EditText) rootView.findViewById(R.id.music_title_edit);
        linkEdit = (EditText) rootView.findViewById(R.id.music_link_edit);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) rootView.findViewById(R.id.music_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes musics directly, which works because the adapter is filled in
                // the same order from the same list.
                play(musics.get(position).FileUrl);
            }
        });
        rootView.findViewById(R.id.music_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addMusic();
            }
        });
        // The list starts empty and fills once the asynchronous command answers.
        loadMusic();
        return rootView;
    }

    private void loadMusic() {
        EventProxy.getInstance().command(eventId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                // Anything but ret 1 is dropped silently; a detached fragment is skipped because
                // getActivity() would be null for the runnable.
                if (ret != 1 || getActivity() == null) {
                    return;
                }
                // Filtering runs on the callback thread into a local list. Example: chats of types
                // music, other, music give two rows, 0 and 1.
                final List<Chat> found = new ArrayList<>();
                for (Chat chat : chats) {
                    if (chat.Type == Chat.TYPE_MUSIC) {
                        found.add(chat);
                    }
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing both before refilling keeps them the same length, so the reload
                        // after addMusic leaves no duplicate rows.
                        musics.clear();
                        musics.addAll(found);
                        adapter.clear();
                        for (Chat chat : found) {
                            adapter.add(chat.Title);
                        }
                    }
                });
            }
        });
    }

    private void addMusic() {
        String title = titleEdit.getText().toString().trim();
        String link = linkEdit.getText().toString().trim();
        // Both fields are required; whitespace-only input counts as empty because of the trim.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(link)) {
            Toast.makeText(getActivity(), R.string.ct_music_required, Toast.LENGTH_SHORT).show();
            return;
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("type", Chat.TYPE_MUSIC));
        params.add(new NameValue("title", title));
        params.add(new NameValue("fileurl", link));
        params.add(new NameValue("takentime", System.currentTimeMillis()));
        // The chat-id argument is null here, while BroadcastFinishFragment passes an existing
        // chat's id to change it.
        ChatProxy.getInstance().chatApi(eventId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                // The result is captured in a final so the UI runnable can read it after the
                // thread switch.
                final boolean success = ret == 1;
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), success ? R.string.ct_done : R.string.ct_failed, Toast.LENGTH_SHORT).show();
                        if (success) {
                            titleEdit.setText("");
                            linkEdit.setText("");
                            // Reloading instead of appending locally makes the list show the chats
                            // as stored.
                            loadMusic();
                        }
                    }
                });
            }
        });
    }

    private void play(String url) {
        // Computed before stop(), which clears playingUrl. Example: tap A plays A; tap A again
        // gives same = true, stop releases, and playback ends; tap B stops A and starts B.
        boolean same = url != null && url.equals(playingUrl);
        stop();
        if (same || TextUtils.isEmpty(url)) {
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            player.setDataSource(url);
        } catch (IOException e) {
            // stop() releases the half-built player, so player and playingUrl stay null after a
            // failure.
            CLog.e(TAG, "cannot play " + url + ": " + e.getMessage());
            stop();
            return;
        }
        // Set only after setDataSource succeeds, so playingUrl names a player that exists.
        playingUrl = url;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        // prepareAsync prepares off the UI thread, and playback begins only in onPrepared.
        player.prepareAsync();
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        playingUrl = null;
    }

    @Override
    public void onDestroyView() {
        // Releasing here ends playback when the view goes away.
        stop();
        super.onDestroyView();
    }
}
