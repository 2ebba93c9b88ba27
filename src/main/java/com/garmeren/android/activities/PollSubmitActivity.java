package com.garmeren.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.Util;
import com.garmeren.module.zorro.event.PhotoPreviewFragmentEvent;
import com.garmeren.module.zorro.event.ZorroChangeFragmentEvent;
import com.garmeren.module.zorro.fragment.PhotoPollFragment;
import com.garmeren.module.zorro.fragment.PollSelectFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a poll (mode 17) or a quiz (mode 18) in a channel: PollSelectFragment chooses the photo
 * or text kind, PhotoPollFragment or the text form here takes the question, its options and (for
 * a quiz) the answer. The result is a chat of type 50: options in ExtraInfo "#1=..#2=..", their
 * count in SubType, the answer in PhotoID; its Radius (geocode "0,0,r") tells photo cards (r != 0)
 * from text cards.
 */
public class PollSubmitActivity extends DefaultActivity {
    private static final int MODE_QUIZ = 18;
    private int mode;
    private long channelId;
    private int radius;
    private int selection;
    private int photoid;
    private Fragment current;
    private View textForm;
    private EditText questionEdit;
    private EditText descriptionEdit;
    private final EditText[] optionEdits = new EditText[4];
    private EditText answerEdit;
    private ProgressDialog progress;

