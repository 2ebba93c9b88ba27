/*
 * Runs a screen-broadcast session through four states: start, recording, uploading and finish.
 * onCreate loads the event whose id comes from the launch intent, then adds the start fragment and
 * a hidden finish fragment on the UI thread. A StartBroadcastEvent from the bus submits the chat
 * form, and on success asks the system for screen-capture consent. The capture is then passed to
 * ScreenRecordService along with stream settings, a notification and an optional floating view.
 * FinishBroadcastEvent opens an upload dialog that UploadProgressEvent updates until an empty
 * message ends the session. Later handlers read fields set by earlier callbacks (mEvent, mChat,
 * RTMP settings, liveOnly), so they depend on events arriving in that order.
 */
package com.garmeren.android.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ScreenRecordHelper;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.broadcast.StartBroadcastEvent;
import com.garmeren.android.fragments.BroadcastFinishFragment;
import com.garmeren.android.fragments.BroadcastStartFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.ScreenRecordService;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.UploadProgressDialog;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import io.kickflip.sdk.event.FinishBroadcastEvent;
import io.kickflip.sdk.event.ScreenRecordInitializedEvent;
import io.kickflip.sdk.event.UploadProgressEvent;

import java.util.ArrayList;
import java.util.List;

public class ScreenRecordActivity extends DefaultActivity {
    private static final String TAG = "ScreenRecordActivity";

    /**
     * recordState holds one of these four values; only STATE_RECORDING is tested in this class, in
     * onResume.
     */
    private static final int STATE_START = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_UPLOADING = 2;
    private static final int STATE_FINISH = 3;

    private int recordState = STATE_START;
    private String coverPath;
    private boolean liveOnly;
    private boolean canDownload = false;
    private BroadcastStartFragment startFragment;
    private BroadcastFinishFragment finishFragment;
    private UploadProgressDialog.ProgressChanger progressController;
    /**
     * Boxed id read from the launch intent; it is 0 when the extra is absent, and
     * onSaveInstanceState stores it only when positive.
     */
    private Long eventId;
    /**
     * Set to 2 when the loaded event uses RTMP and 0 otherwise, then sent to the service as
     * STREAM_TYPE.
     */
    private int streamType = 0;
    private String mRtmpDomain;
    private String mRtmpVhost;
    private String mRtmpReplayDomain;
    private Chat mChat;
    private Event mEvent;
    /**
     * Static handle set in onCreate and cleared in onDestroy, so it refers to the most recently
     * created activity until that one is destroyed.
     */
    public static ScreenRecordActivity instance = null;


