/*
 * Lets the user preview a pre-roll video from a channel and go live with it. A PreRollSelectEvent
 * from the event bus plays or stops the preview and records whether Go Live should use a pre-roll.
 * With one chosen, Go Live creates a new chat on the server and downloads the selected chat's m3u8
 * files. It renames those files and their playlist references to the new chat's ID, uploads them
 * under flash/<account ID>/, points the new chat's page URL at the uploaded playlist and posts
 * GoLiveEvent. Without a pre-roll the stored StartBroadcastEvent is reposted; network and download
 * results hop to the UI thread before touching views or the dialog.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.ccdn.VideoDownloader;
import com.garmeren.android.events.ClosePreRollSelectEvent;
import com.garmeren.android.events.GoLiveEvent;
import com.garmeren.android.events.PreRollSelectEvent;
import com.garmeren.android.events.PreRollSelectVis;
import com.garmeren.android.events.broadcast.StartBroadcastEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.adapter.PrerollHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * Registered on the event bus from onCreateView until onDestroy; the nested adapter reads the
 * outer chats list directly.
 */
public class PrerollSelectFragment extends Fragment {

    private static String TAG = PrerollSelectFragment.class.getSimpleName();
    private Activity mActivity;
    private RoundedImageView back;
    private Button goLive;
    /**
     * Channel whose items fill the list; read from the arguments in onCreateView.
     */
    private Long channelId;
    private PrerollAdapter adapter;
    private RecyclerView listView;
    /**
     * True while the last PreRollSelectEvent asked to play; Go Live then takes the pre-roll upload
     * path instead of reposting startEvent.
     */
    private boolean isSelect = false;
    /**
     * Chat chosen by the last select event; it is the one downloaded, and createChat's callback
     * only dismisses the dialog when this is null.
     */
    private Chat mChat;
    private IjkVideoView videoView;
    /**
     * Rebuilt from JSON in onCreateView; supplies every form field in createChat and is reposted
     * as-is when no pre-roll is selected.
     */
    private StartBroadcastEvent startEvent;
    private VideoDownloader videoDowloader;
    private File webFolder;
    /**
     * Chat returned by createChat; its ID replaces mChat's ID in file names and playlist text and
     * names the final page URL.
     */
    private Chat nChat;
    /**
     * Passed unchanged to both chatApi calls.
     */
    private Long eventId;
    /**
     * Shown while the pre-roll path runs; dismissed on success in updateChatPageUrl or on any
     * failure through dismissProgress.
     */
    private ProgressDialog progressDialog;
    private String upPath;
    private File uploadFolder;
    private File vodFile;
    private final String VOD_FILENAME = "vod.m3u8";

    public PrerollSelectFragment() {
    }

