/*
 * Builds the broadcast control layer and keeps it in step with data pushed from outside.
 * onCreateView calls initActionInfoView to inflate contentView and wire the buttons, then binds
 * the comment list, bar and send button found in that layout, and applies the settings from
 * setParams. Each button only posts an event on the shared bus; the recorder side acts on it.
 * refreshData, refreshTime and upDateLiveCount move their view work to the UI thread through
 * realActivity, and sendComment posts through CommentProxy and appends the comment it gets back.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.broadcast.ChangeCameraLensEvent;
import com.garmeren.android.events.broadcast.ChangeFilterEvent;
import com.garmeren.android.events.broadcast.ChangeMediaSourceEvent;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.broadcast.OpenFullScreenEvent;
import com.garmeren.android.events.broadcast.SwitchMuteEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The controls over a running broadcast: the time on air, the viewer count, the comments with
 * an input bar, and the buttons for close, lens, filter, mute, screen and full screen, each posted
 * as its bus event for the recorder. A subclass may bring its own view in initActionInfoView; it
 * holds the comment views bound here (comment_list_view, a RecyclerView; comment_bar,
 * comment_edit_box, send_comment_btn) as fragment_broadcast_ui does.
 */
public class MainBroadcastUIFragment extends Fragment {
    private static final String TAG = "MainBroadcastUIFragment";
    /**
     * The filter button cycles through indexes 0 to 4; CameraBroadcastFragment.applyFilter treats
     * 0 as no effect.
     */
    private static final int FILTER_COUNT = 5;

