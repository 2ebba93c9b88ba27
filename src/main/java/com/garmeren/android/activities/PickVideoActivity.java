package com.garmeren.android.activities;

import android.app.Activity;

/**
 * Lets the user pick a video with the system picker and hands back its local copy as the String[]
 * extra "videos": request 10, or 26 for a content post.
 */
public class PickVideoActivity extends PickPhotoActivity {

    public static void pickVideo(Activity activity) {
        pick(activity, PickVideoActivity.class, 1, 10);
    }

    public static void pickVideoForContent(Activity activity) {
        pick(activity, PickVideoActivity.class, 1, 26);
    }

    @Override
    protected String mimeType() {
        return "video/*";
    }

    @Override
    protected String resultKey() {
        return "videos";
    }

    @Override
    protected String folder() {
        return "video";
    }

    @Override
    protected String extension() {
        return ".mp4";
    }
}
