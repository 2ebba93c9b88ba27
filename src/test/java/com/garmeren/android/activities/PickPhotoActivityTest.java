/*
 * Checks that the photo and video pickers copy the item returned by the system picker into a local
 * file and hand that file's path back to their caller. Each test starts the picker through its
 * static entry point on a plain host activity and checks the request code. pick() then builds the
 * picker from that intent, registers the chosen content URI's bytes with the shadow content
 * resolver and delivers an ACTION_GET_CONTENT result. The returned path's suffix and contents are
 * compared with what was registered.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickPhotoActivityTest {

    @Test
    public void picksAPhotoAndHandsBackItsLocalCopy() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // As CropImageActivity asks for one photo: request 2.
        PickPhotoActivity.pickPhoto(host, 1);
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(2, asked.requestCode);

        String[] paths = pick(asked.intent, PickPhotoActivity.class, "content://media/external/images/media/7",
                "photo bytes", "photos");
        assertEquals(1, paths.length);
        // The copy's suffix follows the picker: .img for photos here, .mp4 for videos below. Its
        // bytes must equal the registered content exactly.
        assertTrue(paths[0].endsWith(".img"));
        assertEquals("photo bytes", new String(Files.readAllBytes(new File(paths[0]).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void picksAVideoForContentAndHandsBackItsLocalCopy() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // As ActivityHelper.goPost does for a broadcast event with action "4": request 26.
        PickVideoActivity.pickVideoForContent(host);
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(26, asked.requestCode);

        String[] paths = pick(asked.intent, PickVideoActivity.class, "content://media/external/video/media/9",
                "video bytes", "videos");
        assertEquals(1, paths.length);
        assertTrue(paths[0].endsWith(".mp4"));
        assertEquals("video bytes", new String(Files.readAllBytes(new File(paths[0]).toPath()), StandardCharsets.UTF_8));
    }

    /** Runs the picker, answers its system picker with one item, returns the handed-back paths. */
    private static String[] pick(Intent start, Class<? extends PickPhotoActivity> type, String item, String content,
                                 String key) throws Exception {
        // Built from the host's start intent, so the picker sees the same extras its caller sent.
        // setup() runs it through create, start and resume, and by then it must already have
        // launched the system picker.
        PickPhotoActivity picker = Robolectric.buildActivity(type, start).setup().get();
        ShadowActivity shadow = shadowOf(picker);
        ShadowActivity.IntentForResult system = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, system.intent.getAction());

        Uri uri = Uri.parse(item);
        // The bytes are registered before the result is delivered, so the stream exists whenever
        // the picker opens the URI.
        shadowOf(picker.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        shadow.receiveResult(system.intent, Activity.RESULT_OK, new Intent().setData(uri));

        // Polls up to 200 times, 25 ms apart (about 5 s), idling the main looper on each pass so
        // work the picker posted can run. If it never finishes, the assertions below fail.
        for (int i = 0; i < 200 && !picker.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The paths come back under the key the caller names, "photos" or "videos".
        return shadow.getResultIntent().getStringArrayExtra(key);
    }
}
