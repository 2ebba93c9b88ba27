/*
 * Runs a post form in three steps. First, getContentView inflates it and wires the photo, place
 * and submit taps. Next, the host activity receives the pick results and passes them to
 * setPhotoPath or setLocation. Finally, submit uploads any photo and posts the chat through
 * ChatProxy to the event given by setEvent. The picked photo path and place stay in fields until a
 * post succeeds. The submit button stays disabled while an upload or post is in flight.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.events.broadcast.EntryChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * The inline post form of a StartUp 60 section: a photo (picked with request 46), a place (picked
 * with request 47) and a text, posted as a chat of the section. The host hands the pick results
 * back through setPhotoPath and setLocation.
 */
public class Form60View {
    private static final String TAG = "Form60View";
    /**
     * Request codes the host activity must match in onActivityResult to route results back to this
     * form.
     */
    public static final int REQUEST_PHOTO = 46;
    public static final int REQUEST_LOCATION = 47;

    private final Activity mActivity;
    private View contentView;
    private ImageView photoView;
    private TextView locationView;
    private EditText textView;
    private View submitBtn;
    private Event mEvent;
    private String photoPath;
    /**
     * Boxed so that null means no place was picked. post sends lat, log and address only when lat
     * is set.
     */
    private Double lat;
    private Double lng;
    private String address;

    public Form60View(Activity activity) {
        mActivity = activity;
    }

    public View getContentView() {
        if (contentView == null) {
            contentView = LayoutInflater.from(mActivity).inflate(R.layout.view_feed_form60, new FrameLayout(mActivity), false);
            photoView = (ImageView) contentView.findViewById(R.id.form60_photo);
            locationView = (TextView) contentView.findViewById(R.id.form60_location);
            textView = (EditText) contentView.findViewById(R.id.form60_text);
            submitBtn = contentView.findViewById(R.id.form60_submit);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, PickPhotoActivity.class);
                    // Limits the picker to a single photo.
                    intent.putExtra("max", 1);
                    mActivity.startActivityForResult(intent, REQUEST_PHOTO);
                }
            });
            locationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.startActivityForResult(new Intent(mActivity, PinMapActivity.class), REQUEST_LOCATION);
                }
            });
            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit();
                }
            });
        }
        return contentView;
    }

    public void setEvent(Event event) {
        mEvent = event;
    }

    public void setPhotoPath(String path) {
        photoPath = path;
        // Previews the local file right away; nothing is uploaded until submit.
        Picasso.with(mActivity).load(new File(path)).fit().centerCrop().into(photoView);
    }

    public void setLocation(double lat, double lng, String address) {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
        // Shows the address, or the raw coordinates when no address is given, such as 52.1,4.3.
        locationView.setText(!TextUtils.isEmpty(address) ? address : lat + "," + lng);
    }

    private void submit() {
        final String text = textView.getText().toString().trim();
        // A post needs text or a photo. The text is trimmed first, so spaces alone count as empty.
        if (TextUtils.isEmpty(text) && photoPath == null) {
            Toast.makeText(mActivity, R.string.feed_form_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled to block a second submit until the upload fails or the post callback returns.
        submitBtn.setEnabled(false);
        if (photoPath == null) {
            post(text, null);
            return;
        }
        // The upload key groups files by event and puts the account id before the file name. For
        // example, event 12, account 7 and photo.jpg give cover/12/7-photo.jpg.
        String key = "cover/" + mEvent.ID + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + new File(photoPath).getName();
        new TransferMgr(mActivity).upload(key, photoPath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String localPath, String key) {
                // Builds the file URL from the storage domain and the key the upload returns, then
                // posts with it.
                post(text, "http://" + TransferConfig.get().getS3Domain() + "/" + key);
            }

            @Override
            public void onFailure(Long id) {
                // Re-enables submit so the user can retry. The picked photo and the text are kept.
                submitBtn.setEnabled(true);
                Toast.makeText(mActivity, R.string.feed_form_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void post(String text, String fileUrl) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", text));
        // fileurl is always added; without a photo its value is null.
        params.add(new NameValue("fileurl", fileUrl));
        if (lat != null) {
            params.add(new NameValue("lat", lat));
            // Longitude is sent under the name log.
            params.add(new NameValue("log", lng));
            params.add(new NameValue("address", address));
        }
        ChatProxy.getInstance().chatApi(mEvent.ID, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                CLog.i(TAG, "post to " + mEvent.ID + ": " + ret);
                // View updates are switched to the UI thread before touching the form.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Re-enabled on both success and failure.
                        submitBtn.setEnabled(true);
                        if (ret == 1 && chat != null) {
                            textView.setText("");
                            // Clears the picked photo and place after a successful post, so the
                            // next post does not resend them.
                            photoPath = null;
                            lat = null;
                            photoView.setImageResource(R.drawable.feed_form_photo);
                            locationView.setText("");
                            Toast.makeText(mActivity, R.string.feed_form_done, Toast.LENGTH_SHORT).show();
                            // Announces the new chat with its event id so other screens can update
                            // that entry.
                            EventBus.getBus().post(new EntryChangedEvent(mEvent.ID, chat));
                        } else {
                            Toast.makeText(mActivity, R.string.feed_form_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
