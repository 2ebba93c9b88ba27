/*
 * Shows one room's conversation and sends messages to it. onCreate reads the ids and the mode from
 * the arguments and registers on the event bus. onViewCreated calls joinRoom, and a successful
 * join triggers loadChats and, for call or reception rooms, startCall. Text and uploaded pictures
 * go through postChat, which appends the returned chat to the chats list. loadChats replaces that
 * list, also when bus events ask for a reload. chats is the only backing list of ChatAdapter and
 * is changed only on the UI thread.
 */
package com.garmeren.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.RefreshChatItemListEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.CommentActionBar;
import com.garmeren.android.view.PeopleInfoPopup;
import com.garmeren.android.view.room.BroadcastChatViewHolder;
import com.garmeren.android.view.room.rtc.RTCController;
import com.squareup.picasso.Picasso;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One room: joins it, lists its chats (oldest at the top) and posts messages and pictures from
 * the comment bar. A call room (callId 0 video, 1 audio) rings the other member through
 * RTCController; a reception room shows the incoming call.
 */
public class RoomFragment extends Fragment implements RoomActivity.OnBackPress {
    private static final String TAG = "RoomFragment";
    private static final int PAGE_SIZE = 50;

    private Long channelId;
    private Long roomId;
    /**
     * Points sent with every chat posted from this fragment when the value is above zero; the call
     * and reception factories set it to 0.
     */
    private int cashPoint;
    /**
     * -1 means the room is not an outgoing call; otherwise startCall treats 0 as video and any
     * other value as audio.
     */
    private int callId = -1;
    /**
     * Uses the same values for an incoming call; each factory sets at most one of callId and
     * receptId.
     */
    private int receptId = -1;

    /**
     * Set once the join succeeds; the bus-driven reloads do nothing while it is null.
     */
    private Like mLike;
    /**
     * Backing list of ChatAdapter, with the oldest chat first.
     */
    private final List<Chat> chats = new ArrayList<>();
    private RecyclerView listView;
    private ChatAdapter adapter;
    private CommentActionBar actionBar;

    /**
     * A plain room with no call, where cashPoint is sent with each post.
     */
    public static Fragment newNormalInstance(Long channelId, Long roomId, int cashPoint) {
        return create(channelId, roomId, cashPoint, -1, -1);
    }

    public static Fragment newCallInstance(Long channelId, Long roomId, int callId) {
        return create(channelId, roomId, 0, callId, -1);
    }

    public static Fragment newReceptInstance(Long channelId, Long roomId, int receptId) {
        return create(channelId, roomId, 0, -1, receptId);
    }

    /**
     * putLong unboxes the Long ids, so a null channelId or roomId throws here.
     */
    private static Fragment create(Long channelId, Long roomId, int cashPoint, int callId, int receptId) {
        RoomFragment fragment = new RoomFragment();
        Bundle args = new Bundle();
        args.putLong("channelid", channelId);
        args.putLong("roomid", roomId);
        args.putInt("cash", cashPoint);
        args.putInt("callId", callId);
        args.putInt("receptId", receptId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        channelId = args.getLong("channelid");
        roomId = args.getLong("roomid");
        cashPoint = args.getInt("cash");
        // The -1 defaults keep a bundle without these keys in normal mode.
        callId = args.getInt("callId", -1);
        receptId = args.getInt("receptId", -1);
        // Paired with the unregister in onDestroy; the subscribers act only after joinRoom has set
        // mLike.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room, container, false);
        listView = (RecyclerView) view.findViewById(R.id.room_chat_list);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        // Rows fill from the bottom up, so a short conversation sits just above the comment bar.
        manager.setStackFromEnd(true);
        listView.setLayoutManager(manager);
        adapter = new ChatAdapter();
        listView.setAdapter(adapter);

        actionBar = CommentActionBar.factory(getActivity(), null, null, new CommentActionBar.ActionCallback() {
            @Override
            public void callback(int actionType, int result, String str) {
                // Text is sent as the message parameter. Camera and album both open the photo
                // picker, whose result is handled in onActivityResult.
                if (actionType == CommentActionBar.ACTION_TEXT) {
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("message", str));
                    postChat(params);
                } else if (actionType == CommentActionBar.ACTION_CAMERA || actionType == CommentActionBar.ACTION_ALBUM) {
                    PickPhotoActivity.pickPhoto(getActivity(), 1);
                }
            }
        });
        ((FrameLayout) view.findViewById(R.id.room_action_bar_layout)).addView(actionBar.getView());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The join runs only after the view exists, because its callback goes on to fill the
        // adapter.
        joinRoom();
    }

