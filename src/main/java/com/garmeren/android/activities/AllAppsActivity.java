/*
 * Collects an app's name, description and page address for one event and posts them as a new chat
 * through ChatProxy. creatApp passes the event's id and name as extras, and onCreate reads them
 * back and wires the submit button. submit checks the input, disables the button and sends the
 * request. The callback then either announces the new chat on the EventBus and closes, or
 * re-enables the button so the user can try again.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;

import java.util.List;

/**
 * Adds an app to an "all apps" event: a chat of type 40 with the app's name, description and page
 * (opened by APPSHolder). The name and a valid page address are required.
 */
public class AllAppsActivity extends DefaultActivity {
    private Long eventId;
    private EditText nameEdit;
    private EditText descriptionEdit;
    private EditText pageEdit;
    private View submitBtn;

    /**
     * Reads event.ID with longValue(), so the event passed in must carry an ID; its DeviceName
     * becomes the screen title.
     */
    public static void creatApp(Activity activity, Event event) {
        Intent intent = new Intent(activity, AllAppsActivity.class);
        intent.putExtra("eventId", event.ID.longValue());
        intent.putExtra("name", event.DeviceName);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_apps);
        // A missing extra reads as 0 here.
        eventId = getIntent().getLongExtra("eventId", 0);
        setActionBarTitle(getIntent().getStringExtra("name"));
        nameEdit = (EditText) findViewById(R.id.app_name_edit);
        descriptionEdit = (EditText) findViewById(R.id.app_description_edit);
        pageEdit = (EditText) findViewById(R.id.app_page_edit);
        submitBtn = findViewById(R.id.app_submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        String name = nameEdit.getText().toString().trim();
        String page = pageEdit.getText().toString().trim();
        // The name is checked before the page, so with both blank the user sees the name prompt
        // first; the description may stay empty.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.app_enter_name, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Util.validateUrl(page)) {
            Toast.makeText(this, R.string.app_enter_page, Toast.LENGTH_SHORT).show();
            return;
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", name));
        params.add(new NameValue("message", descriptionEdit.getText().toString().trim()));
        params.add(new NameValue("pageurl", page));
        params.add(new NameValue("type", Chat.TYPE_APP));
        params.add(new NameValue("takentime", System.currentTimeMillis()));
        // The button stays disabled until the request answers, so repeated taps cannot post the
        // same app twice.
        submitBtn.setEnabled(false);
        ChatProxy.getInstance().chatApi(eventId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                // Toasts, the button and the otto bus, which expects the UI thread, are touched
                // only inside this runnable.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success needs both ret equal to 1 and a returned chat; any other answer
                        // counts as a failure and leaves the form open for a retry.
                        if (ret == 1 && chat != null) {
                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            Toast.makeText(AllAppsActivity.this, R.string.app_added, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            submitBtn.setEnabled(true);
                            Toast.makeText(AllAppsActivity.this, R.string.app_add_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
