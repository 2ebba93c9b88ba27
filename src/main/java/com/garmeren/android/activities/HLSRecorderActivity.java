/*
 * Runs a live-broadcast recording screen. It hosts a camera broadcast fragment plus start, live
 * and finish UI fragments, creates or resumes a server-side chat for the broadcast, and keeps that
 * chat in step with the recording. onPostCreate loads the event, sets the stream type and RTMP
 * settings on the broadcast fragment and adds the fragments; events from the app's Otto bus then
 * drive the flow, mainly StartBroadcastEvent or GoLiveEvent into SyncThread.begin, which creates
 * or fetches the chat and sends message 0 to SyncHandler to start streaming and the one-second
 * sync loop. FinishBroadcastEvent stops that loop, writes the replay URL to the chat and shows the
 * finish fragment, while a separate path downloads a file, creates a chat for it, then compresses,
 * segments and uploads it as ProgressHandler shows progress. The fields chat, chatId,
 * totalDuration and broadcastFragment are shared by UI callbacks, network callbacks and background
 * threads.
 */
package com.garmeren.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.DownloadPreRollEvent;
import com.garmeren.android.events.GoLiveEvent;
import com.garmeren.android.events.StopBackgroundMusic;
import com.garmeren.android.events.SwitchGPSEvent;
import com.garmeren.android.events.broadcast.ChangeCameraLensEvent;
import com.garmeren.android.events.broadcast.ChangeFilterEvent;
import com.garmeren.android.events.broadcast.ChangeMediaSourceEvent;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.broadcast.EntryChangedEvent;
import com.garmeren.android.events.broadcast.OpenFullScreenEvent;
import com.garmeren.android.events.broadcast.StartBroadcastEvent;
import com.garmeren.android.events.broadcast.SwitchMuteEvent;
import com.garmeren.android.fragments.BroadcastFinishFragment;
import com.garmeren.android.fragments.BroadcastFragment;
import com.garmeren.android.fragments.BroadcastStartFragment;
import com.garmeren.android.fragments.CameraBroadcastFragment;
import com.garmeren.android.fragments.MainBroadcastUIFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.IMService;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.MediaUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.CircleProgressBar;
import com.garmeren.module.ama.CreateAnswerChatEvent;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import io.kickflip.sdk.event.FinishBroadcastEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.openwatch.ffmpegwrapper.SegmentWrapper;

import org.m4m.CompressWrapper;

public class HLSRecorderActivity extends DefaultActivity {
    private final static String TAG = "HLSRecorderActivity";
    /**
     * Read once when the class is loaded. MyAsyncTask writes test.mp4 under this folder, and
     * onPostExecute builds the same path again from Environment, so the two must point at the same
     * directory.
     */
    public static final String VIDEO_DOWNLOAD_FOLDER = Environment.getExternalStorageDirectory().toString();
    private BroadcastFragment broadcastFragment;
    private BroadcastStartFragment startFragment;
    private BroadcastFinishFragment finishFragment;
    private MainBroadcastUIFragment uiFragment;
    /**
     * Which UI fragment is logically in front: the start fragment at first, uiFragment once
     * SyncHandler handles message 0, finishFragment after ChangeChatListData. onDestroy,
     * onConfigurationChanged and onActivityResult branch on it.
     */
    private Fragment currentFragment;
    /**
     * The current SyncThread; each start path makes a new one. It is stopped by clearing its
     * runing flag, and its loop then ends after the current one-second sleep.
     */
    private SyncThread thread;
    private String title;
    private Chat chat;
    private BroadcastFragment.OnBroadcastListener onBroadcastListener;
    private Long eventId;
    private Long roomId;
    /**
     * Created on the main thread in onCreate, so its messages run on the UI thread even when
     * SyncThread or network callbacks send them. handleMessage acts on what values 0, 1 and 2 and
     * ignores any other.
     */
    private SyncHandler startHandler;
    private Long referenceId;
    private Integer cashPoints;
    /**
     * Stays null unless the CHAT_ID extra, a GoLiveEvent or the cutVideo callback sets it.
     * createBroadcastChat creates a new chat when it is null and otherwise fetches and continues
     * that chat, and SyncHandler calls setNeedContinue only when it is set.
     */
    private Long chatId;
    /**
     * Saved by the StartBroadcastEvent handler; creatChat and createBroadcastChat read its fields,
     * so they need that event to have arrived first.
     */
    private StartBroadcastEvent startEvent;
    /**
     * The event loaded in onPostCreate; it stays null if that request fails, and chat creation and
     * SyncHandler read it.
     */
    private Event postChannel;
    /**
     * Path of the last thumbnail from onThumbnail; onManifest sends it as fileurl in record mode
     * 1, or an empty string when none has arrived.
     */
    private String originalCover;
    private int filter;
    private boolean canDownload = false;//是否将本次直播录屏保存到本地
    /**
     * Set to 1 only by changeMediaSource; onManifest and finishBroadcast then take the
     * screen-recording path instead of updating the chat.
     */
    private int nextStep = 0;//0、停止录屏，创建chat   1、停止录屏，录屏

    public int recordMode;//0 和 1两种模式，前者为摄像头及麦克风、后者为麦克风录制模式
    private int mStreamType;//0: hls, 1: mp4 2: rtmp
    private String mRtmpDomain;//rtmpServer的domain
    private String mRtmpVhost;//rtmpServer的vhost
    private String mRtmpReplayDomain;
    private TransferMgr transferMgr;
    private ProgressDialog progressDialog;
    /**
     * Seconds recorded so far: SyncThread.run adds one per second, and downloadM3u8 resets it from
     * the existing vod playlist when a chat is continued. The sync periods, photoid values and the
     * time shown in uiFragment all derive from it.
     */
    private int totalDuration = 0;
    private CircleProgressBar progressBarView;
    private TextView progressTipView;
    private View progressLayout;
    /**
     * Built with the activity on the main thread, so progress posted from the compress, segment
     * and upload threads is applied to the views on the UI thread.
     */
    private ProgressHandler progressHandler = new ProgressHandler();
    private View fullscreenBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtil.hideSystemStatusBar(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_hlsrecorder);
        startHandler = new SyncHandler();
        progressLayout = findViewById(R.id.progress_layout);
        progressBarView = (CircleProgressBar) findViewById(R.id.progress_bar_view);
        progressTipView = (TextView) findViewById(R.id.progress_tip_view);

