/*
 * Runs ScreenRecordActivity and ScreenRecordService against a BackendServer started for each test,
 * with Ann signed in through HLSRecorderActivityTest's helpers. The service intents the activity
 * sends are replayed by runStartedServices on a single ScreenRecordService controller, which also
 * keeps the chat from CHAT_DATA in recorded. consentRequest and consent play the system's
 * screen-capture prompt and its answer. The main test checks chat addresses through fetchChat and
 * the uploaded files through get. The cancel test drives the service directly against its own
 * blocking HTTP storage, and the decline test checks that the activity closes.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.fragments.BroadcastFragment;
import com.garmeren.android.model.Chat;
import com.garmeren.android.service.ScreenRecordService;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FileUtil;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import stubserver.BackendServer;

import static com.garmeren.android.activities.HLSRecorderActivityTest.HOST;
import static com.garmeren.android.activities.HLSRecorderActivityTest.fetchChat;
import static com.garmeren.android.activities.HLSRecorderActivityTest.get;
import static com.garmeren.android.activities.HLSRecorderActivityTest.idleUntil;
import static com.garmeren.android.activities.HLSRecorderActivityTest.startedBy;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Broadcasting the screen: ScreenRecordActivity, started as ActivityHelper does, takes the start
 * form, creates the type-14 chat, asks for the screen-capture consent and has ScreenRecordService
 * record and upload as it goes; back in the app the broadcast stops, the replay playlist becomes
 * the chat's address and the finish page shows. The screen is the stand-in capture file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ScreenRecordActivityTest {
    /**
     * Started in setUp and stopped in tearDown, so each test has a backend of its own.
     */
    private BackendServer server;
    /**
     * Created by the first matching intent in runStartedServices, or directly in the cancel test,
     * and then reused, so every later command reaches the same instance.
     */
    private ServiceController<ScreenRecordService> service;
    /**
     * The chat the activity handed to the service, decoded from the JSON in the CHAT_DATA extra.
     */
    private Chat recorded;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        HLSRecorderActivityTest.logInAs("ann@example.com");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the fragment only while it is visible, so waiting for non-null means that page is
     * actually on screen, not merely added.
     */
    private static Fragment fragment(Activity activity, String tag) {
        Fragment fragment = ((ScreenRecordActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible() ? fragment : null;
    }

    /** Runs the service intents the activity sent, as the system would, on one service instance. */
    private void runStartedServices() {
        Intent intent;
        // Drains every started-service intent, dropping those meant for other services.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!ScreenRecordService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            // Only the first matching intent creates the service; later intents go through
            // withIntent and startCommand on that same instance, so state such as a running
            // recording carries across commands.
            if (service == null) {
                service = Robolectric.buildService(ScreenRecordService.class, intent).create();
            }
            if (intent.hasExtra("CHAT_DATA")) {
                recorded = new Gson().fromJson(intent.getStringExtra("CHAT_DATA"), Chat.class);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Waits for the request of the system's screen-capture consent (request 20). */
    private static ShadowActivity.IntentForResult consentRequest(Activity activity) throws Exception {
        // A one-element array holds the match because the lambda cannot assign a local; activities
        // started for other request codes are taken off the queue and skipped.
        final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        idleUntil(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.requestCode == 20) {
                request[0] = next;
            }
            return request[0] != null;
        });
        return request[0];
    }

    /** The user's consent, as the system's dialog returns it: a projection token. */
    private static Intent consent() {
        // A dynamic proxy answers every IMediaProjection call with false, 0 or null according to
        // its return type, so no real capture takes place.
        final IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                });
        // The Binder returns that proxy as its local interface, so turning the token into an
        // IMediaProjection yields the proxy without any cross-process call.
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        };
        Bundle extras = new Bundle();
        // The token is stored under MediaProjectionManager's extra, which is where the platform's
        // getMediaProjection looks for it in the result data.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    @Test
    public void broadcastsTheScreenAndUploadsAsItGoes() throws Exception {
        byte[] media = HLSRecorderActivityTest.putStandInCapture();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenRecordActivity.goBroadcast(host, 3001L);
        Intent started = startedBy(host);
        assertEquals(ScreenRecordActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ScreenRecordActivity> controller = Robolectric.buildActivity(ScreenRecordActivity.class, started).setup();
        final ScreenRecordActivity activity = controller.get();

        idleUntil(() -> fragment(activity, "start") != null);
        View form = fragment(activity, "start").getView();
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Screen tour");
        form.findViewById(R.id.start_broadcast_btn).performClick();

        // The chat exists, then the system's screen-capture consent is asked for.
        ShadowActivity.IntentForResult request = consentRequest(activity);
        // RESULT_OK with the token intent is the user granting capture; the service intents the
        // activity sends next are then run.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, consent());
        runStartedServices();
        runStartedServices();

        // Recording: the segments go up as they come and the live playlist is the chat's address.
        assertNotNull("the service did not get the chat", recorded);
        final long id = recorded.ID;
        // The live playlist address is HOST + /upload/flash/1001/<id>-.m3u8, so an ID of 5 gives
        // .../1001/5-.m3u8; the wait lasts until the service has set it on the chat.
        idleUntil(() -> (HOST + "/upload/flash/1001/" + id + "-.m3u8").equals(fetchChat(id).PageUrl));
        assertEquals(14, fetchChat(id).Type.intValue());
        assertEquals("Screen tour", fetchChat(id).Title);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The recording notification is looked up under ID 101.
        assertNotNull("no recording notification", shadowOf(notifications).getNotification(101));

        // Back in the app the broadcast stops; the rest and the replay playlist are uploaded.
        controller.pause().resume();
        runStartedServices();
        idleUntil(() -> fragment(activity, "finish") != null);
        String prefix = HOST + "/upload/flash/1001/" + id;
        // Once stopped, the chat's address moves from the live playlist to the -vod replay
        // playlist.
        assertEquals(prefix + "-vod.m3u8", fetchChat(id).PageUrl);
        assertEquals("Screen tour", ((TextView) fragment(activity, "finish").getView().findViewById(R.id.title_view)).getText().toString());
        String info = ((TextView) fragment(activity, "finish").getView().findViewById(R.id.info_view)).getText().toString();
        // The finish page's info line must begin with the duration 0:12.
        assertTrue(info, info.startsWith("0:12"));
        String vod = new String(get(prefix + "-vod.m3u8"), "UTF-8");
        assertTrue(vod, vod.trim().endsWith("#EXT-X-ENDLIST"));
        ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            assertTrue(vod, vod.contains("\n" + id + "-" + i + ".ts\n"));
            uploaded.write(get(prefix + "-" + i + ".ts"));
        }
        assertArrayEquals(media, uploaded.toByteArray());
        controller.pause().stop().destroy();
    }

    /** COMMAND 3 while the pieces wait for upload: what has not started is not sent. */
    @Test
    public void cancellingDropsTheQueuedUploads() throws Exception {
        HLSRecorderActivityTest.putStandInCapture();
        // A storage that holds each upload until released: three are under way, the rest queued.
        final List<String> received = new CopyOnWriteArrayList<>();
        final CountDownLatch release = new CountDownLatch(1);
        HttpServer storage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request's path is recorded as soon as it arrives, and the request then blocks until
        // release, so uploads already sent stay in flight while the cancel runs.
        storage.createContext("/", x -> {
            received.add(x.getRequestURI().getPath());
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            // The request body is read to the end before the empty 200 response is sent.
            while (x.getRequestBody().read(new byte[8192]) != -1) {
            }
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        storage.start();
        try {
            // Points the transfer storage at this local server, by host and port.
            TransferConfig.get().s3Domain = "127.0.0.1:" + storage.getAddress().getPort();
            // COMMAND 1 with a minimal chat of ID 9001 starts a recording on a fresh service;
            // COMMAND 3 is then sent to that same instance.
            Intent start = new Intent().putExtra("COMMAND", 1).putExtra("CHAT_DATA", "{\"ID\":9001}");
            service = Robolectric.buildService(ScreenRecordService.class, start).create();
            service.startCommand(0, 1);
            service.withIntent(new Intent().putExtra("COMMAND", 3)).startCommand(0, 2);
            // Released only after the cancel, so the uploads held in flight can finish.
            release.countDown();
            // Anything still queued went before this one.
            TransferMgr after = new TransferMgr(RuntimeEnvironment.getApplication());
            after.enqueue(0L, "after", new File(FileUtil.getDirectory("capture"), BroadcastFragment.STAND_IN_CAPTURE).getPath(), 0);
            idleUntil(() -> received.contains("/after"));
            // The piece 9001-2.ts must not be among the received paths.
            assertFalse(received.toString(), received.contains("/flash/1001/9001-2.ts"));
        } finally {
            // The storage server is stopped even when an assertion fails.
            storage.stop(0);
        }
    }

    @Test
    public void decliningTheConsentCloses() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenRecordActivity.goBroadcast(host, 3001L);
        final ScreenRecordActivity activity = Robolectric.buildActivity(ScreenRecordActivity.class, startedBy(host)).setup().get();
        idleUntil(() -> fragment(activity, "start") != null);
        View form = fragment(activity, "start").getView();
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Screen tour");
        form.findViewById(R.id.start_broadcast_btn).performClick();
        ShadowActivity.IntentForResult request = consentRequest(activity);

        // RESULT_CANCELED with no data stands for the user declining capture, and the activity
        // must then be finishing.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
