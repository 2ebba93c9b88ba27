/*
 * Takes a title and creates a broadcast chat on the user's own profile through ChatProxy.chatApi,
 * tagging extrainfo with the tag that matches the launch mode. On success it announces the chat on
 * the app bus and shows the push address, which is built from the configured rtmpDomain and the
 * new chat's id. The screen stays open afterwards so the address can be read.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import java.util.List;

/**
 * A live on the host's own channel fed by an external encoder ("push stream"): it creates the
 * live chat (type 14) and shows the RTMP address to push to. Mode 1 does the same for an
 * advertisement stream, mode 2 for a banner stream.
 */
public class PersonalTweetsLiveActivity extends DefaultActivity {
    /**
     * Indexed by mode: 0 gives "#push", 1 gives "#ad" and 2 gives "#banner".
     */
    private static final String[] MODE_TAGS = {"#push", "#ad", "#banner"};
    private int mode;
    private EditText titleEdit;
    private TextView urlView;
    private View startBtn;

    /**
     * This overload puts no mode extra, so onCreate reads mode 0, the plain push live.
     */
    public static void goActivity(Context context) {
        context.startActivity(new Intent(context, PersonalTweetsLiveActivity.class));
    }

    public static void goActivity(Activity activity, int mode) {
        Intent intent = new Intent(activity, PersonalTweetsLiveActivity.class);
        intent.putExtra("mode", mode);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_tweets_live);
        mode = getIntent().getIntExtra("mode", 0);
        // Any mode other than 1 or 2, including 0, uses the push-live title.
        setActionBarTitle(getString(mode == 1 ? R.string.push_live_ad : mode == 2 ? R.string.push_live_banner : R.string.push_live_title));
        titleEdit = (EditText) findViewById(R.id.push_live_title_edit);
        urlView = (TextView) findViewById(R.id.push_live_url);
        startBtn = findViewById(R.id.push_live_start_btn);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });
    }

    private void start() {
        String title = titleEdit.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(this, R.string.push_live_enter_title, Toast.LENGTH_SHORT).show();
            return;
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        params.add(new NameValue("type", Chat.TYPE_BROADCAST));
        // Out-of-range modes fall back to index 0; for example, mode 5 or -1 sends "#push". This
        // keeps the lookup inside the three-element array.
        params.add(new NameValue("extrainfo", MODE_TAGS[mode < 0 || mode > 2 ? 0 : mode]));
        params.add(new NameValue("takentime", System.currentTimeMillis()));
        // The button is re-enabled only on failure. After a success it stays disabled while the
        // address is shown, so a second tap cannot create a second live chat.
        startBtn.setEnabled(false);
        // The chat is created under PROFILE_ID from the shared configuration, which holds 0 unless
        // the configuration has set it.
        ChatProxy.getInstance().chatApi(AppConfiguration.get().PROFILE_ID, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A reply counts as a success only when ret is 1 and a chat came back.
                        // This is also the case in which the address can be built from
                        // chat.getId().
                        if (ret == 1 && chat != null) {
                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            urlView.setText(pushUrl(chat));
                        } else {
                            startBtn.setEnabled(true);
                            Toast.makeText(PersonalTweetsLiveActivity.this, R.string.push_live_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /** rtmp://<rtmpDomain>/<app>/<chatId>, the app named as the replays are (HLSRecorderActivity). */
    private static String pushUrl(Chat chat) {
        // With APP "poollive" and chat id 55, the address ends "/poollive1000/55". Any other APP,
        // including an empty one, uses "garmeren1000".
        String app = "poollive".equals(AppConfiguration.get().APP) ? "poollive1000" : "garmeren1000";
        return "rtmp://" + AppConfiguration.get().rtmpDomain + "/" + app + "/" + chat.getId();
    }
}
