/*
 * Exercises the story camera and edit fragments inside a bare FragmentActivity, observing them
 * only through the events they post on the app's EventBus. A Recorder registered before each test
 * keeps the latest camera and edit event. The test feeds a picked-photo result into the camera
 * fragment, then builds the edit fragment from the recorded path and checks the posted result, so
 * the camera step must succeed before the edit step can run.
 */
package com.garmeren.android.fragments.story;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.events.story.StoryCameraResultEvent;
import com.garmeren.android.events.story.StoryEditResultEvent;
import com.garmeren.android.utils.FileUtil;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoryFragmentsTest {

    /**
     * Otto subscriber whose fields hold the latest event of each type, or null until one is
     * posted.
     */
    public static class Recorder {
        public StoryCameraResultEvent camera;
        public StoryEditResultEvent edit;

        @Subscribe
        public void whenCamera(StoryCameraResultEvent ev) {
            camera = ev;
        }

        @Subscribe
        public void whenEdit(StoryEditResultEvent ev) {
            edit = ev;
        }
    }

    /**
     * JUnit makes a new test instance for each test, so each test gets its own Recorder,
     * registered and unregistered around it.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void register() {
        EventBus.getBus().register(recorder);
    }

    @After
    public void unregister() {
        // Unregistering keeps events posted by later tests from landing in this recorder.
        EventBus.getBus().unregister(recorder);
    }

    @Test
    public void pickedPhotoIsEditedIntoAPostResult() throws Exception {
        // The steps as GramPostFragment chains them inside its fragment_container.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The layout supplies fragment_container, which both fragment transactions below need.
        host.setContentView(R.layout.fragment_gram_post);
        host.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, StoryCameraFragment.newInstance(3001L, 0, 0)).commitNow();

        host.findViewById(R.id.story_camera_photo).performClick();
        // The shadow records the request, so receiveResult below can route the reply back to the
        // fragment that asked.
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PickPhotoActivity.class.getName(), asked.intent.getComponent().getClassName());
        File photo = new File(FileUtil.getDirectory("picture"), "pick-test.img");
        // The file has to exist with known content, because the last assertion compares the edited
        // image's bytes with it.
        Files.write(photo.toPath(), "picture".getBytes(StandardCharsets.UTF_8));
        // The reply carries the chosen paths as a String array under "photos"; the camera event is
        // checked right after, so the fragment posts it while this result is delivered.
        shadowOf(host).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("photos", new String[]{photo.getAbsolutePath()}));
        assertNotNull(recorder.camera);
        assertEquals(photo.getAbsolutePath(), recorder.camera.path);

        StoryEditFragment edit = StoryEditFragment.newInstance(recorder.camera.path);
        // The edit fragment is added to the same container, on top of the camera fragment, and
        // starts from the path the camera event reported.
        host.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, edit).commitNow();
        ((EditText) host.findViewById(R.id.story_edit_text)).setText("At the lake");
        // Only the private toggle is clicked; withLocation is asserted true without any click in
        // this test.
        host.findViewById(R.id.story_edit_private).performClick();
        host.findViewById(R.id.story_edit_post).performClick();

        StoryEditResultEvent result = recorder.edit;
        assertNotNull(result);
        assertEquals(1, result.action);
        assertEquals("At the lake", result.text);
        assertEquals(true, result.withLocation);
        assertEquals(true, result.isPrivate);
        assertNull(result.videoPath);
        // The result points at a different file with the same bytes, so the edit step writes its
        // own copy of the picked image.
        assertNotEquals(photo.getAbsolutePath(), result.imagePath);
        assertEquals("picture", new String(Files.readAllBytes(new File(result.imagePath).toPath()), StandardCharsets.UTF_8));
    }
}
