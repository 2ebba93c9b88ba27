/*
 * Lists the device's music tracks from the media store and hands the tapped one back to the
 * hosting activity as its result. onCreateView sets up an empty list and a tap handler. It then
 * loads the tracks at once if storage read permission is held; otherwise it asks for permission,
 * and onRequestPermissionsResult loads them once it is granted. loadAudio fills two parallel lists
 * in the same order: the adapter gets titles and paths gets file locations, so one row position
 * indexes both.
 */
package com.garmeren.android.view.audio.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garmeren.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a piece of music from the device (ContainerActivity type 15): the audio files the media
 * store knows; a tap returns RESULT_OK with its "path" and "title".
 */
public class AudioChooseFragment extends Fragment {
    private static final String TAG = "AudioChooseFragment";
    private ArrayAdapter<String> adapter;
    /**
     * File location for each adapter row at the same index; only loadAudio writes it, in the same
     * loop as the adapter, so the two always have equal length.
     */
    private final List<String> paths = new ArrayList<>();

    public static AudioChooseFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString("title", title);
        AudioChooseFragment fragment = new AudioChooseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_audio_choose, container, false);
        // The title argument is optional; without it the activity keeps its own title.
        if (getArguments().getString("title") != null) {
            getActivity().setTitle(getArguments().getString("title"));
        }
        // Starts empty because the rows may only arrive later, after the permission prompt is
        // answered.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) rootView.findViewById(R.id.audio_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The position is valid for both lists because loadAudio added a title and a path
                // for every cursor row.
                data.putExtra("path", paths.get(position));
                data.putExtra("title", adapter.getItem(position));
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        });
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadAudio();
        } else {
            // The answer comes back in onRequestPermissionsResult, which does not check request
            // code 1.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array means the request was interrupted; then, as on denial, nothing
        // loads and the list stays empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadAudio();
        }
    }

    private void loadAudio() {
        // The projection order fixes the column indexes read below: 0 is the title, 1 the file
        // path; only rows flagged as music are returned, sorted by title.
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        if (cursor == null) {
            return;
        }
        // Clearing both lists before refilling keeps a repeated load from appending duplicates and
        // keeps the indexes aligned.
        adapter.clear();
        paths.clear();
        while (cursor.moveToNext()) {
            adapter.add(cursor.getString(0));
            paths.add(cursor.getString(1));
        }
        cursor.close();
    }
}