    /**
     * The channel, start event (as JSON) and event ID are kept in the arguments bundle, so they
     * survive recreation; onCreateView reads them back and takes the activity from getActivity().
     */
    public static PrerollSelectFragment newInstance(Activity act, Long channelId, StartBroadcastEvent event, Long eventId) {
        Bundle args = new Bundle();
        PrerollSelectFragment fragment = new PrerollSelectFragment();
        fragment.setArguments(args);
        args.putSerializable("channelId", channelId);
        args.putString("startEvent", new Gson().toJson(event));
        args.putSerializable("eventId", eventId);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read before initListView runs, because its channel request needs
        // channelId.
        mActivity = getActivity();
        channelId = (Long) getArguments().getSerializable("channelId");
        startEvent = new Gson().fromJson(getArguments().getString("startEvent"), StartBroadcastEvent.class);
        eventId = (Long) getArguments().getSerializable("eventId");
        View view = inflater.inflate(R.layout.fragment_preroll_select, container, false);
        // Pairs with the unregister in onDestroy; while registered, selectVideo receives
        // PreRollSelectEvents.
        EventBus.getBus().register(this);
        initView(view);
        initListView();
        webFolder = FileUtil.getDirectory("m3u8");
        if (!webFolder.exists()) {
            webFolder.mkdirs();
        }
        // The download result is handed to the UI thread before parsing, and dropped if the
        // fragment is no longer attached.
        videoDowloader = new VideoDownloader(getActivity(), webFolder, new VideoDownloader.OnDownloadedListener() {
            @Override
            public void onDownloaded(final Chat chat) {
                Activity act = getActivity();
                if (act == null) {
                    return;
                }
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "onDownloaded: ==========" + chat.PageUrl);
                        parseM3u8(chat);
                    }
                });
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new ClosePreRollSelectEvent());
            }
        });
        goLive.setText("Go Live");
        goLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is created after createChat returns; each failure path goes through
                // dismissProgress, which skips a null dialog.
                if (isSelect) {
                    createChat();
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getString(R.string.preparing));
                    progressDialog.show();
                } else {
                    EventBus.getBus().post(startEvent);
                }
            }
        });
        return view;
    }


    /**
     * Runs on the UI thread after mChat's files are downloaded; nChat is already set by
     * createChat's callback at this point.
     */
    private void parseM3u8(final Chat chat) {
        // Files are read from the GID subfolder of the m3u8 directory, named after the downloaded
        // chat's ID.
        File folder = new File(FileUtil.getDirectory("m3u8"), AppConfiguration.get().GID.toString());

        File m3u8File = new File(folder, chat.ID + ".m3u8");
        String m3u8Text = FileUtil.readAllText(m3u8File.getAbsoluteFile());
        // The playlist text is rewritten before any file is renamed, so it already refers to the
        // new names. With chat.ID 123 and nChat.ID 456, the lines '123-0.ts' and 'seg/123-0.ts'
        // become '456-0.ts' and 'seg/456-0.ts'. '1234-0.ts' is left alone because the ID must be
        // followed by a hyphen.
        m3u8Text = m3u8Text.replaceAll("(?m)(^|/)" + Pattern.quote(chat.ID.toString()) + "(?=-)", "$1" + nChat.ID);
        FileUtil.writeStringToFile(m3u8Text, m3u8File, false);

        // Only names that are the ID followed by '-' or '.' match, so a chat whose ID merely
        // starts with the same digits is excluded.
        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(chat.ID + "-") || filename.startsWith(chat.ID + ".");
            }
        });
        List<File> temps = new ArrayList<>();
        for (File file : files) {
            // rest keeps everything after the old ID. '123.m3u8' becomes '456-vod.m3u8', the name
            // updateChatPageUrl links to, while '123-0.ts' becomes '456-0.ts'.
            String rest = file.getName().substring(chat.ID.toString().length());
            String filePath = new File(file.getParent(), (file.getName().endsWith("m3u8") ? nChat.ID + "-vod" : nChat.ID.toString()) + rest).getAbsolutePath();
            File temp = new File(filePath);
            file.renameTo(temp);
            temps.add(temp);
        }
        uploadFiles(temps);
    }

    /**
     * Two counters track finished uploads; whichever callback brings success plus failure up to
     * files.size() decides the outcome. With three files, two successes and one failure reach 3 on
     * the last callback with one failure, so only the dialog is dismissed. Three successes go on
     * to updateChatPageUrl.
     */
    private void uploadFiles(final List<File> files) {
        final AtomicInteger onCompleted = new AtomicInteger(0);
        final AtomicInteger onFailed = new AtomicInteger(0);
        TransferMgr transMgr = new TransferMgr(getActivity());
        transMgr.setQueueListener(new TransferQueueListener() {
            @Override
            public synchronized void onSuccess(String bktName, String srcFile, String path, Long acctid) {
                CLog.e(TAG, "Start upload : " + srcFile + "  ---  " + path);
                onCompleted.set(onCompleted.get() + 1);
                if (onCompleted.get() + onFailed.get() == files.size()) {
                    if (onFailed.get() == 0) {
                        updateChatPageUrl();
                    } else {
                        CLog.e(TAG, "upload failed count = " + onFailed.get());
                        dismissProgress();
                    }
                }
            }

            @Override
            public void onProgress(int p, int t) {

            }

            @Override
            public synchronized void onFailure() {
                onFailed.set(onFailed.get() + 1);
                if (onCompleted.get() + onFailed.get() == files.size()) {
                    CLog.e(TAG, "upload failed count = " + onFailed.get());
                    dismissProgress();
                }
            }
        });

        for (File file : files) {
            CLog.e(TAG, "Start upload : " + "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + file.getName() + "  ---  " + file.getAbsolutePath());
            transMgr.enqueue(nChat.ID, "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + file.getName(), file.getAbsolutePath(), 1);
        }
    }

    /**
     * Posts the dismissal to the UI thread; does nothing once the fragment is detached or if no
     * dialog exists.
     */
    private void dismissProgress() {
        final Activity act = getActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    private void updateChatPageUrl() {
        List<NameValue> parameters = NameValue.list();
        String url = "http://" + TransferConfig.get().getS3Domain() + "/flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + nChat.ID + "-vod.m3u8";
        parameters.add(new NameValue("pageurl", url));
        if (nChat != null) {
            ChatProxy.getInstance().chatApi(eventId, nChat.getId(), parameters, new ChatCallback() {
                        @Override
                        public void callback(final Chat chat) {
                            // Go-live work runs only on a successful result while the fragment is
                            // attached; otherwise the dialog is dismissed.
                            if (ret == 1 && getActivity() != null) {
                                Log.e(TAG, "callback:========= " + chat.PageUrl);
                                // Posted to the UI thread because it touches the video view and
                                // the dialog before announcing the new chat.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopVideo();
                                        progressDialog.dismiss();
                                        EventBus.getBus().post(new GoLiveEvent(chat.ID));
                                    }
                                });
                            } else {
                                dismissProgress();
                            }
                        }
                    }
            );
        }
    }

    /**
     * Builds the new chat's form fields from startEvent and sends them with no chat ID, where
     * updateChatPageUrl instead targets nChat.
     */
    private void createChat() {
        List<NameValue> parameters = NameValue.list();
        parameters.add(new NameValue("title", startEvent.title));
        int type = 14;
        parameters.add(new NameValue("type", type));
        String subType;
        // Comments allowed maps to subtype "0", otherwise "1".
        subType = startEvent.canComment ? "0" : "1";
        parameters.add(new NameValue("subtype", subType));
        // Without location sharing the geocode is sent as "0,0" rather than omitted.
        if (startEvent.withLocation) {
            parameters.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        } else {
            parameters.add(new NameValue("geocode", "0,0"));
        }
        // Tags are joined by single spaces. With recordMode 1, shopUrl "s" and no passcode the
        // result is "#audio #shopurl=s #allowcallin=0 #callaccountid=0".
        String extraInfo = "";
        if (startEvent.recordMode == 1) {
            extraInfo += "#audio";
        }
        if (!TextUtils.isEmpty(startEvent.shopUrl)) {
            extraInfo += (TextUtils.isEmpty(extraInfo) ? "" : " ") + "#shopurl=" + startEvent.shopUrl;
        }
        if (!TextUtils.isEmpty(startEvent.passcode)) {
            extraInfo += (TextUtils.isEmpty(extraInfo) ? "" : " ") + "#passcode=" + startEvent.passcode;
        }
        int allow = 0;
        extraInfo += (TextUtils.isEmpty(extraInfo) ? "" : " ") + "#allowcallin=" + allow;
        extraInfo += (TextUtils.isEmpty(extraInfo) ? "" : " ") + "#callaccountid=" +0;
        // allowcallin and callaccountid are always appended, so extraInfo is never empty here and
        // extrainfo is always sent.
        if (!TextUtils.isEmpty(extraInfo)) {
            parameters.add(new NameValue("extrainfo", extraInfo));
        }
        if (!TextUtils.isEmpty(startEvent.content)) {
            parameters.add(new NameValue("message", startEvent.content));
        }
        if (!TextUtils.isEmpty(startEvent.cashpoint)) {
            parameters.add(new NameValue("cashpoints", startEvent.cashpoint));
        }
        // Private broadcasts send pf "11", others "12".
        parameters.add(new NameValue("pf", startEvent.isPrivate ? "11" : "12"));
        parameters.add(new NameValue("tmp", System.currentTimeMillis()));
        ChatProxy.getInstance().chatApi(eventId, null, parameters, new ChatCallback() {
            @Override
            public void callback(final Chat chat) {
                // nChat is assigned in the same UI-thread task, just before the download starts,
                // because parseM3u8 needs its ID.
                if (ret == 1 && getActivity() != null && mChat != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nChat = chat;
                            videoDowloader.download(mChat);
                        }
                    });
                } else {
                    dismissProgress();
                }
            }
        });
    }

    /**
     * Backing list for PrerollAdapter; items are only appended, never removed.
     */
    private List<Chat> chats = new ArrayList<>();

    /**
     * Lays the list out horizontally. Items are appended only when the channel command returns ret
     * 1 while mActivity is set and chats is non-empty.
     */
    private void initListView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        listView.setLayoutManager(linearLayoutManager);
        adapter = new PrerollAdapter();
        listView.setAdapter(adapter);
        EventProxy.getInstance().command(channelId, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1 && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chats != null && chats.size() > 0) {
                                adapter.appendData(chats);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The bus calls this for each PreRollSelectEvent while registered. The latest event wins,
     * overwriting mChat and isSelect. The URL is then reposted as PreRollSelectVis whether the
     * preview is playing or stopping.
     */
    @Subscribe
    public void selectVideo(PreRollSelectEvent event) {
        if (event != null) {
            mChat = event.chat;
            isSelect = event.isPlay;
            if (event.isPlay) {
                playVideo(event.url);
            } else {
                stopVideo();
            }
            EventBus.getBus().post(new PreRollSelectVis(event.url));
        }
    }

    /**
     * The player is stopped and released only when it is playing; the view is hidden either way.
     */
    private void stopVideo() {
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
            videoView.release(true);
        }
        videoView.setVisibility(View.GONE);
    }

    /**
     * Any current playback is stopped and released first, so one preview plays at a time. The
     * native player libraries are then loaded before the path is set and started.
     */
    private void playVideo(String url) {
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
            videoView.release(true);
        }
        videoView.setVisibility(View.VISIBLE);
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        videoView.setVideoPath(url);
        videoView.start();
    }


    /**
     * Must run before initListView and the click listeners in onCreateView, which use these views.
     */
    private void initView(View view) {
        back = (RoundedImageView) view.findViewById(R.id.back_fragment_preroll);
        goLive = (Button) view.findViewById(R.id.go_live);
        videoView = (IjkVideoView) view.findViewById(R.id.ijk_video_view);
        listView = (RecyclerView) view.findViewById(R.id.listview_preroll);
    }

    /**
     * Undoes the bus registration from onCreateView and unregisters every holder the adapter
     * created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
        if (adapter != null) {
            adapter.unBind();
        }
    }

    /**
     * Shows the outer chats list; each row is a PrerollHolder given the current activity.
     */
    private class PrerollAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        /**
         * Every created holder is kept, so unBind unregisters all of them.
         */
        BaseViewHolder holder = null;
        private final List<BaseViewHolder> holders = new ArrayList<>();

        public void unBind() {
            for (BaseViewHolder h : holders) {
                h.unregister();
            }
        }

        /**
         * Adds cs to the shared chats list and refreshes the whole list even when cs is empty.
         */
        public void appendData(List<Chat> cs) {
            if (cs.size() > 0) {
                chats.addAll(cs);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the last entry's taken time only when the list is non-empty and that entry is a
         * Comment; otherwise null.
         */
        public Long getLastItemTime() {
            Long l = null;
            if (chats.size() > 0) {
                Entry en = chats.get(chats.size() - 1);
                if (en instanceof Comment) {
                    l = en.getTakenTime();
                }
            }
            return l;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup
                                                         parent, int viewType) {
            // The holder field keeps only the newest holder, while holders keeps all of them for
            // unBind.
            holder = new PrerollHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_layout, parent, false));
            holder.setActivity(getActivity());
            holders.add(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder
                                             holder, int position) {
            // position indexes straight into chats, the same list getItemCount measures.
            Entry entry = chats.get(position);
            holder.bindData(entry);
        }

        @Override
        public int getItemCount() {
            return chats.size();
        }
    }
}