    private MediaProjection mMediaProjection;
    private NotificationManager notificationManager;
    private MediaProjectionManager mMediaProjectionManager;
    private ScreenRecordHelper mHelper;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_record);
        // The key must match the one written by goBroadcast; the event request starts right away,
        // before any fragment exists.
        eventId = getIntent().getLongExtra("EVNET_ID", 0L);
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                // Proceeds only when ret is 1, the event is non-null and the activity is not
                // finishing. If any check fails, no fragments are added and the layout stays
                // empty.
                if (ret == 1 && event != null && !isFinishing()) {
                    mEvent = event;
                    streamType = mEvent.useRtmp() ? 2 : 0;
                    mRtmpDomain = mEvent.getRtmpDomain();
                    mRtmpVhost = mEvent.getRtmpVhost();
                    mRtmpReplayDomain = mEvent.getRtmpReplayDomain();
                    // Fragment transactions are posted to the UI thread because the callback
                    // thread is not guaranteed to be the main one.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On a fresh start both fragments are added and the finish one is
                            // hidden. On recreation the fragment manager has already restored
                            // them, so the finish fragment is only re-hidden and the state is set
                            // to recording.
                            if (savedInstanceState == null) {
                                startFragment = BroadcastStartFragment.getInstance(2, eventId);
                                finishFragment = new BroadcastFinishFragment();
                                getSupportFragmentManager().beginTransaction()
                                        .add(R.id.ui_layout, startFragment, "start")
                                        .add(R.id.ui_layout, finishFragment, "finish")
                                        .hide(finishFragment)
                                        .show(startFragment).commit();

                            } else {
                                finishFragment = (BroadcastFinishFragment) getSupportFragmentManager().findFragmentByTag("finish");
                                getSupportFragmentManager().beginTransaction().hide(finishFragment).commit();
                                recordState = STATE_RECORDING;
                            }
                        }
                    });
                }
            }
        });
        // Registering with the bus is what lets the @Subscribe handlers below receive events;
        // onDestroy unregisters.
        instance = this;
        EventBus.getBus().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (eventId != null && eventId > 0L) {
            savedInstanceState.putLong("EVENT_ID", eventId);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the activity while recording sends the service COMMAND 2. It also cancels
        // notification 101 and dismisses the floating view, undoing what
        // whenRecordServiceInitialized set up. notificationManager stays null until that handler
        // has run.
        if (recordState == STATE_RECORDING) {
            Intent serviceIntent = new Intent(this, ScreenRecordService.class);
            serviceIntent.putExtra("COMMAND", 2);
            serviceIntent.putExtra("NOTREPALY",liveOnly);
            startService(serviceIntent);
            if(notificationManager!=null){
                notificationManager.cancel(101);
            }
            if(SystemUtil.canFloatWindow(this)){
                ScreenRecordHelper helper = ScreenRecordHelper.getHelper(getApplicationContext(), SystemUtil.getScreenWidth(this), SystemUtil.getScreenHeight(this));
                helper.dismissFloat();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 20 is the screen-capture consent started from startBroadcast, and request 2 is
        // forwarded to the finish fragment. Refusing consent, meaning a non-OK result for request
        // 20, finishes the activity.
        if (resultCode == RESULT_OK) {
            if (requestCode == 20) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Below API 21 no projection is obtained, so mMediaProjection stays null and
                    // the method returns without starting the service.
                    mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
                }
                if (mMediaProjection == null) {
                    CLog.i("ScreenActivity", "MediaProjection is null");
                    return;
                }else {
                    Intent serviceIntent = new Intent(this, ScreenRecordService.class);
                    serviceIntent.putExtra("NOTREPALY",liveOnly);
                    startService(serviceIntent);
                    // The task is moved to the background after the service starts, so the capture
                    // shows whatever the user opens next rather than this screen.
                    moveTaskToBack(true);
                }
            } else if (requestCode == 2 && finishFragment != null) {
                finishFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 20) {
            finish();
        }
    }

    @Subscribe
    public void startBroadcast(StartBroadcastEvent event) {
        // These values are kept for later service intents. finishFragment must already exist,
        // which requires the onCreate event callback to have completed.
        coverPath = event.coverPath;
        liveOnly = event.isLive;
        canDownload = event.canDownload;
        finishFragment.setLive(liveOnly);
        List<NameValue> bodyValues = new ArrayList<>();
        bodyValues.add(new NameValue("title", event.title));
        bodyValues.add(new NameValue("type", Integer.valueOf(14)));
        bodyValues.add(new NameValue("subtype", event.canComment ? "0" : "1"));
        // With location on, the geocode is offsetGeo when the event has "geoCity" transfer info,
        // or "lat,lng" otherwise. With location off it is "0,0". This line needs mEvent to be
        // loaded.
        if (event.withLocation) {
            if (mEvent.hasTransferInfo("geoCity")) {
                bodyValues.add(new NameValue("geocode", AppConfiguration.get().offsetGeo));
            } else {
                bodyValues.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
            }
        } else {
            bodyValues.add(new NameValue("geocode", "0,0"));
        }
        // Tags are joined by single spaces. For example, shopUrl "a" with passcode "123" gives
        // "#shopurl=a #passcode=123", and passcode alone gives "#passcode=123". When both are
        // empty, extrainfo is left out.
        String extra = "";
        if (!TextUtils.isEmpty(event.shopUrl)) {
            extra += (TextUtils.isEmpty(extra) ? "" : " ") + "#shopurl=" + event.shopUrl;
        }
        if (!TextUtils.isEmpty(event.passcode)) {
            extra += (TextUtils.isEmpty(extra) ? "" : " ") + "#passcode=" + event.passcode;
        }
        if (!TextUtils.isEmpty(extra)) {
            bodyValues.add(new NameValue("extrainfo", extra));
        }
        if (!TextUtils.isEmpty(event.content)) {
            bodyValues.add(new NameValue("message", event.content));
        }

        if (!TextUtils.isEmpty(event.cashpoint)) {
            bodyValues.add(new NameValue("cashpoints", event.cashpoint));
        }
        // pf is "11" for a private broadcast and "12" otherwise; tmp carries the current time in
        // milliseconds.
        bodyValues.add(new NameValue("pf", event.isPrivate ? "11" : "12"));
        bodyValues.add(new NameValue("tmp", Long.valueOf(System.currentTimeMillis())));
        // This call passes the event id and a null second argument, while the replay call in
        // whenScreenRecordFinish passes a null event id and the chat id.
        ChatProxy.getInstance().chatApi(eventId, null, bodyValues, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> items) {
                // Consent is requested only after the server returns a chat with ret 1; any other
                // reply leaves the start fragment showing.
                if (ret == 1 && chat != null) {
                    mChat = chat;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Below Lollipop no capture intent exists, so the activity simply
                            // finishes.
                            mMediaProjectionManager = (MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Intent mediaProjIntent = mMediaProjectionManager.createScreenCaptureIntent();
                                startActivityForResult(mediaProjIntent, 20);
                            }else {
                                finish();
                            }
                        }
                    });
                }
            }
        });
    }

    @Subscribe
    public void whenCloseBtnClicked(CloseBtnActionEvent ev) {
        // The close request is acted on only when its hashId equals this activity's hashCode, so
        // events aimed at other instances are ignored.
        if (ev.hashId == hashCode()) {
            onBackPressed();
        }
    }

    @Subscribe
    public void whenRecordServiceInitialized(ScreenRecordInitializedEvent ev) {
        // MediaProjection is not Parcelable, so it goes through the service's static field, which
        // is set before the start command is sent.
        ScreenRecordService.mMediaProjection = mMediaProjection;
        Intent serviceIntent = new Intent(this, ScreenRecordService.class);
        serviceIntent.putExtra("screenWidth", SystemUtil.getScreenWidth(this));
        serviceIntent.putExtra("screenHeight", SystemUtil.getScreenHeight(this));
        serviceIntent.putExtra("STREAM_TYPE", streamType);
        serviceIntent.putExtra("RTMP_DOMAIN", mRtmpDomain);
        serviceIntent.putExtra("RTMP_VHOST", mRtmpVhost);
        serviceIntent.putExtra("RTMP_REPLAYDOMAIN", mRtmpReplayDomain);
        serviceIntent.putExtra("CAN_DOWNLOAD", canDownload);
        serviceIntent.putExtra("COMMAND", 1);
        serviceIntent.putExtra("NOTREPALY",liveOnly);
        Gson gson = new Gson();
        // The chat reaches the service as a Gson JSON string; toString on a String returns that
        // same string.
        String data = gson.toJson(mChat);
        serviceIntent.putExtra("CHAT_DATA", data.toString());
        if (!TextUtils.isEmpty(coverPath)) {
            serviceIntent.putExtra("coverPath", coverPath);
        }
        startService(serviceIntent);

       notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification id 101 matches the cancel in onResume. Tapping the notification reopens
        // this activity through a PendingIntent with request code 0 and no flags.
        Notification.Builder builder = new Notification.Builder(this);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ScreenRecordActivity.class), 0);

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.mipmap.mode_video);
        builder.setTicker(getString(R.string.app_name));
        builder.setContentTitle(getString(R.string.screen_recording_tip));
        builder.setContentText(getString(R.string.app_name));

        Notification notify = builder.build();
        notificationManager.notify(101, notify);
        recordState = STATE_RECORDING;

        // Show the floating view while recording outside the app
        if(SystemUtil.canFloatWindow(this)){
            ScreenRecordHelper helper = ScreenRecordHelper.getHelper(getApplicationContext(), SystemUtil.getScreenWidth(this), SystemUtil.getScreenHeight(this));
            helper.showFloat();
        }
    }

    @Subscribe
    public void whenScreenRecordFinish(FinishBroadcastEvent ev) {
        // Cancelling the upload dialog sends the service COMMAND 3, closes the dialog and finishes
        // the activity.
        progressController = UploadProgressDialog.show(this, "", new UploadProgressDialog.OnCancelListener() {
            @Override
            public void onCancel() {
                Intent serviceIntent = new Intent(ScreenRecordActivity.this, ScreenRecordService.class);
                serviceIntent.putExtra("COMMAND", 3);
                serviceIntent.putExtra("NOTREPALY",liveOnly);
                startService(serviceIntent);
                progressController.complete();
                finish();
            }
        });

        // The replay playlist is registered only when a replay domain exists. Its path is
        // "/poollive1000/" or "/garmeren1000/" depending on APP, followed by "<chat id>-vod.m3u8".
        // The reply is ignored.
        if (!TextUtils.isEmpty(mRtmpReplayDomain)) {
            List<NameValue> bodyValues = new ArrayList<>();
            if ("poollive".equals(AppConfiguration.get().APP)) {
                bodyValues.add(new NameValue("pageurl", "http://" + mRtmpReplayDomain + "/poollive1000/" + mChat.getId() + "-vod.m3u8"));
            } else {
                bodyValues.add(new NameValue("pageurl", "http://" + mRtmpReplayDomain + "/garmeren1000/" + mChat.getId() +"-vod.m3u8"));
            }
            // This call needs mChat, which is set only by the chat callback in startBroadcast.
            ChatProxy.getInstance().chatApi(null, mChat.getId(),
                    bodyValues,
                    new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> items) {
                        }
                    });
        }
        recordState = STATE_UPLOADING;
    }

    @Subscribe
    public void whenUploadProgressChanged(UploadProgressEvent ev) {
        // Progress events are ignored until whenScreenRecordFinish has created the dialog. A
        // non-empty message updates the dialog text. An empty one marks completion: the dialog
        // closes, the service stops, and the finish fragment is shown with the event's chat.
        if (progressController != null) {
            if (!TextUtils.isEmpty(ev.message)) {
                progressController.progressChanged(ev.message);
                } else {
                if(progressController!=null){
                    progressController.complete();
                }
                Intent serviceIntent = new Intent(this,ScreenRecordService.class);
                stopService(serviceIntent);
                getSupportFragmentManager().beginTransaction()
                        .show(finishFragment)
                        .commit();
                finishFragment.setChat(ev.chat);
                recordState = STATE_FINISH;
            }
        }
    }

    @Override
    public void onDestroy() {
        mMediaProjection = null;

        // Clearing the static handle and unregistering from the bus here ensures the bus delivers
        // no more events to this destroyed activity.
        instance =null;
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    public static void goBroadcast(Context ctx, Long eventId) {
        // The activity is launched only when checkCpuArchInfo returns true; otherwise a short
        // toast is shown and nothing starts.
        if (SystemUtil.checkCpuArchInfo()) {
            Intent intent = new Intent(ctx, ScreenRecordActivity.class);
            intent.putExtra("EVNET_ID", eventId);
            ctx.startActivity(intent);
        }else {
            Toast.makeText(ctx,"Your device not support this feature.",Toast.LENGTH_SHORT).show();
        }
    }
}
