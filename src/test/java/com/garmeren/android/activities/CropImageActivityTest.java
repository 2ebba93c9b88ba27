/*
 * Checks the profile-picture flow end to end. A 40 x 20 PNG is written as the picked photo and
 * handed to CropImageActivity as the picker's result. The test rotates it once to the right and
 * saves it. It then expects one ChangedHeadIconEvent, the removal of a face file it placed in the
 * cache's faces directory, and an uploaded head icon that is a 20 x 20 square with red above blue.
 * Native graphics mode is needed so that drawing, PNG encoding and decoding produce real pixels.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.utils.FaceLoader;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Setting the profile picture: the picked picture is rotated, cropped to the centred square and
 * uploaded as the account's head icon; the face caches are dropped and the change is announced.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest extends ScreenTest {
    /**
     * Counts ChangedHeadIconEvents while this test instance is registered on the bus, which is
     * only inside the test's try block.
     */
    private int changed;

    @Subscribe
    public void whenChanged(ChangedHeadIconEvent ev) {
        changed++;
    }

    /** 40 x 20: red on the left half, blue on the right. */
    private static File picture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(bitmap).drawRect(0, 0, 20, 20, red);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return file("pick-1.img", png.toByteArray());
    }

    @Test
    public void rotatedCropBecomesTheProfilePictureAndTheFaceCachesRefresh() throws Exception {
        // The file is named with the same id, 1001, that is given to cropImage, and is created
        // here so that its removal can be asserted afterwards.
        final File cachedFace = new File(new File(RuntimeEnvironment.getApplication().getCacheDir(),
                "faces"), "1001");
        cachedFace.getParentFile().mkdirs();
        assertTrue(cachedFace.createNewFile());
        EventBus.getBus().register(this);
        try {
            Activity host = host();
            CropImageActivity.cropImage(host, 1001L, null);
            final CropImageActivity crop = opened(host, CropImageActivity.class);
            // No URL: the photo picker opens at once.
            answer(crop, new Intent().putExtra("photos", new String[]{picture().getPath()}));
            final ImageView view = (ImageView) crop.findViewById(R.id.cropImageView);
            // The picked file loads asynchronously, so the test waits until the crop view has a
            // drawable before it rotates.
            waitFor(() -> view.getDrawable() != null);

            // A quarter turn to the right puts the red half on top.
            crop.findViewById(R.id.buttonRotateRight).performClick();
            crop.findViewById(R.id.buttonDone).performClick();
            waitFinished(crop);

            assertEquals(1, changed);
            assertFalse("the cached face is dropped", cachedFace.exists());
            byte[] uploaded = fetch(FaceLoader.getHeadIconUrl(1001L));
            Bitmap face = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
            // Worked example: the 40 x 20 picture turned a quarter becomes 20 x 40, and its
            // centred square is 20 x 20. The red left half is now on top, so (10, 2) falls in red
            // and (10, 17) in blue.
            assertEquals(20, face.getWidth());
            assertEquals(20, face.getHeight());
            assertEquals(Color.RED, face.getPixel(10, 2));
            assertEquals(Color.BLUE, face.getPixel(10, 17));
        } finally {
            EventBus.getBus().unregister(this);
        }
    }
}