    protected RelativeLayout contentView;
    /**
     * Set in onAttach and again by setChatId; the callbacks use it to reach the UI thread.
     */
    protected Activity realActivity;
    protected Event channel;
    protected Chat chat;
    /**
     * Needed for sending: sendComment does nothing while it is null.
     */
    protected Long chatId;
    /**
     * Starts true, so the comment bar shows until setParams turns comments off.
     */
    private boolean canComment = true;
    private int filter;
    private int recordMode;
    private boolean mute;
    private TextView timeView;
    private TextView viewerCountView;
    private View commentBar;
    private EditText commentEdit;
    private RecyclerView commentList;
    /**
     * Comment lines in display order, oldest first; the adapter reads this list directly, so it is
     * changed only on the UI thread and followed by a notify.
     */
    private final List<String> lines = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is broadcast_comment_item, whose root must be a TextView, since
            // onBindViewHolder casts itemView to one.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_comment_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(lines.get(position));
        }

        @Override
        public int getItemCount() {
            return lines.size();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        realActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from onCreate to onDestroy.
        EventBus.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initActionInfoView must set contentView to a layout holding the comment views; an
        // override that leaves it null or omits them fails at the lookups below.
        initActionInfoView(inflater, container);
        // The comments and their input bar, in whichever layout initActionInfoView inflated.
        commentBar = contentView.findViewById(R.id.comment_bar);
        commentEdit = (EditText) contentView.findViewById(R.id.comment_edit_box);
        commentList = (RecyclerView) contentView.findViewById(R.id.comment_list_view);
        commentList.setAdapter(adapter);
        contentView.findViewById(R.id.send_comment_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        // Applies any values setParams stored before the view existed.
        applyParams();
        return contentView;
    }

    public void initActionInfoView(LayoutInflater inflater, ViewGroup container) {
        contentView = (RelativeLayout) inflater.inflate(R.layout.fragment_broadcast_ui, container, false);
        timeView = (TextView) contentView.findViewById(R.id.record_time_view);
        viewerCountView = (TextView) contentView.findViewById(R.id.viewer_count_view);
        contentView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // realActivity must be set, by onAttach or setChatId, before this button is
                // tapped.
                CloseBtnActionEvent ev = new CloseBtnActionEvent();
                ev.hashId = realActivity.hashCode();
                EventBus.getBus().post(ev);
            }
        });
        contentView.findViewById(R.id.switch_lens_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new ChangeCameraLensEvent());
            }
        });
        contentView.findViewById(R.id.switch_filter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles 0, 1, 2, 3, 4 and back to 0, since (4 + 1) % 5 is 0; a value above 4 from
                // setParams comes back into range, so 7 becomes 3.
                filter = (filter + 1) % FILTER_COUNT;
                ChangeFilterEvent ev = new ChangeFilterEvent();
                ev.cameraFilter = filter;
                EventBus.getBus().post(ev);
            }
        });
        contentView.findViewById(R.id.switch_mute_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state follows mute, so its look can show the current
                // state.
                mute = !mute;
                v.setSelected(mute);
                SwitchMuteEvent ev = new SwitchMuteEvent();
                ev.muteFlag = mute;
                EventBus.getBus().post(ev);
            }
        });
        contentView.findViewById(R.id.switch_screen_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeMediaSourceEvent ev = new ChangeMediaSourceEvent();
                ev.mMediaSource = 1;
                EventBus.getBus().post(ev);
            }
        });
        contentView.findViewById(R.id.fullscreen_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new OpenFullScreenEvent(true));
            }
        });
    }

    /**
     * A null chat keeps the earlier one, while the channel is always replaced.
     */
    public void setData(Event channel, Chat chat) {
        this.channel = channel;
        if (chat != null) {
            this.chat = chat;
        }
    }

    public void setParams(boolean withLocation, boolean canComment, int filter, int recordMode) {
        this.canComment = canComment;
        this.filter = filter;
        this.recordMode = recordMode;
        // Before the view exists only the fields are stored; onCreateView applies them later.
        if (contentView != null) {
            applyParams();
        }
    }

    private void applyParams() {
        // timeView is null when an overriding initActionInfoView did not bind it; the buttons and
        // comment bar then keep their layout state.
        if (timeView == null) {
            return;
        }
        // Lens and filter buttons need a camera, so they show only in record mode 0, the video
        // mode in CameraBroadcastFragment.
        int video = recordMode == 0 ? View.VISIBLE : View.GONE;
        contentView.findViewById(R.id.switch_lens_btn).setVisibility(video);
        contentView.findViewById(R.id.switch_filter_btn).setVisibility(video);
        showCommentActionBar(canComment);
    }

    public void setChatId(Activity activity, Long chatId) {
        this.realActivity = activity;
        this.chatId = chatId;
    }

    /**
     * Shows the chat's viewer count and, when comments are given (newest first), shows them in
     * place of the earlier ones.
     */
    public void refreshData(Chat c, final List<Comment> comments) {
        // The viewer count is updated even when comments is null.
        if (c != null) {
            chat = c;
            upDateLiveCount(c);
        }
        if (comments == null || realActivity == null) {
            return;
        }
        // Run on the UI thread because lines backs the adapter.
        realActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list is replaced, not merged: comments [c3, c2, c1] become lines c1, c2, c3.
                lines.clear();
                // The backend sends the newest first; the list shows it at the bottom.
                for (int i = comments.size() - 1; i >= 0; i--) {
                    lines.add(line(comments.get(i)));
                }
                adapter.notifyDataSetChanged();
                if (commentList != null) {
                    // Keeps the newest line in view at the bottom.
                    commentList.scrollToPosition(lines.size() - 1);
                }
            }
        });
    }

    /**
     * sec is the time on air in seconds.
     */
    public void refreshTime(final int sec, int n) {
        // Skipped when the time view was not bound or no activity is known.
        if (timeView == null || realActivity == null) {
            return;
        }
        realActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeView.setText(DateUtil.getDurationTime(sec));
            }
        });
    }

    public void showCommentActionBar(boolean isShow) {
        if (commentBar != null) {
            // Both the caller's flag and canComment must be true, so showCommentActionBar(true)
            // cannot show the bar while comments are off.
            commentBar.setVisibility(isShow && canComment ? View.VISIBLE : View.GONE);
        }
    }

    public void upDateLiveCount(final Chat chat) {
        if (viewerCountView == null || realActivity == null) {
            return;
        }
        realActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Concatenated into a String, so setText shows the count as text.
                viewerCountView.setText(chat.ViewerCount + "");
            }
        });
    }

    private static String line(Comment comment) {
        String name = comment.getAccountName();
        // With an empty account name only the message is shown; otherwise the line reads "name:
        // message".
        return TextUtils.isEmpty(name) ? comment.Message : name + ": " + comment.Message;
    }

    private void sendComment() {
        final String text = commentEdit.getText().toString().trim();
        // Blank text or no chatId sends nothing and leaves the box as it is.
        if (TextUtils.isEmpty(text) || chatId == null) {
            return;
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", text));
        // Taken from the chat when one is set, else the channel's ID, else null.
        Long followingId = chat != null ? chat.FollowingID : channel != null ? channel.ID : null;
        CommentProxy.getInstance().sendComment(followingId, chatId, 6, Comment.COMMENTTYPE_GENERIC, params, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                // The result touches views and lines, so it is handled on the UI thread through
                // realActivity.
                realActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success the box is cleared and only the new line is appended; the
                        // next refreshData replaces the whole list again.
                        if (ret == 1 && comment != null) {
                            commentEdit.setText("");
                            lines.add(line(comment));
                            adapter.notifyItemInserted(lines.size() - 1);
                        } else {
                            // On failure the typed text stays in the box, and a toast reports the
                            // failure.
                            CLog.e(TAG, "comment on chat " + chatId + " failed");
                            Toast.makeText(realActivity, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
