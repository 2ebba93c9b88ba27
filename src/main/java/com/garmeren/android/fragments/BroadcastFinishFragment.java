/*
 * Shows the summary of a finished broadcast and lets the host replace its cover. The host injects
 * channel, live flag and chat through setters. setChat may come before or after the view exists,
 * so both it and onCreateView call show, which fills title, length, channel, replay note and
 * cover. onActivityResult previews a picked photo at once, uploads it under a key built from the
 * chat's account and id, then updates the chat's fileurl and keeps the returned chat.
 */
package com.garmeren.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FileUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * The page after a broadcast: its title, length and channel, whether a replay is kept, and the
 * cover, which a tap replaces (a picked photo, request 2, is uploaded and set as the chat's
 * fileurl). "Done" closes the screen.
 */
public class BroadcastFinishFragment extends Fragment {
    private static final int REQUEST_COVER = 2;

    private Event channel;
    /**
     * Null until setChat; show, the cover tap and onActivityResult all do nothing without it.
     */
    private Chat chat;
    private boolean live;
    private TextView titleView;
    private TextView infoView;
    private ImageView coverView;

    public static BroadcastFinishFragment newInstance() {
        return new BroadcastFinishFragment();
    }

    public void setChannel(Event channel) {
        this.channel = channel;
    }

    /**
     * true: live only, no replay is kept.
     */
    public void setLive(boolean live) {
        this.live = live;
    }

    /**
     * May be called off the UI thread, so show runs through runOnUiThread.
     */
    public void setChat(Chat chat) {
        this.chat = chat;
        // A non-null titleView means the view is built; before that, onCreateView's own show()
        // picks the chat up.
        if (titleView != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_broadcast_finish, container, false);
        titleView = (TextView) view.findViewById(R.id.title_view);
        infoView = (TextView) view.findViewById(R.id.info_view);
        coverView = (ImageView) view.findViewById(R.id.cover_image_view);
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cover can only change once a chat exists, as its id names the upload and the
                // update.
                if (chat != null) {
                    PickPhotoActivity.pickPhoto(getActivity(), 1);
                }
            }
        });
        view.findViewById(R.id.done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        show();
        return view;
    }

    private void show() {
        if (chat == null) {
            return;
        }
        titleView.setText(chat.Title);
        // The length is what the recording's replay playlist (cache/<chatId>/vod.m3u8) adds up to.
        File vod = new File(new File(FileUtil.getDirectory("cache"), String.valueOf(chat.ID)), "vod.m3u8");
        String info = DateUtil.getDurationTime(FileUtil.statisticDurationTimeInM3u8(vod));
        // Without a channel the text is just "<length>\n<replay note>"; with one it reads
        // "<length> · <account name>\n<replay note>".
        if (channel != null) {
            info += " · " + channel.getAccountName();
        }
        info += "\n" + getString(live ? R.string.broadcast_live_only : R.string.broadcast_replay_kept);
        infoView.setText(info);
        // A null or empty FileUrl leaves the layout's own image in place.
        if (chat.FileUrl != null && chat.FileUrl.length() > 0) {
            Picasso.with(getActivity()).load(TransferMgr.signUrl(chat.FileUrl)).fit().centerCrop().into(coverView);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_COVER || data == null || chat == null) {
            return;
        }
        String[] photos = data.getStringArrayExtra("photos");
        if (photos == null || photos.length == 0) {
            return;
        }
        final String path = photos[0];
        // The local preview is shown before the upload; if the upload fails it stays and a toast
        // reports the failure.
        Picasso.with(getActivity()).load(new File(path)).fit().centerCrop().into(coverView);
        // Math.abs keeps a negative AccountID from putting a minus sign in the path. Example:
        // AccountID -57 and chat 910 give "flash/57/910-cover.jpg".
        String key = "flash/" + Math.abs(chat.AccountID) + "/" + chat.ID + "-cover.jpg";
        new TransferMgr(getActivity()).upload(key, path, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String localPath, String key) {
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("fileurl", "http://" + TransferConfig.get().getS3Domain() + "/" + key));
                // A null event id with the chat's id changes this existing chat rather than
                // posting a new one.
                ChatProxy.getInstance().chatApi(null, chat.ID, params, new ChatCallback() {
                    @Override
                    public void callback(Chat c, List<Comment> comments) {
                        if (ret == 1 && c != null) {
                            // Keeping the server's copy lets a later show() use the new FileUrl;
                            // the cover view already shows the local preview, so it is not redrawn
                            // here.
                            chat = c;
                        }
                    }
                });
            }

            @Override
            public void onFailure(Long id) {
                // The failure may arrive after the fragment has left its activity, so the toast is
                // skipped then.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.tip_upload_image_file_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
