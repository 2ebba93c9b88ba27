/*
 * Opens the system content picker for mimeType, copies each chosen item into a local folder on a
 * background thread, and returns the copies' absolute paths as an array under resultKey. The
 * protected hooks (mimeType, resultKey, folder and extension) let a subclass reuse the same flow
 * for other media. pick takes the picker class and is package-visible, so such a subclass can be
 * launched the same way with its own request code.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick up to "max" photos with the system picker and hands back their local copies
 * as the String[] extra "photos": request 2, or 25 for a broadcast post.
 */
public class PickPhotoActivity extends Activity {
    private static final String TAG = "PickPhotoActivity";
    /**
     * This request code is used only between this activity and the system picker. The caller's 2
     * or 25 belongs to the caller's own startActivityForResult.
     */
    private static final int REQUEST_SYSTEM_PICKER = 1;
    private int max;

    public static void pickPhoto(Activity activity, int maxCount) {
        pick(activity, PickPhotoActivity.class, maxCount, 2);
    }

    public static void pickPhotoForBroadcast(Activity activity, int maxCount) {
        pick(activity, PickPhotoActivity.class, maxCount, 25);
    }

    /**
     * The caller receives the paths in its onActivityResult under requestCode. Its own activity
     * result handling must therefore recognise that code.
     */
    static void pick(Activity activity, Class<?> picker, int maxCount, int requestCode) {
        Intent intent = new Intent(activity, picker);
        intent.putExtra("max", maxCount);
        activity.startActivityForResult(intent, requestCode);
    }

    protected String mimeType() {
        return "image/*";
    }

    protected String resultKey() {
        return "photos";
    }

    protected String folder() {
        return "picture";
    }

    /** The forms tell photos from videos by ".img" and ".mp4" in the path. */
    protected String extension() {
        return ".img";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a "max" extra only one item is allowed. Multiple selection is offered to the
        // picker only when max is above 1.
        max = getIntent().getIntExtra("max", 1);
        // The picker is launched only on the first create. After a recreation its result is still
        // delivered to onActivityResult, so launching it again would open a second picker.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(mimeType());
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, max > 1);
            startActivityForResult(intent, REQUEST_SYSTEM_PICKER);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SYSTEM_PICKER) {
            return;
        }
        // If the pick is cancelled or no data comes back, the result is RESULT_CANCELED with no
        // extra, so the caller gets no paths array.
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        final List<Uri> uris = new ArrayList<>();
        // A multiple selection arrives as ClipData and is capped at max; for example, max 3 with 5
        // items chosen keeps the first 3. A single pick arrives through getData instead.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount() && uris.size() < max; i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Copying may take a while for large files, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> paths = new ArrayList<>();
                for (int i = 0; i < uris.size(); i++) {
                    // The index goes into the file name, so copies made in the same millisecond
                    // still get distinct names.
                    String path = copy(uris.get(i), i);
                    // Failed copies are skipped, so the array can be shorter than the selection,
                    // or even empty, while the result is still RESULT_OK.
                    if (path != null) {
                        paths.add(path);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent result = new Intent();
                        result.putExtra(resultKey(), paths.toArray(new String[paths.size()]));
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
            }
        }).start();
    }

    /** Copies the picked content into the app's folder; returns the copy's path, or null. */
    private String copy(Uri uri, int index) {
        // The copy is named "pick-<time ms>-<index>" plus extension(); for example, the first of
        // two photos becomes "pick-<time>-0.img" in the picture folder.
        File file = new File(FileUtil.getDirectory(folder()), "pick-" + System.currentTimeMillis() + "-" + index + extension());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // The loop copies in 8 KB chunks until read reports the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            CLog.e(TAG, "copy of " + uri + " failed: " + e.getMessage());
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