        onBroadcastListener = new OnBroadcastListener();
        // A missing extra gives 0 here, so eventId and roomId are never null after onCreate;
        // referenceId and cashPoints behave the same, and only positive values of those two are
        // sent to the server.
        eventId = getIntent().getLongExtra("EVENT_ID", 0);
        roomId = getIntent().getLongExtra("ROOM_ID", 0);
        // chatId is assigned only when the extra exists, so its null state survives to
        // onPostCreate and createBroadcastChat, where it separates a new broadcast from continuing
        // an existing chat.
        if (getIntent().hasExtra("CHAT_ID")) {
            chatId = getIntent().getLongExtra("CHAT_ID", 0);
        }
        referenceId = getIntent().getLongExtra("REFERENCE_ID", 0);
        cashPoints = getIntent().getIntExtra("CASHPOINTS", 0);
        recordMode = getIntent().getIntExtra("RECORD_MODE", 0);
        // The first broadcast fragment uses filter 0 and canDownload false; its stream type and
        // RTMP domain and vhost are set only in onPostCreate once the event has loaded, before the
        // fragment is added.
        broadcastFragment = CameraBroadcastFragment.getInstance(0, recordMode, canDownload, onBroadcastListener);
        startFragment = BroadcastStartFragment.getInstance(recordMode, eventId);
        finishFragment = BroadcastFinishFragment.newInstance();
        uiFragment = new MainBroadcastUIFragment();
        // Nothing is in the fragment manager yet; onPostCreate adds all four fragments after the
        // event request succeeds.
        currentFragment = startFragment;
        fullscreenBtn = findViewById(R.id.switch_fullscreen_btn);
        // Undoes needFullscreen(true): the button hides itself and shows uiFragment again.
        fullscreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullscreenBtn.setVisibility(View.GONE);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.show(uiFragment);
                transaction.commit();
            }
        });
        // Registration comes last so bus handlers never see the fragments and listener unset.
        EventBus.getBus().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CLog.i(TAG, "Change orietion");
        // On the finish screen the fullscreen button stays hidden after rotation.
        if (currentFragment != null) {
            if (currentFragment instanceof BroadcastFinishFragment) {
                fullscreenBtn.setVisibility(View.GONE);
            }
        }
        // A recording fragment is rebuilt through restartRecord, which stops streaming and starts
        // it again on the same chat. An idle one is paused, released and replaced by a new
        // CameraBroadcastFragment; the getFilter, getRecordMode and canDownload calls in the
        // assignment are evaluated before it, so they read the old fragment's settings.
        if (broadcastFragment != null && broadcastFragment instanceof CameraBroadcastFragment) {
            if (broadcastFragment.isRecording()) {
                restartRecord(0, null);
            } else {
                CLog.i(TAG, "当屏幕旋转   如果未开始录制   直接启动新的预览");
                broadcastFragment.onPause();
                broadcastFragment.releaseBroadcaster();
                broadcastFragment = CameraBroadcastFragment.getInstance(broadcastFragment.getFilter(), broadcastFragment.getRecordMode(), broadcastFragment.canDownload(), onBroadcastListener);
                broadcastFragment.setStreamType(mStreamType);
                broadcastFragment.setRtmpDomain(mRtmpDomain);
                broadcastFragment.setRtmpVhost(mRtmpVhost);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.recorder_view_layout, broadcastFragment, "broadcast")
                        .show(broadcastFragment)
                        .commit();
            }
        }
    }

    /**
     * Replaces the broadcast fragment and resumes streaming on the current chat. The old fragment,
     * if any, gets setNextStep, is stopped, and its filter, canDownload and TransferMgr are saved
     * into fields; onPause saves the same fields when it drops the fragment, which lets onResume
     * call this with a null broadcastFragment. Only mediaSource 0 builds a new camera fragment,
     * handing it the saved TransferMgr; any other value re-shows the existing one. chat must be
     * set before the fragment becomes ready, because chat.ID is read when streaming restarts.
     */
    protected void restartRecord(int mediaSource, Intent extraIntent) {
        if (broadcastFragment != null) {
            broadcastFragment.setNextStep();
            broadcastFragment.stopBroadcasting();
            filter = broadcastFragment.getFilter();
            canDownload = broadcastFragment.canDownload();
            broadcastFragment.onPause();
            transferMgr = broadcastFragment.getTransferMgr();
        }
        if (mediaSource == 0) {
            broadcastFragment = CameraBroadcastFragment.getInstance(filter, recordMode, canDownload, onBroadcastListener, transferMgr);
            broadcastFragment.setStreamType(mStreamType);
            broadcastFragment.setRtmpDomain(mRtmpDomain);
            broadcastFragment.setRtmpVhost(mRtmpVhost);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.recorder_view_layout, broadcastFragment, "broadcast")
                .show(broadcastFragment)
                .commit();
        // Polls the new fragment at most three times, one second apart, and starts broadcasting on
        // the UI thread at the first check where isReady is true; if it is still not ready after
        // three seconds nothing is started. isAlive here is the anonymous thread's own method,
        // called from inside its run, so it is true at each check.
        new Thread() {
            public void run() {
                for (int i = 0; i < 3 && isAlive(); i++) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    if (isAlive()) {
                        if (broadcastFragment.isReady()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    broadcastFragment.setNeedContinue();
                                    // RTMP streams (type 2) get no key prefix; other types upload
                                    // under flash/<ACCOUNT_ID>/, the same prefix SyncHandler and
                                    // uploadBroadcast use.
                                    if (mStreamType == 2) {
                                        broadcastFragment.startBroadcasting(chat.ID, null, null);
                                    } else {
                                        broadcastFragment.startBroadcasting(chat.ID, "flash/" + AppConfiguration.get().ACCOUNT_ID + "/", null);
                                    }
                                }
                            });
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }.start();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The event is fetched asynchronously; only a result with ret 1 and a non-null event goes
        // on, and on any other result no fragment is added.
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            public void callback(Event tEvent) {
                if (ret == 1 && tEvent != null) {
                    postChannel = tEvent;

                    // Only 2 (RTMP) or 0 (HLS) is chosen from the event; mp4 (1) is not selected
                    // here. The values are kept in fields so each later replacement fragment gets
                    // the same settings.
                    mStreamType = postChannel.useRtmp() ? 2 : 0;
                    mRtmpDomain = postChannel.getRtmpDomain();
                    mRtmpVhost = postChannel.getRtmpVhost();
                    mRtmpReplayDomain = postChannel.getRtmpReplayDomain();

                    broadcastFragment.setStreamType(mStreamType);
                    broadcastFragment.setRtmpDomain(mRtmpDomain);
                    broadcastFragment.setRtmpVhost(mRtmpVhost);

                    // The start, live and finish fragments all receive the event before any of
                    // them is shown.
                    startFragment.setPostChannel(postChannel);
                    uiFragment.setData(tEvent, null);
                    finishFragment.setChannel(tEvent);
                    // Fragment transactions run on the UI thread, and commitAllowingStateLoss is
                    // used since the response can arrive after the activity's state was saved.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSupportFragmentManager().beginTransaction().commit();
                            // With a positive chatId the broadcast continues an existing chat: the
                            // start fragment stays hidden and SyncThread runs after 500 ms to
                            // fetch the chat and resume. Otherwise the start fragment is shown and
                            // waits for the user's StartBroadcastEvent.
                            if (chatId != null && chatId > 0) {
                                getSupportFragmentManager().beginTransaction()
                                        .add(R.id.recorder_view_layout, broadcastFragment, "broadcast")
                                        .add(R.id.recorder_ui_layout, startFragment, "start")
                                        .add(R.id.recorder_ui_layout, uiFragment, "recording")
                                        .add(R.id.recorder_ui_layout, finishFragment, "finish")
                                        .show(broadcastFragment)
                                        .hide(finishFragment)
                                        .hide(uiFragment)
                                        .hide(startFragment).commitAllowingStateLoss();
                                // begin posts through a Handler created on the calling thread,
                                // which needs that thread's Looper; the UI thread has one.
                                thread = new SyncThread(500);
                                thread.begin();
                            } else {
                                getSupportFragmentManager().beginTransaction()
                                        .add(R.id.recorder_view_layout, broadcastFragment, "broadcast")
                                        .add(R.id.recorder_ui_layout, startFragment, "start")
                                        .add(R.id.recorder_ui_layout, uiFragment, "recording")
                                        .add(R.id.recorder_ui_layout, finishFragment, "finish")
                                        .show(broadcastFragment)
                                        .hide(finishFragment)
                                        .hide(uiFragment)
                                        .show(startFragment)
                                        .commitAllowingStateLoss();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // broadcastFragment is null here only after onPause removed a recording fragment;
        // restartRecord then rebuilds it from the filter, canDownload and TransferMgr saved in
        // onPause and restarts streaming.
        if (broadcastFragment == null) {
            restartRecord(0, null);
        }
    }

    @Override
    protected void onPause() {
        // A recording fragment is stopped and removed on pause rather than kept, with its settings
        // saved for onResume; super.onPause runs before the removal is committed. An idle fragment
        // is left as it is.
        if (broadcastFragment != null && broadcastFragment.isRecording()) {
            broadcastFragment.setNextStep();
            broadcastFragment.stopBroadcasting();
            filter = broadcastFragment.getFilter();
            canDownload = broadcastFragment.canDownload();
            transferMgr = broadcastFragment.getTransferMgr();
            super.onPause();
            getSupportFragmentManager().beginTransaction().remove(broadcastFragment).commit();
            broadcastFragment = null;
        } else {
            super.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing runing lets the loop end after its current sleep, and dropping the reference
        // leaves nothing to stop or start it later.
        if (thread != null) {
            thread.runing = false;
            thread = null;
        }
        // Tells other screens the chat changed, with the same code 2 used after a finished upload.
        if (chat != null) {
            EventBus.getBus().post(new ChatChangedEvent(2, chat));
        }

        // Leaving from the start screen posts CreateAnswerChatEvent with null, the counterpart of
        // the CreateAnswerChatEvent(chat) that SyncHandler posts once streaming starts.
        if (currentFragment instanceof BroadcastStartFragment) {
            EventBus.getBus().post(new CreateAnswerChatEvent(null));
        }

        EventBus.getBus().unregister(this);
        // Leaves the IM channel that SyncHandler joined for this chat.
        IMService.partChannel(this);
        chat = null;
        transferMgr = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes the activity here; it only stops background
        // music and the broadcast, and any change of screen is left to finishBroadcast.
        EventBus.getBus().post(new StopBackgroundMusic());
        broadcastFragment.stopBroadcasting();
    }

    @Subscribe
    public void whenCloseBtnClicked(CloseBtnActionEvent ev) {
        // Close events carry the hash code of the activity they target, so any other instance
        // registered on the bus ignores them.
        if (ev.hashId == hashCode())
            onBackPressed();
    }

    @Subscribe
    public void whenSwitchGpsOnOff(SwitchGPSEvent ev) {
        // A toggle before StartBroadcastEvent is dropped, since startEvent is still null.
        if (startEvent != null) {
            startEvent.withLocation = ev.isOn;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is forwarded, to the current UI fragment and to a camera broadcast
        // fragment; the same result can reach both.
        if (resultCode == RESULT_OK) {
            if (currentFragment != null) {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
            if (broadcastFragment != null && broadcastFragment instanceof CameraBroadcastFragment) {
                broadcastFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Subscribe
    public void startBroadcast(GoLiveEvent event) {
        // Setting chatId makes createBroadcastChat fetch and continue that chat instead of
        // creating one; a null chatId in the event makes it create a new one. The live UI is shown
        // at once and the chat step runs after 500 ms.
        chatId = event.chatId;
        getSupportFragmentManager().beginTransaction().show(uiFragment).commitAllowingStateLoss();
        thread = new SyncThread(500);
        thread.begin();
    }

    @Subscribe
    public void startBroadcast(DownloadPreRollEvent event) {
        // Downloads the file at the event's URL in the background; on success creatChat starts the
        // compress, segment and upload chain for it.
        new MyAsyncTask().execute(event.url);
    }

    @Subscribe
    public void startBroadcast(StartBroadcastEvent event) {
        // Keeps the user's choices for chat creation and passes them on to the finish and live
        // fragments.
        startEvent = event;
        title = startEvent.title;
        finishFragment.setLive(event.isLive);
        uiFragment.setParams(startEvent.withLocation, startEvent.canComment, startEvent.filter, startEvent.recordMode);
        // A different record mode needs a new broadcast fragment, rebuilt with the stream settings
        // from onPostCreate; the same mode only changes the media type of the current one.
        if (recordMode != event.recordMode) {
            broadcastFragment.onPause();
            broadcastFragment = CameraBroadcastFragment.getInstance(event.filter, event.recordMode, event.canDownload, onBroadcastListener);
            recordMode = event.recordMode;
            broadcastFragment.setStreamType(mStreamType);
            broadcastFragment.setRtmpDomain(mRtmpDomain);
            broadcastFragment.setRtmpVhost(mRtmpVhost);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.recorder_view_layout, broadcastFragment, "broadcast")
                    .show(broadcastFragment)
                    .commit();
        } else {
            broadcastFragment.setMediaType(event.filter, event.recordMode, event.canDownload);
        }
        // A quality of 0 or below keeps the current bitrate.
        if (event.quality > 0) {
            broadcastFragment.resetBitrate(event.quality);
        }
        // For one configured app value the soft keyboard is closed and the screen is forced to
        // landscape before streaming starts.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            View view = getWindow().peekDecorView();
            if (view != null) {
                InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        // With zero delay, createBroadcastChat runs right away on this thread.
        startThread();
    }

    /**
     * Creates the chat for a downloaded file with the same parameters createBroadcastChat sends,
     * then passes the file to postVideoResource; postChannel and startEvent must be set. Example:
     * record mode 1, shopUrl "s" and no passcode give extrainfo "#audio #shopurl=s #allowcallin=0
     * #callaccountid=0". Since the last two tags are always appended, extrainfo is always sent.
     */
    private void creatChat(String videoPath) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        params.add(new NameValue("type", 14));
        params.add(new NameValue("subtype", startEvent.canComment ? "0" : "1"));
        // The geocode is offsetGeo when the event has geoCity transfer info, the device's lat,lng
        // otherwise, and "0,0" when location is off.
        if (startEvent.withLocation) {
            if (postChannel.hasTransferInfo("geoCity") ) {
                params.add(new NameValue("geocode", AppConfiguration.get().offsetGeo));
            } else {
                params.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
            }
        } else {
            params.add(new NameValue("geocode", "0,0"));
        }
        if (roomId != null && roomId > 0) {
            params.add(new NameValue("room", roomId));
        }
        String extraInfo = "";
        if (recordMode == 1) {//音频
            extraInfo += "#audio";
        }
        if (!TextUtils.isEmpty(startEvent.shopUrl)) {
            extraInfo = extraInfo + (TextUtils.isEmpty(extraInfo) ? "" : " ") + "#shopurl=" + startEvent.shopUrl;
        }
        if (!TextUtils.isEmpty(startEvent.passcode)) {
            extraInfo = extraInfo + (TextUtils.isEmpty(extraInfo) ? "" : " ") + "#passcode=" + startEvent.passcode;
        }
        extraInfo = extraInfo + (TextUtils.isEmpty(extraInfo) ? "" : " ") + "#allowcallin=" + 0;
        extraInfo = extraInfo + (TextUtils.isEmpty(extraInfo) ? "" : " ") + "#callaccountid=" + 0;
        if (!TextUtils.isEmpty(extraInfo)) {
            params.add(new NameValue("extrainfo", extraInfo));
        }
        if (!TextUtils.isEmpty(startEvent.content)) {
            params.add(new NameValue("message", startEvent.content));
        }
        if (referenceId > 0) {
            params.add(new NameValue("referenceid", referenceId));
        }
        // Cash points from the intent win when positive; otherwise the start event's string is
        // sent if it is not empty.
        if (cashPoints > 0) {
            params.add(new NameValue("cashpoints", cashPoints));
        } else if (!TextUtils.isEmpty(startEvent.cashpoint)) {
            params.add(new NameValue("cashpoints", startEvent.cashpoint));
        }
        params.add(new NameValue("pf", startEvent.isPrivate ? "11" : "12"));
        params.add(new NameValue("tmp", System.currentTimeMillis()));
        postVideoResource(params, videoPath);
    }

    /**
     * 上传视频源文件流程
     *
     * @param params chat提交参数
     */
    private void postVideoResource(List<NameValue> params, final String videoPath) {
        // Chains four asynchronous steps, each started from the previous one's success: submit
        // creates the chat, compressVideo writes cache/compress.mp4, cutVideo splits it into
        // cache/<chat ID>/<chat ID>-.m3u8 and its segments, and uploadBroadcast sends that folder.
        // Each NextStepTask carries the new chat forward in nChat. A failed step ends the chain
        // after ProgressHandler shows an error; a failed submit only shows a toast.
        final File cacheDir = FileUtil.getDirectory("cache");
        submit(params, new NextStepTask() {
            @Override
            void nextStep() {
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                // 1. Compress
                File compressFile = new File(cacheDir, "compress.mp4");
                final String compressPath = compressFile.getAbsolutePath();
                // The inner task is built with nChat, copying the chat from the submit step.
                compressVideo(videoPath, compressPath, new NextStepTask(nChat) {
                    @Override
                    void nextStep() {
                        // 2.  cut to segment
                        File folderFile = new File(cacheDir, nChat.ID + "");
                        if (!folderFile.exists()) {
                            folderFile.mkdirs();
                        }
                        String newVod = nChat.ID + "-.m3u8";
                        final File m3u8File = new File(folderFile, newVod);
                        cutVideo(compressPath, m3u8File.getAbsolutePath(), true, new NextStepTask(nChat) {
                            @Override
                            void nextStep() {
                                uploadBroadcast(nChat, m3u8File.getParentFile());
                            }
                        });
                    }
                });
            }
        });
    }

    private void uploadBroadcast(final Chat chat, final File segmentDir) {
        progressHandler.execute(ProgressHandler.START, 0, "Uploading");
        final File itemFiles[] = segmentDir.listFiles();
        final AtomicInteger successCount = new AtomicInteger(0);
        final AtomicInteger failedCount = new AtomicInteger(0);
        String keyTemplate = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/";
        TransferMgr transferMgr = new TransferMgr(this);
        transferMgr.setQueueListener(new TransferQueueListener() {
            @Override
            public void onSuccess(String bucket, String path, String key, Long chatId) {
                CLog.i(TAG, "Upload success : " + key);
                successCount.set(successCount.intValue() + 1);
                // Percent of files done: 3 of 12 uploaded gives 3*100/12 = 25.
                progressHandler.execute(ProgressHandler.PROGRESS, successCount.intValue() * 100 / itemFiles.length, "");
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                List<NameValue> params = NameValue.list();
                if (path.endsWith(".jpg")) {
                    params.add(new NameValue("fileurl", "http://" + TransferConfig.get().getS3Domain() + "/" + key));
                } else if (path.endsWith(".m3u8")) {
                    params.add(new NameValue("pageurl", "http://" + TransferConfig.get().getS3Domain() + "/" + key));
                }
                if (params.size() > 0) {
                    ChatProxy.getInstance().chatApi(null, chat.ID, params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            if (ret == 1) {

                            }
                        }
                    });
                }

                // All files succeeded; with some failures, the else branch ends the batch once
                // every file has a result.
                if (successCount.intValue() == itemFiles.length) {
                    progressHandler.execute(ProgressHandler.COMPLETE, 100, "Upload completed");
                    completed(true);
                } else if (successCount.intValue() + failedCount.intValue() == itemFiles.length) {
                    completed(false);
                }
            }

            @Override
            public void onProgress(int current, int total) {
            }

            @Override
            public void onFailure() {
                failedCount.set(failedCount.intValue() + 1);
                if (successCount.intValue() + failedCount.intValue() == itemFiles.length) {
                    completed(false);
                }
            }

            // Runs on the UI thread since it shows fragments and dialogs and may start SyncThread,
            // whose begin needs a Looper.
            public void completed(final boolean result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            FileUtil.deleteDirectory(segmentDir);
                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            progressHandler.execute(ProgressHandler.END, 100, "Upload completed");
                            getSupportFragmentManager().beginTransaction().show(uiFragment).commitAllowingStateLoss();
                            // After the 500 ms delay createBroadcastChat runs, and it takes the
                            // continue branch when cutVideo's update has set chatId.
                            thread = new SyncThread(500);
                            thread.begin();
                        } else {
                            new AlertDialog.Builder(HLSRecorderActivity.this, R.style.GarmerenDialog)
                                    .setMessage(failedCount.intValue() + " segments upload failed.\nDo you want to try again?")
                                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            uploadBroadcast(chat, segmentDir);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }
        });
        for (File itemFile : itemFiles) {
            // The playlist is stored under a -vod name: 42-.m3u8 is sent with key
            // flash/<ACCOUNT_ID>/42-vod.m3u8, the name finishBroadcast also uses, while segments
            // keep their names. replaceAll takes a regex, in which the dot matches any character.
            if (itemFile.getName().endsWith("-.m3u8")) {
                transferMgr.enqueue(chat.ID, keyTemplate + itemFile.getName().replaceAll("-.m3u8", "-vod.m3u8"), itemFile.getAbsolutePath(), 0);
            } else {
                transferMgr.enqueue(chat.ID, keyTemplate + itemFile.getName(), itemFile.getAbsolutePath(), 0);
            }
        }
    }

    /**
     * Compresses videoPath into targetPath with bitrate setting 512 on a new thread. PROGRESS goes
     * to ProgressHandler; on success COMPLETE is shown and nextTask runs from inside the
     * completion callback, and on failure only an error is shown and the chain stops.
     */
    private void compressVideo(String videoPath, String targetPath, final NextStepTask nextTask) {
        CLog.i(TAG, "Compress " + videoPath);
        final CompressWrapper wrapper = new CompressWrapper(this);
        wrapper.setBitrate(512);
        wrapper.setPath(videoPath, targetPath);
        wrapper.setOnProgressListener(new CompressWrapper.onProgressListener() {
            @Override
            public void onProgress(int percent) {
                progressHandler.execute(ProgressHandler.PROGRESS, percent, "");
            }

            @Override
            public void onCompleted(boolean result, int duration) {
                if (result) {
                    progressHandler.execute(ProgressHandler.COMPLETE, 0, "Compress completed");
                    if (nextTask != null) {
                        nextTask.nextStep();
                    }
                } else {
                    progressHandler.execute(ProgressHandler.ERROR, 0, "");
                }
            }
        });
        new Thread() {
            public void run() {
                wrapper.startCompress();
            }
        }.start();
        progressHandler.execute(ProgressHandler.START, 0, "Compressing");
    }

    /**
     * 截取视频文件
     *
     * @param videoPath   视频源文件绝对路径
     * @param m3u8Path    vod m3u8文件路径
     * @param continueRec true：切割前等待300毫秒
     */
    private void cutVideo(final String videoPath, final String m3u8Path, final boolean continueRec, final NextStepTask nextTask) {
        // Splits videoPath into segments with a playlist at m3u8Path, segment length setting 1, on
        // a new thread. Before cutting, the thread reports a photoid from the value read with
        // MediaUtil.getMediaProperty(videoPath, 9, 0), divided by 10000 with a minimum of 1: 25000
        // gives 2, 4000 gives 0 and so sends 1. nextTask must not be null, since its nChat gives
        // the chat ID. After the cut, successful or not, the source file is deleted, so another
        // attempt has to compress again.
        CLog.i(TAG, "Cut " + videoPath);
        final SegmentWrapper wrapper = new SegmentWrapper();
        wrapper.setDuration(1);
        wrapper.setOnProgressListener(new SegmentWrapper.onProgressListener() {
            @Override
            public void onProgress(int progress) {
                progressHandler.execute(ProgressHandler.PROGRESS, progress, "");
            }

            @Override
            public void onCompleted(boolean result) {
                if (result) {
                    progressHandler.execute(ProgressHandler.COMPLETE, 0, "Cut completed");
                    if (nextTask != null) {
                        nextTask.nextStep();
                    }
                } else {
                    progressHandler.execute(ProgressHandler.ERROR, 0, "");
                }

                File compressFile = new File(videoPath);
                if (compressFile.exists()) {
                    compressFile.delete();
                }
            }
        });

        new Thread() {
            @Override
            public void run() {
                List<NameValue> params = NameValue.list();
                int duration = MediaUtil.getMediaProperty(videoPath, 9, 0);
                params.add(new NameValue("photoid", duration / 10000 == 0 ? 1 : duration / 10000));
                ChatProxy.getInstance().chatApi(null, nextTask.nChat.ID, params, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        if (ret == 1) {
                            // Keeping the returned ID makes a later createBroadcastChat continue
                            // this chat rather than create another.
                            chatId = chat.ID;
                            Log.e(TAG, "callback: ======" + chatId);
                        }
                    }
                });
                // The photoid request is not awaited; the optional 300 ms pause is the only gap
                // before cutting.
                if (continueRec) {
                    try {
                        sleep(300);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
                wrapper.cutSegment(videoPath, m3u8Path);
            }
        }.start();
        progressHandler.execute(ProgressHandler.START, 0, "Cutting");
    }

    /**
     * Creates a chat under eventId and handles the answer on the UI thread: on success the chat
     * goes into task.nChat and the task runs, or with no task a ChatChangedEvent is posted;
     * otherwise a toast reports the failure.
     */
    private void submit(List<NameValue> params, NextStepTask task) {
        ChatProxy.getInstance().chatApi(eventId, null, params, new ChatCallback() {
            public void callback(final Chat chat, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && chat != null) {
                            if (task != null) {
                                task.nChat = chat;
                                task.nextStep();
                            } else {
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            }
                        } else {
                            Toast.makeText(HLSRecorderActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void startThread() {
        thread = new SyncThread(0);
        thread.begin();
    }

    @Subscribe
    public void finishBroadcast(FinishBroadcastEvent event) {
        if (thread != null) {
            thread.runing = false;
        }
        if (nextStep == 1) {
            Intent screenIntent = new Intent(this, ScreenRecordActivity.class);
            screenIntent.putExtra("CHAT_DATA", new Gson().toJson(chat));
            startActivity(screenIntent);
            HLSRecorderActivity.this.finish();
        } else if (!TextUtils.isEmpty(mRtmpReplayDomain)) {
            List<NameValue> params = new ArrayList<>();
            if (mStreamType == 0) {
                // One configured app value uses its own path segment and also sends subtype 22
                // with the URL.
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    params.add(new NameValue("subtype", "22"));
                    params.add(new NameValue("pageurl", "http://" + mRtmpReplayDomain + "/poollive1000/" + chat.getId() + "-vod.m3u8"));
                } else {
                    params.add(new NameValue("pageurl", "http://" + mRtmpReplayDomain + "/garmeren1000/" + chat.getId() + "-vod.m3u8"));
                }
                upDataChat(params);
            } else if (mStreamType == 2) {
                params.add(new NameValue("pageurl", "http://" + mRtmpReplayDomain + "/garmeren1000/" + chat.getId() + "-vod.m3u8"));
                upDataChat(params);
            } else {
                ChangeChatListData();
            }
        }else {
            ChangeChatListData();
        }
    }

    /**
     * Sends params for the current chat; the finish screen is shown only after ret 1, so a failed
     * update leaves the live screen in place.
     */
    private void upDataChat(List<NameValue> params) {
        ChatProxy.getInstance().chatApi(null, chat.getId(), params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (ret == 1) {
                    HLSRecorderActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ChangeChatListData();
                        }
                    });
                }
            }
        });
    }

    /**
     * uiFragment is removed rather than hidden and currentFragment moves to finishFragment;
     * EntryChangedEvent carries the event ID and final chat to other listeners.
     */
    private void ChangeChatListData() {
        finishFragment.setChat(chat);
        fullscreenBtn.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .remove(uiFragment)
                .show(finishFragment)
                .commit();
        currentFragment = finishFragment;
        EventBus.getBus().post(new EntryChangedEvent(eventId, chat));
    }

    @Subscribe
    public void changeCameraLens(ChangeCameraLensEvent event) {
        broadcastFragment.changeCameraLens();
    }

    @Subscribe
    public void changeMediaSource(ChangeMediaSourceEvent ev) {
        if (ev.mMediaSource != broadcastFragment.getMediaSource()) {
            if (ev.mMediaSource == 0) {
                restartRecord(ev.mMediaSource, null);
            } else if (ev.mMediaSource == 1) {
                nextStep = ev.mMediaSource;
                broadcastFragment.setNextStep();
                broadcastFragment.stopBroadcasting();
            }
        }
    }

    @Subscribe
    public void changeCameraFilter(ChangeFilterEvent event) {
        broadcastFragment.applyFilter(event.cameraFilter);
    }

    @Subscribe
    public void switchMuteMode(SwitchMuteEvent event) {
        broadcastFragment.setMute(event.muteFlag);
    }

    @Subscribe
    public void needFullscreen(OpenFullScreenEvent ev) {
        // Full screen hides the live UI and shows the button that brings it back; false reverses
        // both.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (ev.need) {
            fullscreenBtn.setVisibility(View.VISIBLE);
            transaction.hide(uiFragment);
        } else {
            fullscreenBtn.setVisibility(View.GONE);
            transaction.show(uiFragment);
        }
        transaction.commit();
    }

    /**
     * Same as the five-argument form with no chat ID, which starts a new broadcast.
     */
    public static void goActivity(Context context, Long eventId, Long roomId, int recordMode) {
        goActivity(context, eventId, roomId, recordMode, null);
    }

    /**
     * Devices failing SystemUtil.checkCpuArchInfo get a toast and no activity.
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it. A chatId makes onPostCreate and
     * createBroadcastChat resume that chat.
     */
    public static void goActivity(Context context, Long eventId, Long roomId, int recordMode, Long chatId) {
        if (!SystemUtil.checkCpuArchInfo()) {
            Toast.makeText(context, "Your device not support this feature.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent goIntent = new Intent(context, HLSRecorderActivity.class);
        goIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        goIntent.putExtra("EVENT_ID", eventId);
        goIntent.putExtra("ROOM_ID", roomId);
        goIntent.putExtra("RECORD_MODE", recordMode);
        if (chatId != null) {
            goIntent.putExtra("CHAT_ID", chatId);
        }
        context.startActivity(goIntent);
    }

    /**
     * Starts a broadcast tied to referenceId with cashPoints, which chat creation sends when
     * positive. This form adds no FLAG_ACTIVITY_NEW_TASK, which Android requires when starting
     * from a non-activity context.
     */
    public static void goActivityForAnswer(Context context, Long eventId, Long referenceId, int cashPoints, int recordMode) {
        if (!SystemUtil.checkCpuArchInfo()) {
            Toast.makeText(context, "Your device not support this feature.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent goIntent = new Intent(context, HLSRecorderActivity.class);
        goIntent.putExtra("EVENT_ID", eventId);
        goIntent.putExtra("REFERENCE_ID", referenceId);
        goIntent.putExtra("CASHPOINTS", cashPoints);
        goIntent.putExtra("RECORD_MODE", recordMode);
        context.startActivity(goIntent);
    }

    /**
     * Downloads the pre-roll URL to test.mp4 in the external storage root behind a progress
     * dialog, then hands the file to creatChat.
     */
    class MyAsyncTask extends AsyncTask<String, Double, Boolean> {

        //onPreExecute方法用于在执行后台任务前做一些UI操作
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(HLSRecorderActivity.this);
            progressDialog.setMessage(getString(R.string.preparing));
            progressDialog.show();
        }

        //doInBackground方法内部执行后台任务,不可在此方法内修改UI
        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection conn = null;
            InputStream in = null;
            FileOutputStream os = null;
            long l = 0;
            try {
                // A GET with a 5 s connect and 10 s read timeout; any failure up to connect
                // disconnects and returns false.
                URL url = new URL(params[0]);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                conn.connect();

            } catch (Exception e) {
                e.printStackTrace();
                if (conn != null)
                    conn.disconnect();
                return false;
            }
            l = conn.getContentLength();
            // Overwrites test.mp4 each run; a failed copy deletes the partial file and returns
            // false, so onPostExecute never gets true for a truncated file.
            File file = new File(VIDEO_DOWNLOAD_FOLDER, "test.mp4");
            try {
                in = conn.getInputStream();
                os = new FileOutputStream(file, false);
                byte buffer[] = new byte[1024 * 4];
                int len = 0;
                int current = 0;
                // Copies in 4 KiB chunks until read returns -1.
                while ((len = in.read(buffer)) != -1) {
                    current += len;
                    os.write(buffer, 0, len);
                }
                os.close();
                in.close();
            } catch (Exception e) {
                if (file.exists())
                    file.delete();

                e.printStackTrace();
                return false;
            } finally {
                // The try block may already have closed the streams; these closes cover the paths
                // where an exception skipped them.
                try {
                    if (os != null)
                        os.close();
                } catch (Exception e) {
                }
                try {
                    if (in != null)
                        in.close();
                } catch (Exception e) {
                }
                conn.disconnect();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog was created in onPreExecute; the result only decides whether creatChat
            // runs.
            progressDialog.dismiss();
            if (result) {
                Log.i(TAG, "下载文件成功");
                creatChat(Environment.getExternalStorageDirectory().toString() + "/test.mp4");
            } else {
                Log.i(TAG, "下载文件失败");
            }

        }
    }

    /**
     * Carries the chat between the chained steps of postVideoResource: submit fills nChat before
     * calling nextStep, and later steps are built with it.
     */
    private abstract class NextStepTask {
        Chat nChat;

        public NextStepTask() {
        }

        public NextStepTask(Chat c) {
            nChat = c;
        }

        abstract void nextStep();
    }

    /**
     * Runs SyncThread's results on the UI thread. Message 0 starts the broadcast for chat: it
     * joins the IM channel "#CYBLIVE" plus the chat ID, shows the live UI, starts streaming under
     * flash/<ACCOUNT_ID>/ with the cover from startEvent, and starts SyncThread's loop. Message 1
     * warns of low storage; message 2 stops streaming and shows the same warning in a dialog.
     */
    private class SyncHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                IMService.joinChannel(HLSRecorderActivity.this, "#CYBLIVE" + chat.ID);
                List<Comment> comments = new ArrayList<>();
                // A description starting with "system message" in any case becomes one comment
                // holding the text after its first colon: "System message: Hi" gives " Hi".
                // Without a colon indexOf returns -1 and the whole description is used.
                if (postChannel.Description != null && postChannel.Description.toLowerCase().startsWith("system message")) {
                    Comment comment = new Comment();
                    comment.Message = postChannel.Description.substring(postChannel.Description.indexOf(":") + 1);
                    comments.add(comment);
                }
                uiFragment.refreshData(chat, comments);
                // A set chatId means a continued chat, so the fragment is told to continue the
                // existing stream.
                if (chatId != null) {
                    broadcastFragment.setNeedContinue();
                }
                broadcastFragment.startBroadcasting(chat.ID, "flash/" + AppConfiguration.get().ACCOUNT_ID + "/", startEvent == null ? null : startEvent.coverPath);
                getSupportFragmentManager().beginTransaction().hide(startFragment).show(uiFragment).commit();
                uiFragment.setChatId(HLSRecorderActivity.this, chat.ID);
                currentFragment = uiFragment;
                // Only here is the SyncThread actually started, since begin only ran the chat
                // step. A Thread can be started once, so message 0 must come once per SyncThread.
                thread.start();
                EventBus.getBus().post(new CreateAnswerChatEvent(chat));
            } else if (msg.what == 1) {
                Toast.makeText(HLSRecorderActivity.this, R.string.available_not_enough_and_will_finish, Toast.LENGTH_LONG).show();
            } else if (msg.what == 2) {
                broadcastFragment.stopBroadcasting();
                new AlertDialog.Builder(HLSRecorderActivity.this, R.style.GarmerenDialog)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.available_not_enough_and_will_finish)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Handles the chat step for a broadcast and then, once SyncHandler starts it, the per-second
     * loop.
     */
    public class SyncThread extends Thread {
        boolean runing = true;
        long delay = 0;

        SyncThread(long delay) {
            this.delay = delay;
        }

        void begin() {
            if (delay > 0) {
                // new Handler() binds to the calling thread's Looper, so begin with a delay must
                // run on a thread that has one, such as the UI thread; createBroadcastChat then
                // runs on that thread after delay ms.
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        createBroadcastChat();
                    }
                }.sendEmptyMessageDelayed(0, delay);
            } else {
                createBroadcastChat();
            }
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        public void run() {
            // Each second totalDuration goes up and the time is refreshed; every 10 s the count is
            // synced, every 4 s while the IM service is disconnected comments are fetched too, and
            // every 30 s free storage is checked. At 20 s both syncs run. Below 50 MiB sends
            // message 2 and between 50 and 100 MiB message 1; exactly 50 MiB sends neither.
            while (runing) {
                try {
                    //检查硬盘剩余空间
                    sleep(1000);
                    totalDuration++;
                    refreshRecordTime();
                    if (totalDuration % 10 == 0) {
                        syncToServer(false);
                    }
                    if (!IMService.isConnected() && totalDuration % 4 == 0) {
                        syncToServer(true);
                    }
                    if (totalDuration % 30 == 0 && startHandler != null) {
                        long availableStorage = SystemUtil.getAvailableStorage();
                        if (availableStorage < 50 * 1024 * 1024) {
                            startHandler.sendEmptyMessage(2);
                        } else if (availableStorage > 50 * 1024 * 1024 && availableStorage < 100 * 1024 * 1024) {
                            startHandler.sendEmptyMessage(1);
                        }
                    }
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }

        /**
         * With no chatId a new chat is created from startEvent with the same parameters as
         * creatChat; on success SyncHandler gets message 0, or 3 when the filter is -1, which
         * handleMessage does not act on. With a chatId the chat is fetched and its playlists
         * downloaded so the broadcast continues after the recorded part.
         */
        void createBroadcastChat() {
            if (chatId == null) {
                List<NameValue> params = new ArrayList<>();
                params.add(new NameValue("title", title));
                params.add(new NameValue("type", 14));
                params.add(new NameValue("subtype", startEvent.canComment ? "0" : "1"));
                if (startEvent.withLocation) {
                    if (postChannel.hasTransferInfo("geoCity")) {
                        params.add(new NameValue("geocode", AppConfiguration.get().offsetGeo));
                    } else {
                        params.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
                    }
                } else {
                    params.add(new NameValue("geocode", "0,0"));
                }
                if (roomId != null && roomId > 0) {
                    params.add(new NameValue("room", roomId));
                }
                String extraInfo = "";
                if (recordMode == 1) {//音频
                    extraInfo += "#audio";
                }
                if (!TextUtils.isEmpty(startEvent.shopUrl)) {
                    extraInfo = extraInfo + (TextUtils.isEmpty(extraInfo) ? "" : " ") + "#shopurl=" + startEvent.shopUrl;
                }
                if (!TextUtils.isEmpty(startEvent.passcode)) {
                    extraInfo = extraInfo + (TextUtils.isEmpty(extraInfo) ? "" : " ") + "#passcode=" + startEvent.passcode;
                }
                extraInfo = extraInfo + (TextUtils.isEmpty(extraInfo) ? "" : " ") + "#allowcallin=" + 0;
                extraInfo = extraInfo + (TextUtils.isEmpty(extraInfo) ? "" : " ") + "#callaccountid=" + 0;
                if (!TextUtils.isEmpty(extraInfo)) {
                    params.add(new NameValue("extrainfo", extraInfo));
                }
                if (!TextUtils.isEmpty(startEvent.content)) {
                    params.add(new NameValue("message", startEvent.content));
                }
                if (referenceId > 0) {
                    params.add(new NameValue("referenceid", referenceId));
                }
                if (cashPoints > 0) {
                    params.add(new NameValue("cashpoints", cashPoints));
                } else if (!TextUtils.isEmpty(startEvent.cashpoint)) {
                    params.add(new NameValue("cashpoints", startEvent.cashpoint));
                }
                params.add(new NameValue("pf", startEvent.isPrivate ? "11" : "12"));
                params.add(new NameValue("tmp", System.currentTimeMillis()));

                ChatProxy.getInstance().chatApi(eventId, null, params, new ChatCallback() {
                    public void callback(Chat chat, List<Comment> comments) {
                        if (ret == 1 && chat != null) {
                            HLSRecorderActivity.this.chat = chat;
                            startHandler.sendEmptyMessage(startEvent.filter == -1 ? 3 : 0);
                        }
                    }
                });
            } else {
                ChatProxy.getInstance().getChat(chatId, new ChatCallback() {
                    @Override
                    public void callback(Chat c, List<Comment> comments) {
                        if (ret == 1 && c != null) {
                            chat = c;
                            // The index URL is the page URL with every "vod" removed:
                            // .../42-vod.m3u8 becomes .../42-.m3u8. Both copies go into
                            // cache/<chat ID>/.
                            String indexUrl = chat.PageUrl.replaceAll("vod", "");
                            String vodUrl = chat.PageUrl;
                            File folderFile = new File(FileUtil.getDirectory("cache"), chat.getId().toString());
                            folderFile.mkdirs();
                            final File indexFile = new File(folderFile, "index.m3u8");
                            final File vodFile = new File(folderFile, "vod.m3u8");
                            downloadM3u8(indexUrl, vodUrl, indexFile, vodFile);

                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(HLSRecorderActivity.this, R.string.tip_can_not_continue, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * Runs on its own thread since it does network I/O. Once the copies are ready,
         * totalDuration is reset from the vod playlist through
         * FileUtil.statisticDurationTimeInM3u8 and the chat's extrainfo is set to the continue
         * position and time. Message 0 is sent without waiting for that update. Any exception
         * shows a toast and streaming is not started.
         */
        private void downloadM3u8(final String indexUrl, final String vodUrl, final File indexFile, final File vodFile) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Local copies are kept between runs. An existing vod.m3u8 is not
                        // downloaded again; either copy loses its end mark, as the broadcast goes on.
                        if (!indexFile.exists()) {
                            FileUtil.download(indexUrl, indexFile.getAbsolutePath());
                        }
                        // The || short-circuits, so an existing copy skips the download and still
                        // has its end mark removed.
                        if (vodFile.exists() || FileUtil.download(vodUrl, vodFile.getAbsolutePath())) {
                            FileUtil.deleteEndListFromVod(vodFile);
                        }
                        totalDuration = FileUtil.statisticDurationTimeInM3u8(vodFile);
                        List<NameValue> paras = NameValue.list();
                        String extraInfo = "";
                        if (recordMode == 1) {//音频
                            extraInfo += "#audio";
                        }
                        // No spaces separate these tags, unlike at creation: audio mode with 125
                        // gives "#audio#contpos=125#conttime=<now>".
                        extraInfo += "#contpos=" + totalDuration + "#conttime=" + System.currentTimeMillis();
                        paras.add(new NameValue("extrainfo", extraInfo));
                        ChatProxy.getInstance().chatApi(null, chat.ID, paras, new ChatCallback() {
                            @Override
                            public void callback(Chat c, List<Comment> comments) {
                                if (ret == 1) {
                                    chat = c;
                                }
                            }
                        });
                        startHandler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HLSRecorderActivity.this, R.string.tip_can_not_continue, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }.start();
        }

        /**
         * The second value is totalDuration / 4 + 1, so 37 gives 10.
         */
        public void refreshRecordTime() {
            //时间更新：一直运行
            uiFragment.refreshTime(totalDuration, totalDuration / 4 + 1);
        }

        /**
         * Sends the current count and location for chat, and nothing until chat is set. A fetch
         * sends photoid "-" plus totalDuration/4 (20 gives "-5") and passes the returned comments
         * to the UI; a plain sync sends totalDuration/10 (20 gives 2) and passes none. Location
         * here is always lat,lng, without the offsetGeo rule used at creation. The returned chat
         * replaces the stored one.
         */
        public void syncToServer(final boolean isFetch) {
            List<NameValue> params = new ArrayList<>();
            if (isFetch) {
                params.add(new NameValue("photoid", "-" + (totalDuration / 4)));
            } else {
                params.add(new NameValue("photoid", totalDuration / 10));
            }
            if (startEvent != null && startEvent.withLocation) {
                params.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
            } else {
                params.add(new NameValue("geocode", "0,0"));
            }
            params.add(new NameValue("tmp", System.currentTimeMillis()));
            if (chat != null) {
                ChatProxy.getInstance().chatApi(null, chat.ID, params, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        if (ret == 1 && chat != null) {
                            HLSRecorderActivity.this.chat = chat;
                            if (isFetch) {
                                uiFragment.refreshData(chat, comments);
                            } else {
                                uiFragment.refreshData(chat, null);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Receives callbacks from the broadcast fragment and writes their results to the chat;
     * onSegment and exeContinue do nothing.
     */
    private class OnBroadcastListener implements BroadcastFragment.OnBroadcastListener {
        @Override
        public void onThumbnail(String picPath) {
            CLog.i(TAG, "缩略图生成完成 ： " + picPath);
            originalCover = picPath;
            List<NameValue> params = new ArrayList<>();
            params.add(new NameValue("fileurl", picPath));
            if (chat != null) {
                ChatProxy.getInstance().chatApi(null, chat.ID, params, new ChatCallback() {
                    @Override
                    public void callback(Chat c, List<Comment> comments) {
                        if (c != null) {
                            if (ret == 1) {
                                chat = c;
                                return;
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onManifest(final String vodUrl) {
            // Writes each new stream manifest URL to the chat as pageurl. In screen-record mode
            // (nextStep 1) the chat is not updated and only a vod URL is acknowledged. A URL equal
            // to the chat's current PageUrl is skipped, RTMP URLs are rewritten with
            // Util.parseRtmpVhost and mRtmpDomain, and chat must be set by then.
            if (nextStep == 1) {
                if (vodUrl.contains("vod")) {
                    CLog.i(TAG, "不处理vod url，跳转到录屏");
                    broadcastFragment.uploadComplete();
                }
                return;
            }
            if (vodUrl != null && chat != null && vodUrl.equals(chat.PageUrl)) {
                return;
            }
            CLog.i(TAG, "直播文件上传成功 ： " + vodUrl);
            List<NameValue> params = new ArrayList<>();
            if (vodUrl.startsWith("rtmp://")) {
                params.add(new NameValue("pageurl", Util.parseRtmpVhost(vodUrl, mRtmpDomain)));
            } else {
                params.add(new NameValue("pageurl", vodUrl));
            }
            params.add(new NameValue("tmp", System.currentTimeMillis() + ""));
            if (recordMode == 1) {
                params.add(new NameValue("fileurl", TextUtils.isEmpty(originalCover) ? "" : originalCover));
            }
            // For one configured app value, RTMP or live -.m3u8 URLs send subtype 21 and -vod.m3u8
            // sends 22.
            if ("poollive".equals(AppConfiguration.get().APP)) {
                if (vodUrl.startsWith("rtmp://")) {
                    params.add(new NameValue("subtype", "21"));
                } else if (vodUrl.endsWith("-.m3u8")) {
                    params.add(new NameValue("subtype", "21"));
                } else if (vodUrl.endsWith("-vod.m3u8")) {
                    params.add(new NameValue("subtype", "22"));
                }
            }
            ChatProxy.getInstance().chatApi(null, chat.ID, params, new ChatCallback() {
                @Override
                public void callback(Chat c, List<Comment> comments) {
                    // Any non-null chat is stored whatever ret is, and a vod URL is acknowledged
                    // with uploadComplete once the request answers, successful or not.
                    if (c != null) {
                        chat = c;
                    }
                    if (vodUrl.contains("vod")) {
                        broadcastFragment.uploadComplete();
                    }
                }
            });
        }

        @Override
        public void onSegment() {

        }

        @Override
        public void exeContinue() {

        }
    }

    /**
     * Turns progress events from worker threads into view changes on the UI thread.
     */
    private class ProgressHandler extends Handler {
        public static final int START = 0, PROGRESS = 1, COMPLETE = 2, ERROR = 3, END = 4;

        /**
         * event becomes what, percent arg1 and message obj; START and COMPLETE call toString on
         * obj, so they need a non-null message.
         */
        public void execute(int event, int percent, String message) {
            Message msg = obtainMessage(event, percent, 0, message);
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            // START shows the panel at 0 with its label; PROGRESS shows it at arg1; COMPLETE sets
            // 100 and its label but keeps the panel visible; ERROR hides it with a toast; END
            // hides it.
            if (msg.what == START) {
                progressLayout.setVisibility(View.VISIBLE);
                progressBarView.setProgress(0);
                progressTipView.setText(msg.obj.toString());
            } else if (msg.what == PROGRESS) {
                progressLayout.setVisibility(View.VISIBLE);
                progressBarView.setProgress(msg.arg1);
            } else if (msg.what == COMPLETE) {
                progressBarView.setProgress(100);
                progressTipView.setText(msg.obj.toString());
            } else if (msg.what == ERROR) {
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(HLSRecorderActivity.this, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
            } else if (msg.what == END) {
                progressLayout.setVisibility(View.GONE);
            }
        }
    }
}
