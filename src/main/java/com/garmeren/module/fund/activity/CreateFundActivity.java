/*
 * Collects a name, a description and a goal amount, and posts them as one fund chat to the event
 * given when the screen was started. submit checks that the three fields are filled in and sends
 * them through ChatProxy. It then waits for the callback on the UI thread. On success it announces
 * the new chat on the EventBus and closes; on failure it lets the user try again.
 */
package com.garmeren.module.fund.activity;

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
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import java.util.List;

/**
 * Starts a fund raising in a fund channel: a type-33 chat with its name (title), what it is for
 * (message) and the goal amount (cashpoints).
 */
public class CreateFundActivity extends DefaultActivity {
    /**
     * The event the fund is posted to, read from the "eventId" extra; it is 0 when the extra is
     * missing.
     */
    private Long mEventId;
    private EditText titleEditBox;
    private EditText contentEditBox;
    private EditText goalEditBox;
    private View submitBtn;

    /**
     * eventId must not be null, because it is unboxed into the long extra that onCreate reads
     * back.
     */
    public static void createFund(Activity activity, Long eventId) {
        Intent intent = new Intent(activity, CreateFundActivity.class);
        intent.putExtra("eventId", eventId.longValue());
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_fund);
        mEventId = getIntent().getLongExtra("eventId", 0);
        setActionBarTitle(getString(R.string.fund_create_title));
        titleEditBox = (EditText) findViewById(R.id.fund_title_edit);
        contentEditBox = (EditText) findViewById(R.id.fund_content_edit);
        goalEditBox = (EditText) findViewById(R.id.fund_goal_edit);
        submitBtn = findViewById(R.id.fund_submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Checks the fields in order (title, then content, then goal) and stops at the first empty one
     * with its own message. The goal is sent as the trimmed text typed, only checked to be
     * non-empty.
     */
    private void submit() {
        String title = titleEditBox.getText().toString().trim();
        String content = contentEditBox.getText().toString().trim();
        String goal = goalEditBox.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(this, R.string.form_enter_title, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.form_enter_content, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(goal)) {
            Toast.makeText(this, R.string.fund_enter_goal, Toast.LENGTH_SHORT).show();
            return;
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        params.add(new NameValue("message", content));
        params.add(new NameValue("cashpoints", goal));
        // The type marks this chat as a fund; the goal travels as "cashpoints".
        params.add(new NameValue("type", Chat.TYPE_FUND));
        // Disables the button while the request is out, so a second tap can't post the same fund
        // twice; only the failure branch turns it back on.
        submitBtn.setEnabled(false);
        ChatProxy.getInstance().chatApi(mEventId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                // The callback may arrive off the UI thread, so the toasts, the button and
                // finish() are handled on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success needs both ret equal to 1 and a chat returned; anything else
                        // counts as a failure and keeps the form open with its text.
                        if (ret == 1 && chat != null) {
                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            Toast.makeText(CreateFundActivity.this, R.string.form_post_success, Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            submitBtn.setEnabled(true);
                            Toast.makeText(CreateFundActivity.this, R.string.form_post_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
