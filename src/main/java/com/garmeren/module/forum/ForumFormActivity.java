package com.garmeren.module.forum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Posts a forum topic (type 29: title and message) into a forum channel. A briefcase channel lists
 * events (TimelineSearchOptionBarHelper), so there the post becomes a child event instead. The
 * match, job and market forms are this form with their own chat type and fields.
 */
public class ForumFormActivity extends DefaultActivity {
    private Long mEventId;
    private boolean mBriefcase;
    private EditText titleEditBox;
    private EditText contentEditBox;
    private View submitBtn;

    public static void doChatMsgForm(Activity activity, Long eventId, String name, boolean briefcase) {
        Intent intent = new Intent(activity, ForumFormActivity.class);
        intent.putExtra("eventId", eventId.longValue());
        intent.putExtra("name", name);
        intent.putExtra("briefcase", briefcase);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId());
        mEventId = getIntent().getLongExtra("eventId", 0);
        mBriefcase = getIntent().getBooleanExtra("briefcase", false);
        setActionBarTitle(getIntent().getStringExtra("name"));
        titleEditBox = (EditText) findViewById(R.id.forum_title_edit);
        contentEditBox = (EditText) findViewById(R.id.forum_content_edit);
        submitBtn = findViewById(R.id.forum_submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * The type of chat this form posts.
     */
    protected int chatType() {
        return Chat.TYPE_FORUM;
    }

    /**
     * The form's layout: title, content and submit under the forum ids, and any fields of its own.
     */
    protected int layoutId() {
        return R.layout.activity_forum_form;
    }

    /**
     * Adds the form's own fields after title and message; false refuses the post (with a message).
     */
    protected boolean addFields(List<NameValue> params) {
        return true;
    }

    /**
     * Adds the optional link of the given box as the post's page address.
     */
    protected void addLink(List<NameValue> params, int webBoxId) {
        String web = ((EditText) findViewById(webBoxId)).getText().toString().trim();
        if (!TextUtils.isEmpty(web)) {
            params.add(new NameValue("pageurl", web));
        }
    }

    /**
     * Refuses an empty required field with a message; otherwise sends the post.
     */
    private void submit() {
        String title = titleEditBox.getText().toString().trim();
        String content = contentEditBox.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(this, R.string.form_enter_title, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.form_enter_content, Toast.LENGTH_SHORT).show();
            return;
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        params.add(new NameValue("message", content));
        if (!addFields(params)) {
            return;
        }
        params.add(new NameValue("type", chatType()));
        submitBtn.setEnabled(false);
        if (mBriefcase) {
            EventProxy.getInstance().eventApi(eventFields(params), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            done(ret == 1 && event != null);
                        }
                    });
                }
            });
            return;
        }
        ChatProxy.getInstance().chatApi(mEventId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && chat != null) {
                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                        }
                        done(ret == 1 && chat != null);
                    }
                });
            }
        });
    }

    /**
     * The same post as a child event of the channel: title and message become the event's name
     * and description, a link its address.
     */
    private String eventFields(List<NameValue> params) {
        StringBuilder fields = new StringBuilder("parent=" + mEventId);
        try {
            for (NameValue nv : params) {
                String key = "title".equals(nv.name) ? "devicename" : "message".equals(nv.name) ? "description"
                        : "pageurl".equals(nv.name) ? "address" : nv.name;
                if (!"type".equals(key)) {
                    fields.append('&').append(key).append('=').append(URLEncoder.encode(String.valueOf(nv.value), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return fields.toString();
    }

    private void done(boolean ok) {
        if (ok) {
            Toast.makeText(this, R.string.form_post_success, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } else {
            submitBtn.setEnabled(true);
            Toast.makeText(this, R.string.form_post_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