    /**
     * Joins the room (":+") and then loads its chats; a call or reception room starts the call.
     */
    private void joinRoom() {
        // If ret is not 1 or no like comes back, no chats are loaded and no call starts.
        LikeProxy.getInstance().getLike(channelId, roomId, ":+", true, new LikeCallback() {
            @Override
            public void callback(final Like like) {
                if (ret == 1 && like != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLike = like;
                            loadChats();
                            // The call starts only after a successful join, either on the caller
                            // side (callId) or on the receiving side (receptId).
                            if (callId > -1 || receptId > -1) {
                                startCall();
                            }
                        }
                    });
                }
            }
        });
    }

    private void loadChats() {
        // Fetches the first PAGE_SIZE (50) chats at offset 0.
        LikeProxy.getInstance().getSpecialChats(roomId, PAGE_SIZE, 0, new ChatCallback() {
            @Override
            public void callback(final List<Chat> list) {
                if (ret == 1 && list != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list is replaced rather than merged, so a reload also drops
                            // chats that postChat added locally and shows what the server
                            // returned.
                            chats.clear();
                            chats.addAll(list);
                            // The server gives newest first; the room shows the newest at the bottom.
                            Collections.reverse(chats);
                            adapter.notifyDataSetChanged();
                            // The list scrolls only when it has at least one row, since an empty
                            // list has no last position.
                            if (chats.size() > 0) {
                                listView.scrollToPosition(chats.size() - 1);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts a chat into the room; a paid room (cashPoint > 0) sends its points with it.
     */
    private void postChat(List<NameValue> params) {
        // Example: cashPoint 5 adds cashpoints=5 to the parameters, while 0 or less adds nothing.
        if (cashPoint > 0) {
            params.add(new NameValue("cashpoints", cashPoint));
        }
        ChatProxy.getInstance().chatApi(roomId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                if (getActivity() == null) {
                    return;
                }
                // The status is read into a final local now, before the Runnable runs later on the
                // UI thread.
                final int result = ret;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == 1 && chat != null) {
                            // The new chat goes at the end, the newest position, and only that row
                            // is reported as inserted.
                            chats.add(chat);
                            adapter.notifyItemInserted(chats.size() - 1);
                            listView.scrollToPosition(chats.size() - 1);
                        } else if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.room_send_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Request 2 (PickPhotoActivity, forwarded by RoomActivity on RESULT_OK): uploads the picture
     * and posts it as a chat.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or a missing result is ignored, and only the first picked photo
        // is sent.
        if (requestCode != 2 || data == null) {
            return;
        }
        String[] photos = data.getStringArrayExtra("photos");
        if (photos == null || photos.length == 0) {
            return;
        }
        // Example: room 42 and account 7 give "file/42/7-" followed by the value of Util.getUnique
        // and ".img".
        String key = "file/" + roomId + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + Util.getUnique() + ".img";
        new TransferMgr(getActivity()).upload(key, photos[0], new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String localPath, String key) {
                List<NameValue> params = NameValue.list();
                // The chat points to the uploaded object through the transfer domain plus the key,
                // with an empty message text.
                params.add(new NameValue("fileurl", "http://" + TransferConfig.get().getS3Domain() + "/" + key));
                params.add(new NameValue("message", ""));
                postChat(params);
            }

            @Override
            public void onFailure(Long id) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.room_send_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Rings (callId) or shows the incoming call (receptId) with the other member of the room.
     */
    private void startCall() {
        // local is true on the caller side, and isVideo comes from whichever id is set: callId 0
        // gives an outgoing video call and receptId 1 an incoming audio call.
        final boolean local = callId > -1;
        final boolean isVideo = (local ? callId : receptId) == 0;
        LikeProxy.getInstance().getMembers(channelId, roomId, true, new CommentListCallback() {
            @Override
            public void callback(List<Comment> members) {
                Comment other = null;
                if (ret == 1 && members != null) {
                    for (Comment member : members) {
                        // Account ids are compared by absolute value, so a negated host id still
                        // counts as the host; when several members differ from the host, the last
                        // one in the list is used.
                        if (Math.abs(member.AccountID) != Math.abs(AppConfiguration.get().ACCOUNT_ID)) {
                            other = member;
                        }
                    }
                }
                // No call starts when the fetch failed, no other member was found or the fragment
                // is detached.
                if (other == null || getActivity() == null) {
                    return;
                }
                final Comment peer = other;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The call's room name is "room" plus the room id, for example "room42",
                        // and the application context is used instead of the activity.
                        RTCController.newCall(getActivity().getApplicationContext(), peer.AccountID,
                                Util.getShortName(peer.m_FirstName, peer.m_LastName), "room" + roomId, local, isVideo,
                                new RTCController.RTCActionCallback() {
                                    @Override
                                    public void localAccept(boolean isVideo) {
                                        CLog.i(TAG, "call accepted in room " + roomId);
                                    }

                                    @Override
                                    public void localHangup(boolean isVideo) {
                                        CLog.i(TAG, "call hung up in room " + roomId);
                                    }

                                    @Override
                                    public void localClosed() {
                                    }
                                });
                    }
                });
            }
        });
    }

    @Subscribe
    public void whenChatChanged(ChatChangedEvent ev) {
        // Only ChatChangedEvent type 3 reloads the list, and only after the room has been joined.
        if (ev.type == 3 && mLike != null) {
            loadChats();
        }
    }

    @Subscribe
    public void whenRefresh(RefreshChatItemListEvent ev) {
        // Every refresh request reloads the list once the room has been joined.
        if (mLike != null) {
            loadChats();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_room, menu);
    }

    @Override
    public boolean onBackPress() {
        // Returns true for every back press.
        return true;
    }

    @Override
    public void onDestroy() {
        // Unregisters from the bus that onCreate registered with.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    private class ChatHolder extends RecyclerView.ViewHolder {
        private ImageView headIconView;
        private TextView nameView;
        private TextView messageView;
        private ImageView photoView;

        ChatHolder(View view) {
            super(view);
            headIconView = (ImageView) view.findViewById(R.id.head_icon_view);
            nameView = (TextView) view.findViewById(R.id.user_name_view);
            messageView = (TextView) view.findViewById(R.id.message_view);
            photoView = (ImageView) view.findViewById(R.id.photo_view);
        }

        /**
         * Every view, listener and visibility is set on each bind, because a holder is reused for
         * other chats.
         */
        void bind(final Chat chat) {
            headIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Another sender's face shows that account's card.
                    if (Math.abs(chat.AccountID) != Math.abs(AppConfiguration.get().ACCOUNT_ID)) {
                        PeopleInfoPopup.showCard(getActivity(), chat.AccountID);
                    }
                }
            });
            // The face is loaded at the icon view's layout width, with the sender's short name and
            // a background color derived from the account id.
            FaceLoader.load(getActivity(), chat.AccountID, Util.getShortName(chat.m_FirstName, chat.m_LastName),
                    Util.getBackgroundColor(chat.AccountID), headIconView.getLayoutParams().width, headIconView);
            nameView.setText(chat.getAccountName());
            messageView.setText(chat.getContent());
            // The text view is hidden when the content is empty, so a chat with only a picture
            // shows just the photo.
            messageView.setVisibility(TextUtils.isEmpty(chat.getContent()) ? View.GONE : View.VISIBLE);
            if (TextUtils.isEmpty(chat.FileUrl)) {
                photoView.setVisibility(View.GONE);
            } else {
                photoView.setVisibility(View.VISIBLE);
                // The stored FileUrl goes through TransferMgr.signUrl before Picasso loads it into
                // the photo view.
                Picasso.with(getActivity()).load(TransferMgr.signUrl(chat.FileUrl)).into(photoView);
            }
        }
    }

    private class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Integer.valueOf(14).equals stays false for a chat whose Type is null instead of throwing
         * on unboxing; every type other than 14 uses the normal row.
         */
        @Override
        public int getItemViewType(int position) {
            // A broadcast (type 14) has its own row.
            return Integer.valueOf(14).equals(chats.get(position).Type) ? 14 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 14) {
                return new BroadcastChatViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.room_chat_broadcast, parent, false), false);
            }
            return new ChatHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.room_chat_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Choosing by holder class matches the view type that onCreateViewHolder picked for
            // the row.
            if (holder instanceof BroadcastChatViewHolder) {
                ((BroadcastChatViewHolder) holder).bindData(chats.get(position));
            } else {
                ((ChatHolder) holder).bind(chats.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return chats.size();
        }
    }
}
