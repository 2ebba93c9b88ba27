/*
 * Builds one chat post for an event from one of four forms picked by the launcher: picture, short
 * video, web link or remux stream. The static do methods store the form, event id and path as
 * extras, and onCreate sets the title and preview for each form. submit checks the input and
 * assembles the request parameters. Link and remux go straight to post, while picture and video
 * are first uploaded through TransferMgr and the stored file's URL is appended to the same
 * parameter list before post sends it with ChatProxy. post and failed close the progress dialog
 * and then either finish or re-enable the form.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.MediaUtil;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * Posts into an event: a picked picture or short video (uploaded first), a web link, or a stream
 * to remux. A title is required, and a URL for the link and remux forms.
 */
public class ChatFormActivity extends DefaultActivity {
    /**
     * Form codes travel in the "form" extra; a missing extra falls back to FORM_PICTURE in
     * onCreate.
     */
    private static final int FORM_PICTURE = 0;
    private static final int FORM_SHORT_VIDEO = 1;
    private static final int FORM_LINK = 2;
    private static final int FORM_REMUX = 3;
    private int form;
    private Long eventId;
    /**
     * The local file picked for the picture and video forms; it is null for link and remux.
     */
    private String path;
    private EditText titleEdit;
    private EditText contentEdit;
    private View submitBtn;
    private ProgressDialog progress;

    public static void doPictureForm(Activity activity, Long eventId, String path) {
        go(activity, FORM_PICTURE, eventId, path);
    }

    public static void doShortVideoForm(Activity activity, Long eventId, String path) {
        go(activity, FORM_SHORT_VIDEO, eventId, path);
    }

    public static void doLinkForm(Activity activity, Long eventId) {
        go(activity, FORM_LINK, eventId, null);
    }

    public static void doRemuxForm(Activity activity, Long eventId) {
        go(activity, FORM_REMUX, eventId, null);
    }

    private static void go(Activity activity, int form, Long eventId, String path) {
        Intent intent = new Intent(activity, ChatFormActivity.class);
        intent.putExtra("form", form);
        // eventId is unboxed, so callers must pass a non-null id.
        intent.putExtra("eventId", eventId.longValue());
        intent.putExtra("path", path);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_form);
        form = getIntent().getIntExtra("form", FORM_PICTURE);
        eventId = getIntent().getLongExtra("eventId", 0);
        path = getIntent().getStringExtra("path");
        titleEdit = (EditText) findViewById(R.id.chat_form_title);
        contentEdit = (EditText) findViewById(R.id.chat_form_content);
        ImageView preview = (ImageView) findViewById(R.id.chat_form_preview);
        submitBtn = findViewById(R.id.chat_form_submit);
        if (form == FORM_PICTURE) {
            setActionBarTitle(getString(R.string.chat_form_picture));
            // The picture form loads path as a File, so path must be set for this form.
            Picasso.with(this).load(new File(path)).fit().centerInside().into(preview);
        } else if (form == FORM_SHORT_VIDEO) {
            setActionBarTitle(getString(R.string.chat_form_video));
            preview.setImageBitmap(MediaUtil.getVideoFrameImage(path));
        } else {
            // Link and remux share one layout: there is no preview and the content field asks for
            // a URL.
            setActionBarTitle(getString(form == FORM_LINK ? R.string.chat_form_link : R.string.chat_form_remux));
            preview.setVisibility(View.GONE);
            contentEdit.setHint(R.string.chat_form_url_hint);
        }
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        String title = titleEdit.getText().toString().trim();
        String content = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(this, R.string.chat_form_enter_title, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only link and remux need a valid URL in the content field; for media forms it is a free
        // message.
        if ((form == FORM_LINK || form == FORM_REMUX) && !Util.validateUrl(content)) {
            Toast.makeText(this, R.string.chat_form_enter_url, Toast.LENGTH_SHORT).show();
            return;
        }
        final List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        params.add(new NameValue("takentime", System.currentTimeMillis()));
        submitBtn.setEnabled(false);
        // A non-cancelable dialog; together with the disabled button it blocks a second submit
        // while the upload and post run.
        progress = ProgressDialog.show(this, null, null, false, false);
        if (form == FORM_LINK || form == FORM_REMUX) {
            params.add(new NameValue("type", Chat.TYPE_BROADCAST));
            // Link and remux differ only by this extrainfo tag; both send the URL as pageurl and
            // as message.
            params.add(new NameValue("extrainfo", form == FORM_LINK ? "#web" : "#remux"));
            params.add(new NameValue("pageurl", content));
            params.add(new NameValue("message", content));
            post(params);
            return;
        }
        params.add(new NameValue("message", content));
        // The key is "file/<eventId>/<account>-<unique>", with "-<w>x<h>.img" for a compressed
        // picture and the file's extension for a video, as shared files are stored.
        String key = "file/" + eventId + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + Util.getUnique();
        String upload = path;
        if (form == FORM_PICTURE) {
            // The compressed copy goes into the app's picture directory, named "post-" plus the
            // original file name, so the original file is left untouched.
            File output = new File(FileUtil.getDirectory("picture"), "post-" + new File(path).getName());
            ImageUtil.compressImage(path, output.getAbsolutePath());
            // The size is read from the compressed output, so the key holds the uploaded
            // dimensions; for example, a 1280x960 result gives a key ending "-1280x960.img".
            int[] size = ImageUtil.getImageSize(output.getAbsolutePath());
            key = key + "-" + size[0] + "x" + size[1] + ".img";
            upload = output.getAbsolutePath();
            // Pictures post as a chat with subtype 0; videos post as a broadcast whose page is the
            // uploaded file.
            params.add(new NameValue("type", Chat.TYPE_CHAT));
            params.add(new NameValue("subtype", 0));
        } else {
            key = key + FileUtil.getEXT(path);
            params.add(new NameValue("type", Chat.TYPE_BROADCAST));
            // The duration in milliseconds, 0 when it cannot be read.
            params.add(new NameValue("photoid", MediaUtil.getMediaProperty(path, 9, 0)));
        }
        new TransferMgr(this).upload(key, upload, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String localPath, String key) {
                String url = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                // params is final and captured, so the URL is appended to the list built in
                // submit; pictures send it as fileurl and videos as pageurl.
                params.add(new NameValue(form == FORM_PICTURE ? "fileurl" : "pageurl", url));
                post(params);
            }

            @Override
            public void onFailure(Long id) {
                failed();
            }
        });
    }

    private void post(List<NameValue> params) {
        // Link and remux reach this directly from submit; media forms reach it only after a
        // successful upload.
        ChatProxy.getInstance().chatApi(eventId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success needs ret equal to 1 and a returned chat; any other answer goes
                        // to failed.
                        if (ret == 1 && chat != null) {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            Toast.makeText(ChatFormActivity.this, R.string.chat_form_posted, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            failed();
                        }
                    }
                });
            }
        });
    }

    /**
     * Shared by upload and post failures: it closes the dialog if shown and re-enables the button,
     * while the typed title and content stay in place for a retry.
     */
    private void failed() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        submitBtn.setEnabled(true);
        Toast.makeText(this, R.string.chat_form_failed, Toast.LENGTH_SHORT).show();
    }
}
