/*
 * Posts a question to one account. goActivity passes the channel and account ids as extras, and
 * onCreate reads them back, wires the submit button and fetches the account's profile to show its
 * name. submit sends the trimmed question through ChatProxy. Both network callbacks switch to the
 * UI thread before touching views. On success the new chat is posted on the EventBus and the
 * screen closes; on failure the button is enabled again so the user can retry.
 */
package com.garmeren.module.ama;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;

import java.util.List;

/**
 * "Ask me anything": the user writes a question to one account. It is posted as a type-16 (AMA)
 * chat in the AMA channel, addressed ("to") to that account.
 */
public class AmaActivity extends DefaultActivity {
    private Long mChannelId;
    private Long mAccountId;
    private TextView nameView;
    private EditText questionEditBox;
    private View submitBtn;

    /**
     * accountId is unboxed for the extra, so the caller must pass a non-null Long.
     */
    public static void goActivity(Activity activity, long channelId, Long accountId) {
        Intent intent = new Intent(activity, AmaActivity.class);
        intent.putExtra("channelId", channelId);
        intent.putExtra("accountId", accountId.longValue());
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ama);
        // Without a channelId extra, Event.EVENT_AMA is used as the channel; without an accountId
        // extra, 0 is used.
        mChannelId = getIntent().getLongExtra("channelId", Event.EVENT_AMA);
        mAccountId = getIntent().getLongExtra("accountId", 0);
        setActionBarTitle(getString(R.string.ama_title));
        nameView = (TextView) findViewById(R.id.ama_name_view);
        questionEditBox = (EditText) findViewById(R.id.ama_question_edit);
        submitBtn = findViewById(R.id.ama_submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Only a ret of 1 with a non-null user fills in the name; otherwise the view keeps its
        // layout text, and the question can still be sent.
        UserProxy.getInstance().getProfile(mAccountId, new EventCallback() {
            @Override
            public void callback(final Event user) {
                if (ret == 1 && user != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nameView.setText(getString(R.string.ama_ask_who, user.getAccountName()));
                        }
                    });
                }
            }
        });
    }

    private void submit() {
        String question = questionEditBox.getText().toString().trim();
        // Input that is only whitespace trims to empty and is rejected with a prompt, without any
        // request.
        if (TextUtils.isEmpty(question)) {
            Toast.makeText(this, R.string.ama_enter_question, Toast.LENGTH_SHORT).show();
            return;
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", question));
        params.add(new NameValue("to", mAccountId));
        params.add(new NameValue("type", Chat.TYPE_AMA));
        // Disabled before the request so a second tap can't send the question twice; only the
        // failure branch enables it again, since success finishes the activity.
        submitBtn.setEnabled(false);
        ChatProxy.getInstance().chatApi(mChannelId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && chat != null) {
                            // Other screens learn of the new chat through the bus before this one
                            // finishes.
                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            Toast.makeText(AmaActivity.this, R.string.form_post_success, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            submitBtn.setEnabled(true);
                            Toast.makeText(AmaActivity.this, R.string.form_post_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
