/*
 * Collects a bot name and topic, then sends one request that creates a child of the given event
 * with the chosen bot kind as its rank. createBot packs the event id and the kind into the intent.
 * onCreate reads them back, titles the screen by kind and wires the button to create. create
 * validates and encodes the form, disables the button while the request runs, then on the UI
 * thread either closes with RESULT_OK or re-enables the button for another try.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Adds a bot to an event: a child event named by the user, whose Rank is the bot kind chosen in
 * ActivityHelper.showAddBotDialog (11 Youtube, 12 AMA, 13 Translation) and whose description is
 * what the bot works on (a Youtube link or search words, the AMA topic, the target language).
 */
public class CreateBotActivity extends DefaultActivity {
    private long eventId;
    private int botType;
    private EditText nameEdit;
    private EditText topicEdit;
    private View createBtn;

    public static void createBot(Activity activity, Long eventId, int botType) {
        Intent intent = new Intent(activity, CreateBotActivity.class);
        intent.putExtra("eventId", eventId.longValue());
        intent.putExtra("botType", botType);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_bot);
        eventId = getIntent().getLongExtra("eventId", 0);
        // A missing extra falls back to kind 11, and the title choice on the next line gives the
        // bot_youtube title to every kind other than 12 and 13.
        botType = getIntent().getIntExtra("botType", 11);
        setActionBarTitle(getString(botType == 12 ? R.string.bot_ama : botType == 13 ? R.string.bot_translation : R.string.bot_youtube));
        nameEdit = (EditText) findViewById(R.id.bot_name_edit);
        topicEdit = (EditText) findViewById(R.id.bot_topic_edit);
        createBtn = findViewById(R.id.bot_create_btn);
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create();
            }
        });
    }

    private void create() {
        String name = nameEdit.getText().toString().trim();
        // The name is required after trimming; the topic may be empty and is then sent as an empty
        // description.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.bot_enter_name, Toast.LENGTH_SHORT).show();
            return;
        }
        String fields;
        try {
            // Both user texts are URL-encoded so that spaces or ampersands cannot split the form;
            // for example, the name "My bot" becomes devicename=My+bot. Java always supports
            // UTF-8, so the catch below cannot fire in practice.
            fields = "eventid=" + eventId + "&rank=" + botType
                    + "&devicename=" + URLEncoder.encode(name, "UTF-8")
                    + "&description=" + URLEncoder.encode(topicEdit.getText().toString().trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // Stays disabled until the reply arrives, so a second tap cannot send a duplicate create
        // request.
        createBtn.setEnabled(false);
        EventProxy.getInstance().eventApi(fields, new EventCallback() {
            @Override
            public void callback(final Event event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && event != null) {
                            Toast.makeText(CreateBotActivity.this, R.string.bot_created, Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // Only the failure path re-enables the button; on success the screen
                            // finishes instead.
                            createBtn.setEnabled(true);
                            Toast.makeText(CreateBotActivity.this, R.string.bot_create_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
