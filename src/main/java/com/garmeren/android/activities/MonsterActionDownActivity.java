/*
 * Collects a monster's name, an optional message and a points value, then creates the monster as a
 * chat under the event's id through ChatProxy.chatApi, sending along the map point passed in at
 * launch and the current time. On success it posts a ChatChangedEvent on the app bus, confirms
 * with a toast and closes. On failure it re-enables the button so the user can try again.
 */
package com.garmeren.android.activities;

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
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;

import java.util.List;

/**
 * Drops a monster (a chat of type 78) of a monster event at the map point the user zoomed in on.
 * A name is required; points are what catching it is worth.
 */
public class MonsterActionDownActivity extends DefaultActivity {
    private long eventId;
    private double lat;
    private double lng;
    private EditText titleEdit;
    private EditText contentEdit;
    private EditText pointsEdit;
    private View submitBtn;

    /**
     * This starts the activity rather than returning an instance. event.ID, lat and lng are
     * unboxed here, so each must be non-null. The event's DeviceName becomes the screen title.
     */
    public static void newInstance(Activity activity, Event event, Double lat, Double lng) {
        Intent intent = new Intent(activity, MonsterActionDownActivity.class);
        intent.putExtra("eventId", event.ID.longValue());
        intent.putExtra("name", event.DeviceName);
        intent.putExtra("lat", lat.doubleValue());
        intent.putExtra("lng", lng.doubleValue());
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monster_action_down);
        // These read back the extras newInstance stored; any extra that is absent comes back as 0.
        eventId = getIntent().getLongExtra("eventId", 0);
        lat = getIntent().getDoubleExtra("lat", 0);
        lng = getIntent().getDoubleExtra("lng", 0);
        setActionBarTitle(getIntent().getStringExtra("name"));
        ((TextView) findViewById(R.id.monster_location)).setText(lat + ", " + lng);
        titleEdit = (EditText) findViewById(R.id.monster_title_edit);
        contentEdit = (EditText) findViewById(R.id.monster_content_edit);
        pointsEdit = (EditText) findViewById(R.id.monster_points_edit);
        submitBtn = findViewById(R.id.monster_submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        String title = titleEdit.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(this, R.string.monster_enter_name, Toast.LENGTH_SHORT).show();
            return;
        }
        // The request carries the title, the trimmed message (which may be empty), the points, the
        // monster chat type, the point as "lat,lng" and the client clock in milliseconds.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        params.add(new NameValue("message", contentEdit.getText().toString().trim()));
        String points = pointsEdit.getText().toString().trim();
        // An empty points field is sent as "0". Any other text is sent trimmed, but otherwise as
        // typed.
        params.add(new NameValue("points", TextUtils.isEmpty(points) ? "0" : points));
        params.add(new NameValue("type", Chat.TYPE_MONSTER));
        params.add(new NameValue("geocode", lat + "," + lng));
        params.add(new NameValue("takentime", System.currentTimeMillis()));
        // The button stays disabled while the request runs, so a second tap cannot create a second
        // monster. It is re-enabled only on failure, because success finishes the activity.
        submitBtn.setEnabled(false);
        ChatProxy.getInstance().chatApi(eventId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                // The reply is handled through runOnUiThread because it touches views and shows
                // toasts. This also means the bus post below runs on the UI thread, which the bus
                // expects.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The request counts as a success only when ret is 1 and a chat came back.
                        // Anything else is shown as a failed drop.
                        if (ret == 1 && chat != null) {
                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            Toast.makeText(MonsterActionDownActivity.this, R.string.monster_dropped, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            submitBtn.setEnabled(true);
                            Toast.makeText(MonsterActionDownActivity.this, R.string.monster_drop_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
