/*
 * Runs a small HTTP server on the device that serves a local web folder of downloaded videos. It
 * opens a matching TCP port on the router through UPnP and announces the node and each downloaded
 * video as comments. Clients drive it through CCDNBinder: startup follows the ccdnStat setting,
 * open maps a port and starts the server, start posts the channel comment and queues downloads,
 * and close removes the mapping, server, folder and announcement. localPort is shared by the UPnP,
 * HTTP and comment code, and the announcement's channel and comment ids stay in the ccdn_status
 * preferences until the server closes.
 */
package com.garmeren.android.ccdn;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpserver.FileRequestHandler;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.upnp.MiniupnpWrapper;
import com.garmeren.android.upnp.UpnpEntry;
import com.garmeren.android.upnp.UpnpInfo;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;
import com.yanzhenjie.andserver.website.StorageWebsite;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CCDNService extends Service {
    private static final String TAG = "CCDNService";
    /**
     * External ports are searched from CCDN_PORT_MIN up to CCDN_PORT_MAX minus one, that is 51000
     * to 57999.
     */
    private static final int CCDN_PORT_MAX = 58000;
    private static final int CCDN_PORT_MIN = 51000;

    private String localIP;
    private String localPort;
    /**
     * Description written on the UPnP mapping; together with the device IP it picks this app's own
     * mapping out of the router's entries.
     */
    private String upnpDesc;
    private File webFolder;
    private Server httpServer;
    private MiniupnpWrapper upnpWrapper = new MiniupnpWrapper();
    private VideoDownloader videoDowloader;
    private BroadcastReceiver mWifiReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new CCDNBinder();
        upnpDesc = AppConfiguration.get().APP + "_ccdn";
        localIP = SystemUtil.getIPAddress(this);
        webFolder = FileUtil.getDirectory("web");
        if (!webFolder.exists()) {
            webFolder.mkdirs();
        }
        // Seeds an index page once; startHTTP repeats this because closeUPNP deletes the whole
        // folder.
        File indexFile = new File(webFolder, "index.html");
        if (!indexFile.exists())
            FileUtil.writeStringToFile("GARMEREN CCDN SERVICE", indexFile, false);
        // Each finished download is announced as a video comment.
        videoDowloader = new VideoDownloader(this, webFolder, new VideoDownloader.OnDownloadedListener() {
            @Override
            public void onDownloaded(Chat chat) {
                addCommentToItem(chat);
            }
        });
        mWifiReceiver = new WifiBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver stays registered for the service's lifetime and is unregistered in
        // onDestroy.
        registerReceiver(mWifiReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        if (httpServer != null) {
            httpServer.stop();
        }
        if (mWifiReceiver != null) {
            unregisterReceiver(mWifiReceiver);
        }
        super.onDestroy();
    }

    private CCDNBinder mBinder;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void openUPNP(final boolean fromOpen) {
        if (!SystemUtil.isWifi(CCDNService.this)) {
            reportError("Need wifi");
        } else {
            // Re-read on each open so the mapping and the later comments use the current address.
            localIP = SystemUtil.getIPAddress(CCDNService.this);
            UpnpInfo info = upnpWrapper.getInfo();
            if (info == null) {
                reportError("Can't open UPNP Service");
            } else {
                Set<Integer> existPorts = new HashSet<>();
                UpnpEntry existEntry = null;
                for (UpnpEntry entry : info.entries) {
                    existPorts.add(new Integer(entry.export));
                    // A mapping with this app's description and this device's address is reused as
                    // is; if several match, the last one's port wins.
                    if (upnpDesc.equalsIgnoreCase(entry.desc) && localIP.equals(entry.address)) {
                        localPort = entry.export;
                        existEntry = entry;
                    }
                }
                if (existEntry == null) {
                    // The first free port wins: with 51000 and 51001 already mapped, localPort
                    // becomes 51002. If every port in the range is taken, localPort keeps its
                    // earlier value.
                    for (int port = CCDN_PORT_MIN; port < CCDN_PORT_MAX; port++) {
                        if (!existPorts.contains(new Integer(port))) {
                            localPort = "" + port;
                            break;
                        }
                    }
                    // Internal and external ports are the same, so the HTTP server listens on
                    // localPort directly; a non-zero result stops before any server starts.
                    int ret = upnpWrapper.addRedirect(localIP, localPort, localPort, "TCP", upnpDesc);
                    if (ret != 0) {
                        reportError("Can't open UPNP port.");
                        return;
                    }
                }
                CLog.i(TAG, "UPNP Info: TCP " + localIP + ":" + localPort);
                startHTTP(fromOpen);
            }
        }
    }

    private void startHTTP(final boolean fromOpen) {
        // The folder may have been deleted by closeUPNP, so it and the index page are rebuilt
        // before serving.
        if (!webFolder.exists()) {
            webFolder.mkdirs();
        }
        File indexFile = new File(webFolder, "index.html");
        if (!indexFile.exists())
            FileUtil.writeStringToFile("GARMEREN CCDN SERVICE", indexFile, false);
        // Built once per start/close cycle with the port parsed from localPort at this point;
        // closeServer nulls it so the next start picks up a new port.
        if (httpServer == null) {
            FileRequestHandler fileRequestHandler = new FileRequestHandler(webFolder.getAbsolutePath(), new FileRequestHandler.NeedDownloadCallback() {
                @Override
                public void needDownLoad(String findString) {
                    // Only numeric names are taken as chat ids; the chat is fetched and downloaded
                    // when ret is 1 and a chat came back.
                    if (Util.isLong(findString)) {
                        ChatProxy.getInstance().getChat(Long.parseLong(findString), new ChatCallback() {
                            @Override
                            public void callback(Chat chat) {
                                if (ret == 1 && chat != null) {
                                    videoDowloader.download(chat);
                                }
                            }
                        });
                    }
                }
            });
            AndServer andServer = new AndServer.Build()
                    .port(Integer.parseInt(localPort))
                    .timeout(10 * 1000)
                    .registerHandler("/flash*", fileRequestHandler)
                    .website(new StorageWebsite(webFolder.getAbsolutePath()))
                    .listener(new Server.Listener() {
                        @Override
                        public void onStarted() {
                            CLog.i(TAG, "-----HTTP Server Startup-----");
                            // Only the open path reports onOpened; startup and the Wi-Fi receiver
                            // start the server silently.
                            if (fromOpen && mListener != null) {
                                mListener.onOpened();
                            }
                        }

                        @Override
                        public void onStopped() {
                            CLog.i(TAG, "-----HTTP Server Stop-----");
                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                            reportError("Can't open HTTP server");
                        }
                    })
                    .build();
            httpServer = andServer.createServer();
        }
        httpServer.start();
    }

    private void closeServer() {
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
            // Both ids are read and removed together; when nothing was stored they come back as 0
            // and the delete is still sent with those values.
            Long ccdnChannelId = getCCDNChannelAndRemove();
            Long ccdnCommentId = getCCDNCommentAndRemove();
            CommentProxy.getInstance().deleteComment(ccdnChannelId, ccdnCommentId, new BaseCallback() {
                @Override
                public void callback() {
                }
            });
        }
    }

    private void closeUPNP() {
        // When localPort is unknown, as in a new service instance, the router's mapping list is
        // searched by description and address to find it.
        if (TextUtils.isEmpty(localPort)) {
            UpnpInfo info = upnpWrapper.getInfo();
            if (info != null) {
                for (UpnpEntry entry : info.entries) {
                    if (upnpDesc.equalsIgnoreCase(entry.desc) && localIP.equals(entry.address)) {
                        localPort = entry.export;
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(localPort)) {
            upnpWrapper.removeRedirect(localPort, "TCP");
        }

        // The server stops after the mapping is removed; only then is the web folder, with any
        // downloaded videos, deleted and onClosed reported.
        closeServer();

        FileUtil.deleteDirectory(webFolder);
        if (mListener != null) {
            mListener.onClosed();
        }
    }

    private void startDownload(Event channel, List<Chat> chats) {
        addCommentToItem(channel);
        videoDowloader.download(chats);
    }

    private void toggleServer() {
        // ccdnStat 1 means enabled; otherwise only the server stops, and any UPnP mapping is left
        // in place.
        if (AppConfiguration.get().ccdnStat == 1) {
            openUPNP(false);
        } else {
            closeServer();
        }
    }

    private void reportError(String error) {
        if (mListener != null) {
            mListener.onError(error);
        }
    }

    private ServiceListener mListener;

    public class CCDNBinder extends Binder {
        public void startup() {
            toggleServer();
        }

        public void open() {
            openUPNP(true);
        }

        public void start(Event channel, List<Chat> chats) {
            startDownload(channel, chats);
        }

        public void close() {
            closeUPNP();
        }

        public void setListener(ServiceListener listener) {
            mListener = listener;
        }

    }

    public interface ServiceListener {
        void onOpened();

        void onClosed();

        void onError(String error);
    }

    public class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Losing Wi-Fi stops the server. Regaining it restarts the server only when the
                // feature is on and no server exists, through openUPNP(false), so onOpened does
                // not fire.
                if (SystemUtil.isWifi(context)) {
                    if (AppConfiguration.get().ccdnStat == 1 && httpServer == null) {
                        openUPNP(false);
                    }
                } else {
                    closeServer();
                }
            }
        }
    }

    /**
     * A channel (Event) yields a type 1 comment with the node's root URL, and a Chat yields a type
     * 6 comment in its FollowingID channel with a video URL; any other entry sends nothing.
     */
    private void addCommentToItem(final Entry entry) {
        List<NameValue> mainParams = NameValue.list();
        Event profile = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
        Long channelId;
        Long tid;
        Integer type;
        String message;
        String pageurl;
        if (entry instanceof Event) {
            Event channel = (Event) entry;
            channelId = channel.ID;
            tid = channel.ID;
            type = 1;
            message = profile.getAccountName() + " shared ccdn Node";
            // URLs use the configured st_ip and the mapped external port, not localIP.
            pageurl = "http://" + AppConfiguration.get().st_ip + ":" + localPort;
        } else if (entry instanceof Chat) {
            Chat chat = (Chat) entry;
            channelId = chat.FollowingID;
            tid = chat.ID;
            type = 6;
            message = profile.getAccountName() + " shared " + chat.Title + " video";
            // The served extension follows the source: chat 42 whose PageUrl ends in .m3u8 gets
            // <st_ip>:<port>/flash/<GID>/42.m3u8, and anything else ends in .mp4.
            if (chat.PageUrl.endsWith(".m3u8")) {
                pageurl = "http://" + AppConfiguration.get().st_ip + ":" + localPort + "/flash/" + AppConfiguration.get().GID + "/" + chat.ID + ".m3u8";
            } else {
                pageurl = "http://" + AppConfiguration.get().st_ip + ":" + localPort + "/flash/" + AppConfiguration.get().GID + "/" + chat.ID + ".mp4";
            }
        } else {
            return;
        }
        mainParams.add(new NameValue("referenceid", AppConfiguration.get().GID));
        mainParams.add(new NameValue("message", message));
        mainParams.add(new NameValue("pageurl", pageurl));
        CommentProxy.getInstance().sendComment(channelId, tid, type, 90, mainParams, new CommentCallback() {
            @Override
            public void callback(Comment ccdnNode) {
                // Only the channel announcement is remembered, so closeServer deletes that
                // comment; video comments are not stored.
                if (ret == 1 && ccdnNode != null && entry instanceof Event) {
                    saveCCDNChannel(entry.getId());
                    saveCCDNComment(ccdnNode.getId());
                }
            }
        });
    }

    private void saveCCDNComment(Long id) {
        // Mode 0 is MODE_PRIVATE, and commit writes synchronously before returning.
        SharedPreferences settings = getSharedPreferences("ccdn_status", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("comment_id", id);
        editor.commit();
    }

    private synchronized void saveCCDNChannel(Long id) {
        SharedPreferences settings = getSharedPreferences("ccdn_status", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("channel_id", id);
        editor.commit();
    }

    private Long getCCDNChannelAndRemove() {
        SharedPreferences settings = getSharedPreferences("ccdn_status", 0);
        Long longValue = settings.getLong("channel_id", 0L);
        settings.edit().remove("channel_id").commit();
        return longValue;
    }

    private Long getCCDNCommentAndRemove() {
        SharedPreferences settings = getSharedPreferences("ccdn_status", 0);
        Long longValue = settings.getLong("comment_id", 0L);
        settings.edit().remove("comment_id").commit();
        return longValue;
    }

    /**
     * Same lookup as getCCDNCommentAndRemove but leaves the stored id in place; returns 0 when
     * none was saved.
     */
    private Long getCCDNComment() {
        SharedPreferences settings = getSharedPreferences("ccdn_status", 0);
        Long longValue = settings.getLong("comment_id", 0L);
        return longValue;
    }
}
