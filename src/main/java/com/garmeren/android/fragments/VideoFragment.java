/*
 * Plays one video from a URL held in the arguments. Playback starts as soon as the view is built,
 * with system media controls anchored to it. It pauses when the fragment pauses and stops when the
 * view is destroyed.
 */
package com.garmeren.android.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.garmeren.android.R;

/**
 * Plays the video at the URL given (mp4 or m3u8) with the system player controls
 * (ContainerActivity type 12, whose action bar is hidden).
 */
public class VideoFragment extends Fragment {
    private static final String TAG = "VideoFragment";
    private VideoView videoView;

    public static VideoFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        VideoFragment fragment = new VideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video, container, false);
        videoView = (VideoView) rootView.findViewById(R.id.video_view);
        MediaController controller = new MediaController(getActivity());
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // newInstance always sets the arguments. The URL string is parsed exactly as given.
        videoView.setVideoURI(Uri.parse(getArguments().getString("url")));
        videoView.start();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nothing restarts playback on resume; the controls are how the user continues.
        videoView.pause();
    }

    @Override
    public void onDestroyView() {
        // Stops and releases the player before the view hierarchy goes away.
        videoView.stopPlayback();
        super.onDestroyView();
    }
}
