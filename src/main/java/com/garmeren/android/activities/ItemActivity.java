/*
 * Loads one chat with its comments, shows its title, author and message, lists the comments as
 * text lines and posts new comments from the input bar. onCreate reads the ids, binds the list
 * adapter to the lines field and calls loadChat. loadChat stores the chat and fills a missing
 * followingId from it. It then shows the comments that came with the chat or, when linkId points
 * elsewhere, fetches that chat's comments through loadComments. sendComment does nothing until the
 * chat is loaded, then appends the posted comment locally instead of reloading.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.CLog;

import java.util.ArrayList;
import java.util.List;

/**
 * One item: the chat, its comments and a bar to comment on it. When it was reached through a
 * linking chat (linkId), the comments are those of the linking chat.
 */
public class ItemActivity extends DefaultActivity {
    private static final String TAG = "ItemActivity";
    /**
     * Null until known: it comes from the intent when the caller passed one, otherwise from the
     * loaded chat's FollowingID.
     */
    private Long followingId;
    private Long chatId;
    /**
     * 0 means the item was not reached through a linking chat.
     */
    private long linkId;
    private Chat mChat;
    private TextView titleView;
    private TextView nameView;
    private TextView messageView;
    private EditText commentEdit;
    private ArrayAdapter<String> adapter;
    /**
     * The adapter wraps this same list, so the list view updates by changing this list and then
     * calling notifyDataSetChanged.
     */
    private final List<String> lines = new ArrayList<>();

    public static void goActivity(Activity activity, Long chatId) {
        goActivity(activity, null, chatId, 0);
    }

    public static void goActivity(Activity activity, Long followingId, Long chatId) {
        goActivity(activity, followingId, chatId, 0);
    }

    /**
     * followingId is optional and is written only when given, so onCreate can detect its absence
     * with hasExtra. chatId must be non-null because it is unboxed.
     */
    public static void goActivity(Activity activity, Long followingId, Long chatId, long linkId) {
        Intent intent = new Intent(activity, ItemActivity.class);
        if (followingId != null) {
            intent.putExtra("followingId", followingId.longValue());
        }
        intent.putExtra("chatId", chatId.longValue());
        intent.putExtra("linkId", linkId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);
        if (getIntent().hasExtra("followingId")) {
            followingId = getIntent().getLongExtra("followingId", 0);
        }
        chatId = getIntent().getLongExtra("chatId", 0);
        linkId = getIntent().getLongExtra("linkId", 0);
        titleView = (TextView) findViewById(R.id.item_title);
        nameView = (TextView) findViewById(R.id.item_name);
        messageView = (TextView) findViewById(R.id.item_message);
        commentEdit = (EditText) findViewById(R.id.item_comment_edit);
        ListView listView = (ListView) findViewById(R.id.item_comment_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines);
        listView.setAdapter(adapter);
        findViewById(R.id.item_comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        loadChat();
    }

    /** The chat whose comments are shown and added to. */
    private Long commentTarget() {
        // For example, chatId 42 with linkId 0 gives 42; with linkId 7 it gives 7.
        return linkId != 0 ? linkId : chatId;
    }

    private void loadChat() {
        ChatProxy.getInstance().getChat(chatId, true, new ChatCallback() {
            @Override
            public void callback(final Chat chat, final List<Comment> comments) {
                if (ret == 1 && chat != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mChat = chat;
                            // An id passed in by the caller takes priority over the chat's own
                            // FollowingID.
                            if (followingId == null) {
                                followingId = chat.FollowingID;
                            }
                            setActionBarTitle(chat.getTitle());
                            titleView.setText(chat.Title);
                            nameView.setText(chat.getAccountName());
                            messageView.setText(chat.Message);
                            // This is true only when no link is set, or when the link is the chat
                            // itself. The comments returned with the chat are then shown without a
                            // second request.
                            if (commentTarget().equals(chatId)) {
                                showComments(comments);
                            } else {
                                loadComments();
                            }
                        }
                    });
                } else {
                    CLog.e(TAG, "chat " + chatId + ": " + error);
                }
            }
        });
    }

    private void loadComments() {
        // Runs only after loadChat has filled followingId. It passes the same target and 6 as
        // sendComment, so listing and posting use the same arguments.
        CommentProxy.getInstance().getList(followingId, commentTarget(), 6, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                // On failure the list stays as it was, empty.
                if (ret == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showComments(comments);
                        }
                    });
                }
            }
        });
    }

    private void showComments(List<Comment> comments) {
        lines.clear();
        for (Comment comment : comments) {
            lines.add(line(comment));
        }
        adapter.notifyDataSetChanged();
    }

    private static String line(Comment comment) {
        String name = comment.getAccountName();
        // For example, name Ann and message hi give "Ann: hi"; with no name the line is just "hi".
        return TextUtils.isEmpty(name) ? comment.Message : name + ": " + comment.Message;
    }

    private void sendComment() {
        String text = commentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, R.string.item_comment_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Until loadChat succeeds, followingId may still be missing, so the send is ignored and
        // the typed text stays in the field.
        if (mChat == null) {
            return;
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", text));
        CommentProxy.getInstance().sendComment(followingId, commentTarget(), 6, Comment.COMMENTTYPE_GENERIC, params,
                new CommentCallback() {
                    @Override
                    public void callback(final Comment comment) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1 && comment != null) {
                                    commentEdit.setText("");
                                    // Appended locally so the new comment shows without fetching
                                    // the comments again; on failure the text stays in the field
                                    // for another try.
                                    lines.add(line(comment));
                                    adapter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(ItemActivity.this, R.string.item_comment_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
    }
}
