/*
 * Shows the file at path as a preview (a frame grab for an .mp4, the image itself otherwise) and,
 * on save or post, copies it into the app's picture or video directory and posts a
 * StoryEditResultEvent with the caption, both switches and the copied paths. A StoryProgressEvent
 * always goes out first. The send button instead opens StorySendFragment on top of this one; the
 * buttons here only pass actions 0 and 1 to generateResultFile.
 */
package com.garmeren.android.fragments.story;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.story.StoryEditResultEvent;
import com.garmeren.android.events.story.StoryProgressEvent;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.MediaUtil;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Second story step: shows the photo or video frame, takes a caption and the location and private
 * switches, and hands the result files on as a StoryEditResultEvent: save (0), post to the channel
 * (1) or send to the targets chosen in StorySendFragment (2).
 */
public class StoryEditFragment extends Fragment {
    private String path;
    private EditText textEdit;
    private CheckBox locationCheck;
    private CheckBox privateCheck;

    public static StoryEditFragment newInstance(String path) {
        StoryEditFragment fragment = new StoryEditFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The type is decided only by the case-sensitive ".mp4" suffix; any other path, including
     * another video format, is handled as a photo.
     */
    private boolean isVideo() {
        return path.endsWith(".mp4");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_story_edit, container, false);
        path = getArguments().getString("path");
        ImageView preview = (ImageView) view.findViewById(R.id.story_edit_preview);
        if (isVideo()) {
            preview.setImageBitmap(MediaUtil.getVideoFrameImage(path));
        } else {
            // Picasso loads off the UI thread and scales the image to fit inside the preview's
            // bounds.
            Picasso.with(getActivity()).load(new File(path)).fit().centerInside().into(preview);
        }
        textEdit = (EditText) view.findViewById(R.id.story_edit_text);
        locationCheck = (CheckBox) view.findViewById(R.id.story_edit_location);
        privateCheck = (CheckBox) view.findViewById(R.id.story_edit_private);
        view.findViewById(R.id.story_edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateResultFile(0);
            }
        });
        view.findViewById(R.id.story_edit_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateResultFile(1);
            }
        });
        view.findViewById(R.id.story_edit_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add rather than replace keeps this fragment, with its caption and switches,
                // alive underneath; the back-stack entry lets Back or StorySendFragment's
                // popBackStack return here.
                getFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, new StorySendFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });
        return view;
    }

    /**
     * Copies the edited file for the action: a photo as the image, a video as the video with its
     * first frame as the image (cover).
     */
    public void generateResultFile(int action) {
        // Posted before the copies so listeners can show a busy state; when called from the
        // buttons, the copies below run on the UI thread.
        EventBus.getBus().post(new StoryProgressEvent());
        StoryEditResultEvent ev = new StoryEditResultEvent();
        ev.action = action;
        ev.text = textEdit.getText().toString().trim();
        ev.withLocation = locationCheck.isChecked();
        ev.isPrivate = privateCheck.isChecked();
        File dir = FileUtil.getDirectory("picture");
        // One timestamp for every name, so a video and its cover share the same "story-<millis>"
        // stem.
        long now = System.currentTimeMillis();
        if (isVideo()) {
            File video = new File(FileUtil.getDirectory("video"), "story-" + now + ".mp4");
            // If a copy fails, the matching path is not set, yet the event is still posted, so
            // receivers must handle a missing videoPath or imagePath.
            if (FileUtil.copy(new File(path), video)) {
                ev.videoPath = video.getAbsolutePath();
            }
            File cover = new File(dir, "story-" + now + ".img");
            // The cover is a new frame grab from the source video, saved as its own file.
            if (FileUtil.saveBitmap(MediaUtil.getVideoFrameImage(path), cover)) {
                ev.imagePath = cover.getAbsolutePath();
            }
        } else {
            File image = new File(dir, "story-" + now + ".img");
            if (FileUtil.copy(new File(path), image)) {
                ev.imagePath = image.getAbsolutePath();
            }
        }
        EventBus.getBus().post(ev);
    }
}
