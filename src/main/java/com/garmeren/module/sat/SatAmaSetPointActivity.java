/*
 * Lets an expert post the price of an AMA question together with a brief, then hands the price
 * back to the caller. setCash starts the screen for a result with the channel id. onCreate reads
 * that id back and wires the submit button. submit checks both fields, posts them through
 * ChatProxy, and then, on the UI thread, takes one of two paths: it broadcasts the new chat,
 * returns the points and closes, or it re-enables the button and reports failure.
 */
package com.garmeren.module.sat;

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
 * An expert sets the points an AMA question to them costs, with a short brief. The entry is a
 * type-96 chat in the channel (shown by SatExpertHolder as "Price" and brief, until the channel's
 * moderators approve it). Opened for a result; RESULT_OK carries "cashpoints".
 */
public class SatAmaSetPointActivity extends DefaultActivity {
    private static final int TYPE_AMA_EXPERT = 96;
    private Long mEventId;
    private EditText pointEditBox;
    private EditText briefEditBox;
    private View submitBtn;

    /**
     * eventId is unboxed with longValue(), so a null id throws NullPointerException before
     * anything is started.
     */
    public static void setCash(Activity activity, Long eventId, int requestCode) {
        Intent intent = new Intent(activity, SatAmaSetPointActivity.class);
        intent.putExtra("eventId", eventId.longValue());
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sat_ama_set_point);
        // A missing extra yields channel id 0.
        mEventId = getIntent().getLongExtra("eventId", 0);
        setActionBarTitle(getString(R.string.sat_ama_set_point_title));
        pointEditBox = (EditText) findViewById(R.id.sat_ama_point_edit);
        briefEditBox = (EditText) findViewById(R.id.sat_ama_brief_edit);
        submitBtn = findViewById(R.id.sat_ama_submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // Kept final because the callback turns the same text into the result extra.
        final String points = pointEditBox.getText().toString().trim();
        String brief = briefEditBox.getText().toString().trim();
        // Points are checked before the brief, so when both are empty only the price prompt shows.
        if (TextUtils.isEmpty(points)) {
            Toast.makeText(this, R.string.form_enter_price, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(brief)) {
            Toast.makeText(this, R.string.sat_ama_enter_brief, Toast.LENGTH_SHORT).show();
            return;
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("cashpoints", points));
        params.add(new NameValue("message", brief));
        params.add(new NameValue("type", TYPE_AMA_EXPERT));
        // Disabled while the request is in flight so a second tap cannot post twice; only the
        // failure branch turns it back on.
        submitBtn.setEnabled(false);
        ChatProxy.getInstance().chatApi(mEventId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                // The callback's work is posted with runOnUiThread because it touches views,
                // toasts and finish().
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success needs both ret of 1 and a non-null chat; anything else takes the
                        // failure branch.
                        if (ret == 1 && chat != null) {
                            // The new chat goes out on the app bus before the screen closes.
                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            Toast.makeText(SatAmaSetPointActivity.this, R.string.form_post_success, Toast.LENGTH_SHORT).show();
                            // The trimmed text is parsed back to an int, e.g. " 25 " becomes "25"
                            // and is returned as cashpoints 25.
                            setResult(RESULT_OK, new Intent().putExtra("cashpoints", Integer.parseInt(points)));
                            finish();
                        } else {
                            submitBtn.setEnabled(true);
                            Toast.makeText(SatAmaSetPointActivity.this, R.string.form_post_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
