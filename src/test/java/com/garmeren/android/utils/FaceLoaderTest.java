/*
 * Checks that FaceLoader yields a SIZE-square face bitmap: the stored head icon once one has been
 * uploaded for the account, and otherwise a drawn letter face on the account's background colour.
 * setUp loads the bundled config into TransferConfig and starts a stub BackendServer on the port
 * named in that config's apiDomain, so uploads and face fetches go to it; tearDown stops it. The
 * test uploads first and then loads. It waits for each asynchronous step by polling an
 * AtomicReference while idling the main looper.
 */
package com.garmeren.android.utils;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceLoaderTest {
    /**
     * Edge length in pixels of every requested face; the width and height assertions compare
     * against it.
     */
    private static final int SIZE = 64;
    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String config = readAsset("garmeren.json");
        TransferConfig.get().parseInitData(config);
        String apiDomain = new org.json.JSONObject(config).getString("apiDomain");
        server = BackendServer.start(Integer.parseInt(apiDomain.substring(apiDomain.lastIndexOf(':') + 1)));
    }

    @After
    public void tearDown() {
        // server stays null if setUp threw before start, and the guard keeps a
        // NullPointerException from hiding that first failure.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void headIconWhenStoredElseLetterFace() throws Exception {
        // Ann (1001) sets a red head icon the way CropImageActivity does; Ben (1002) has none.
        Bitmap red = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The 120x90 source differs from SIZE in both dimensions, so the later 64x64 checks show
        // the icon is scaled to the requested size.
        File png = new File(app.getCacheDir(), "cropped.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final AtomicReference<String> uploaded = new AtomicReference<>();
        new TransferMgr(app, TransferConfig.get().profileDomain).upload("profile/1001", png.getAbsolutePath(),
                new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String localPath, String key) {
                        uploaded.set(key);
                    }

                    @Override
                    public void onFailure(Long id) {
                        // Storing "failed" instead of leaving null ends await at once, and the
                        // assertEquals on the key then reports the failed upload.
                        uploaded.set("failed");
                    }
                });
        await(uploaded);
        assertEquals("profile/1001", uploaded.get());
        // Both removals for 1001 run after the upload and before loadFace, so the load that
        // follows starts after them.
        FaceLoader.removeFace(1001L);
        FaceLoader.removeFaceCache(app, 1001L);

        Bitmap ann = loadFace(1001L, "AL");
        assertEquals(SIZE, ann.getWidth());
        assertEquals(SIZE, ann.getHeight());
        // The centre pixel, (32, 32), must be pure red, which shows the uploaded icon was used
        // rather than a letter face.
        assertEquals(Color.RED, ann.getPixel(SIZE / 2, SIZE / 2));

        Bitmap ben = loadFace(1002L, "BK");
        assertEquals(SIZE, ben.getWidth());
        // Ben has no stored icon, so the near-corner pixel (1, 1) must carry the same background
        // colour that loadFace passed in.
        assertEquals(Util.getBackgroundColor(1002L), ben.getPixel(1, 1));
        assertTrue("the letter is drawn", hasPixel(ben, Color.WHITE));
    }

    /**
     * Requests one face drawn on the account's own background colour and waits up to ten seconds
     * for handleBitmap; on a timeout the reference stays null and assertNotNull fails.
     */
    private Bitmap loadFace(Long acct, String shortName) throws InterruptedException {
        final AtomicReference<Bitmap> face = new AtomicReference<>();
        FaceLoader.load(app, acct, shortName, Util.getBackgroundColor(acct), SIZE, new FaceLoader.FaceHandler() {
            @Override
            public void handleBitmap(Bitmap bitmap) {
                face.set(bitmap);
            }
        });
        await(face);
        assertNotNull(face.get());
        return face.get();
    }

    /**
     * Scans row by row and returns at the first pixel equal to color, alpha included; a bitmap
     * with no pixels gives false.
     */
    private static boolean hasPixel(Bitmap bitmap, int color) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Polls every 20 ms for up to 10 s, and each pass idles the main looper so callbacks posted
     * there can run. On timeout it returns without error, and the caller's own check on the
     * reference then fails.
     */
    private static void await(AtomicReference<?> ref) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (ref.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Reads the whole asset in 4096-byte chunks until read returns -1, then decodes the collected
     * bytes as UTF-8.
     */
    private String readAsset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
