package com.garmeren.android.transfer;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransferMgrTest {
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
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void uploadedFileIsServedAtTheUrlCallersBuild() throws Exception {
        byte[] content = "a picture's bytes \u0000\u0001\u00ff".getBytes(StandardCharsets.ISO_8859_1);
        File file = new File(app.getCacheDir(), "sc42.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        final String key = "flash/1001/sc42-" + System.currentTimeMillis() + ".jpg";
        final AtomicReference<String> uploadedKey = new AtomicReference<>();
        final AtomicReference<Boolean> failed = new AtomicReference<>(false);

        new TransferMgr(app).upload(key, file.getAbsolutePath(), new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String localPath, String objectKey) {
                uploadedKey.set(objectKey);
            }

            @Override
            public void onFailure(Long id) {
                failed.set(true);
            }
        });
        long deadline = System.currentTimeMillis() + 10000;
        while (uploadedKey.get() == null && !failed.get() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(key, uploadedKey.get());

        // as MonsterAddActivity and ReceiveShareActivity build it
        String url = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
            assertNotNull(response.body());
            assertArrayEquals(content, response.body().bytes());
        }
    }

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
