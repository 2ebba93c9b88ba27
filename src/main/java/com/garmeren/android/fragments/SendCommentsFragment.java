/*
 * Shows a channel's comments in a RecyclerView and sends new ones to the same channel. The view is
 * built in onCreateView and the load starts in onViewCreated, so the list and adapter exist before
 * any reply arrives. The comments list is shared with CommentAdapter, which reads it by position.
 * Every change to that list runs on the UI thread and is followed by an adapter notification. A
 * full load replaces the list in reverse order, while a sent comment is appended at the end and
 * scrolled into view.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;

import java.util.ArrayList;
import java.util.List;

/**
 * The comment pane of a place: the comments on the channel, newest last, and a box to add one.
 */
public class SendCommentsFragment extends Fragment {
    private static final String TAG = "SendCommentsFragment";
    /**
     * Keys under which newInstance stores its two values in the arguments.
     */
    private static final String CHANNEL_ID = "CHANNEL_ID";
    private static final String FROM = "FROM";

    private Long mChannelId;
    private RecyclerView listView;
    private EditText commentEdit;
    /**
     * Backing list read directly by CommentAdapter. It must only change on the UI thread together
     * with a notify call, or the RecyclerView and the list can disagree.
     */
    private final List<Comment> comments = new ArrayList<>();
    private CommentAdapter adapter;

    /**
     * from tells where the pane is shown (0: under a place's map).
     */
    public static SendCommentsFragment newInstance(Long channelId, int from) {
        SendCommentsFragment fragment = new SendCommentsFragment();
        Bundle args = new Bundle();
        args.putLong(CHANNEL_ID, channelId);
        args.putInt(FROM, from);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, so the ID is set before onViewCreated starts the load and before any
        // send.
        mChannelId = getArguments().getLong(CHANNEL_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_comments, container, false);
        listView = (RecyclerView) view.findViewById(R.id.comment_list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new CommentAdapter();
        listView.setAdapter(adapter);
        commentEdit = (EditText) view.findViewById(R.id.comment_edit);
        view.findViewById(R.id.comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadComments();
    }

    private void loadComments() {
        // The channel ID fills both of the first two places, with Comment.TYPE_EVENT. The reply is
        // used only when ret is 1, the list is non-null and the fragment is still attached.
        CommentProxy.getInstance().getList(mChannelId, mChannelId, Comment.TYPE_EVENT, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> list) {
                if (ret == 1 && list != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            comments.clear();
                            // Copies the reply back to front: a reply [c3, c2, c1] becomes [c1,
                            // c2, c3], so the reply's first item ends up at the bottom of the
                            // pane.
                            for (int i = list.size() - 1; i >= 0; i--) {
                                comments.add(list.get(i));
                            }
                            adapter.notifyDataSetChanged();
                            // For an empty list, size - 1 is -1, so Math.max keeps the scroll
                            // position at 0.
                            listView.scrollToPosition(Math.max(0, comments.size() - 1));
                        }
                    });
                }
            }
        });
    }

    private void sendComment() {
        String text = commentEdit.getText().toString().trim();
        // Blank or all-space input is dropped without any message and no request is made.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", text));
        // Sent to the same channel ID in both places with TYPE_EVENT and COMMENTTYPE_GENERIC; the
        // text travels as the "message" parameter.
        CommentProxy.getInstance().sendComment(mChannelId, mChannelId, Comment.TYPE_EVENT, Comment.COMMENTTYPE_GENERIC, params, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The box is cleared only on success, so after a failure the typed
                            // text stays for another try.
                            if (ret == 1 && comment != null) {
                                commentEdit.setText("");
                                comments.add(comment);
                                // The new comment is last, at index size - 1; notifying a single
                                // insert updates that row alone instead of rebinding the whole
                                // list.
                                adapter.notifyItemInserted(comments.size() - 1);
                                listView.scrollToPosition(comments.size() - 1);
                            } else {
                                Toast.makeText(getActivity(), R.string.feed_comment_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the fragment's comments list directly, so its count and rows follow each change made
     * to that list.
     */
    private class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_comment, parent, false);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; the row's
            // text views are looked up again on each bind.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Comment comment = comments.get(position);
            String name = comment.getAccountName();
            ((TextView) holder.itemView.findViewById(R.id.comment_name)).setText(name);
            ((TextView) holder.itemView.findViewById(R.id.comment_text)).setText(comment.Message);
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }
    }
}