    public static void doMarchForm(Activity activity, int mode, Long channelId, int radius, int selection, int photoid) {
        Intent intent = new Intent(activity, PollSubmitActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("channelId", channelId.longValue());
        intent.putExtra("radius", radius);
        intent.putExtra("selection", selection);
        intent.putExtra("photoid", photoid);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poll_submit);
        mode = getIntent().getIntExtra("mode", 17);
        channelId = getIntent().getLongExtra("channelId", 0);
        radius = getIntent().getIntExtra("radius", 0);
        selection = Math.max(2, Math.min(4, getIntent().getIntExtra("selection", 4)));
        photoid = getIntent().getIntExtra("photoid", 0);
        setActionBarTitle(getString(mode == MODE_QUIZ ? R.string.poll_quiz_title : R.string.poll_poll_title));
        textForm = findViewById(R.id.poll_text_form);
        questionEdit = (EditText) findViewById(R.id.poll_question_edit);
        descriptionEdit = (EditText) findViewById(R.id.poll_description_edit);
        int[] ids = {R.id.poll_option1_edit, R.id.poll_option2_edit, R.id.poll_option3_edit, R.id.poll_option4_edit};
        for (int i = 0; i < 4; i++) {
            optionEdits[i] = (EditText) findViewById(ids[i]);
            optionEdits[i].setVisibility(i < selection ? View.VISIBLE : View.GONE);
        }
        answerEdit = (EditText) findViewById(R.id.poll_answer_edit);
        answerEdit.setVisibility(mode == MODE_QUIZ ? View.VISIBLE : View.GONE);
        if (photoid > 0) {
            answerEdit.setText(String.valueOf(photoid));
        }
        findViewById(R.id.poll_text_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitText();
            }
        });
        EventBus.getBus().register(this);
        show(PollSelectFragment.newInstance(mode == MODE_QUIZ ? PollSelectFragment.FRAGMENT_QUZI : PollSelectFragment.FRAGMENT_POLL), false);
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    private void show(Fragment fragment, boolean back) {
        current = fragment;
        textForm.setVisibility(View.GONE);
        findViewById(R.id.poll_container).setVisibility(View.VISIBLE);
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(R.id.poll_container, fragment);
        if (back) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /** 1 photo poll, 3 photo quiz: PhotoPollFragment; 0 text poll, 2 text quiz: the text form. */
    @Subscribe
    public void whenChangeFragment(ZorroChangeFragmentEvent ev) {
        if (ev.flag == PollSelectFragment.FRAGMENT_PHOTO_PULL || ev.flag == PollSelectFragment.FRAGMENT_PHOTO_QUZI) {
            show(PhotoPollFragment.newInstance(ev.flag, selection), true);
        } else {
            textForm.setVisibility(View.VISIBLE);
            findViewById(R.id.poll_container).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        if (textForm.getVisibility() == View.VISIBLE) {
            textForm.setVisibility(View.GONE);
            findViewById(R.id.poll_container).setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /** PickPhotoActivity answers the activity; the photo slots live in the fragment. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (current != null) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void submitText() {
        String question = questionEdit.getText().toString().trim();
        if (TextUtils.isEmpty(question)) {
            Toast.makeText(this, R.string.poll_enter_question, Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> options = new ArrayList<>();
        for (int i = 0; i < selection; i++) {
            String option = optionEdits[i].getText().toString().trim();
            if (TextUtils.isEmpty(option)) {
                Toast.makeText(this, R.string.poll_enter_options, Toast.LENGTH_SHORT).show();
                return;
            }
            options.add(option);
        }
        int answer = 0;
        if (mode == MODE_QUIZ) {
            String text = answerEdit.getText().toString().trim();
            answer = Util.isInteger(text) ? Integer.parseInt(text) : 0;
            if (answer < 1 || answer > options.size()) {
                Toast.makeText(this, R.string.poll_enter_answer, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        post(question, descriptionEdit.getText().toString().trim(), options, answer, 0);
    }

    /** The photo form is complete: its photos are uploaded, then the poll is posted. */
    @Subscribe
    public void whenPhotoPreview(PhotoPreviewFragmentEvent ev) {
        final List<String> paths = new ArrayList<>();
        int answer = 0;
        for (int i = 0; i < ev.pathString.size(); i++) {
            if (ev.pathString.get(i) != null) {
                paths.add(ev.pathString.get(i));
                if (i + 1 == ev.answerLocation) {
                    answer = paths.size();
                }
            }
        }
        progress = ProgressDialog.show(this, null, null, false, false);
        uploadPhotos(ev.question, ev.description, paths, new ArrayList<String>(), mode == MODE_QUIZ ? answer : 0);
    }

    private void uploadPhotos(final String question, final String description, final List<String> paths,
                              final List<String> urls, final int answer) {
        if (urls.size() == paths.size()) {
            post(question, description, urls, answer, radius != 0 ? radius : 1);
            return;
        }
        String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/poll-" + Util.getUnique() + ".jpg";
        new TransferMgr(this).upload(key, paths.get(urls.size()), new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String localPath, String key) {
                urls.add("http://" + TransferConfig.get().getS3Domain() + "/" + key);
                uploadPhotos(question, description, paths, urls, answer);
            }

            @Override
            public void onFailure(Long id) {
                failed();
            }
        });
    }

    private void post(String question, String description, List<String> options, int answer, int cardRadius) {
        StringBuilder extra = new StringBuilder();
        for (int i = 0; i < options.size(); i++) {
            extra.append('#').append(i + 1).append('=').append(options.get(i));
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", question));
        params.add(new NameValue("message", description));
        params.add(new NameValue("type", Chat.TYPE_QUIZ));
        params.add(new NameValue("subtype", options.size()));
        params.add(new NameValue("extrainfo", extra.toString()));
        params.add(new NameValue("photoid", answer));
        params.add(new NameValue("geocode", "0,0," + cardRadius));
        params.add(new NameValue("takentime", System.currentTimeMillis()));
        if (progress == null || !progress.isShowing()) {
            progress = ProgressDialog.show(this, null, null, false, false);
        }
        ChatProxy.getInstance().chatApi(channelId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && chat != null) {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            Toast.makeText(PollSubmitActivity.this, R.string.poll_posted, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            failed();
                        }
                    }
                });
            }
        });
    }

    private void failed() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        Toast.makeText(this, R.string.poll_failed, Toast.LENGTH_SHORT).show();
    }
}
