/*
 * Collects a post for one event (title, message, price, optional web link, a pinned location,
 * picked photos or videos, and up to five option-filter choices), sends it as a new chat, then
 * attaches the remaining media as comments. doCommonForm stores the event in a static field before
 * starting the screen. Pressing done validates the fields, copies filter picks into FIELDS and
 * calls submitMsg. submitMsg uses the first media path to choose one of three routes: upload a
 * video then create the chat, create the chat then upload an image, or create the chat directly.
 * Server and upload callbacks hand their work to runOnUiThread before touching views, and
 * postComment ends the screen once the later media are posted.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.optionfilter.OptionFilterBar;
import com.garmeren.android.widget.optionfilter.OptionFilterConfig;
import com.garmeren.android.widget.optionfilter.OptionMenuPanel;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomFormActivity extends DefaultActivity {
    /**
     * Static so doCommonForm can hand the event to the instance it starts without Intent extras;
     * it keeps the last event given until another call replaces it.
     */
    private static Event mEvent;

    private View progressLayout;
    private TextView progressTipView;
    private EditText titleEditBox;
    private EditText contentEditBox;
    private EditText locationEditBox;
    private EditText priceEditBox;
    private EditText webEditBox;
    private ImageView pictureSelectBtn;
    private ImageView goMap;

    private RecyclerView rcyImagList;
    private ImageViewChooseAdapter mAdapter;
    private ProgressDialog progress;
    private String currentChoose;
    /**
     * Five slots, one per filter index (sField_N maps to index N-1); 0 means nothing chosen. Slots
     * 0 to 3 are sent by submitMsg as subtype, originalid, fromid and referenceid when non-zero.
     */
    private final Integer FIELDS[] = {0, 0, 0, 0, 0};
    /**
     * Latest filter map from the bar, replaced on every filter change; it stays null until the
     * first choice and is read only when done is pressed.
     */
    private Map<Integer, Integer> parameters;
    private OptionFilterBar filterBar;

    /**
     * Pinned coordinates from the map screen; a 0 in either one counts as not pinned in the done
     * check.
     */
    private double mLat;
    private double mLng;
    /**
     * Chosen media paths in pick order, shared with the thumbnail adapter. Index 0 goes with the
     * chat itself and every later path becomes a comment in postComment.
     */
    private List<String> mPath = new ArrayList<String>();

    /**
     * Counts successful image comments in postComment when three paths are listed, so the screen
     * closes only after the second one.
     */
    private int mTotle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form_type);
        // mEvent must already be set by doCommonForm. Without it the screen closes.
        if (null == mEvent) {
            finish();
            return;
        }
        setActionBarTitle(mEvent.DeviceName);
        init();
    }

    /**
     * Views must be looked up first because the listeners and data setup both use them.
     */
    private void init() {
        initView();
        initListener();
        initData();
    }

    private void initView() {
        progressLayout = findViewById(R.id.progress_layout);
        progressTipView = (TextView) findViewById(R.id.progress_tip_view);
        titleEditBox = (EditText) findViewById(R.id.title_edit_box);
        contentEditBox = (EditText) findViewById(R.id.content_edit_box);
        priceEditBox = (EditText) findViewById(R.id.price_edit_box);
        webEditBox = (EditText) findViewById(R.id.web_edit_box);

        locationEditBox = (EditText) findViewById(R.id.location_edit_box);
        pictureSelectBtn = (ImageView) findViewById(R.id.picture_select_btn);
        goMap = (ImageView) findViewById(R.id.go_map);
        rcyImagList = (RecyclerView) findViewById(R.id.rcy_img_list);

        filterBar = (OptionFilterBar) findViewById(R.id.search_option_layout);

        OptionMenuPanel menuPanel = (OptionMenuPanel) findViewById(R.id.search_menu_layout);
        filterBar.setMenuPanel(menuPanel);
        menuPanel.setFilterBar(filterBar);

    }

    private void initListener() {

        filterBar.setListener(new OptionFilterBar.OnFilterListener() {
            @Override
            public void onFilter(int field, int item) {
                // The whole map is fetched again on each change, so it always matches the bar's
                // current state.
                parameters = filterBar.getParameters();
            }
        });
        pictureSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values 1 and 2 are what onOptionSelected receives, choosing between the photo
                // picker and the video picker.
                List<NameValue> options = new ArrayList<NameValue>();
                NameValue nameValueOne = new NameValue(getString(R.string.picture), 1);
                NameValue nameValueTwo = new NameValue(getString(R.string.video), 2);

                options.add(nameValueOne);
                options.add(nameValueTwo);

                OptionListDialog.show(CustomFormActivity.this, options, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int op) {
                        if (op == 1) {
                            currentChoose = "photo";
                            // Picker results come back through onActivityResult, which handles
                            // request code 2 for photos and 10 for videos.
                            PickPhotoActivity.pickPhoto(CustomFormActivity.this, 1);
                        } else if (op == 2) {
                            currentChoose = "video";
                            PickVideoActivity.pickVideo(CustomFormActivity.this);
                        }
                    }
                });
            }
        });

        goMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pinned point returns through onActivityResult under request code 4.
                PinMapActivity.pinMap(CustomFormActivity.this);
            }
        });

    }

    private void initData() {

        // Thumbnails scroll in one horizontal row.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rcyImagList.setLayoutManager(mLayoutManager);
        rcyImagList.addItemDecoration(new DividerDecoration(this));

        if (null == mAdapter) {
            mAdapter = new ImageViewChooseAdapter();
        }
        rcyImagList.setAdapter(mAdapter);


        List<OptionFilterConfig> configs = new ArrayList<OptionFilterConfig>();
        // Checks keys sField_1 to sField_5 and turns each present key into a filter whose options
        // are split on "|". For example sField_3 = "A|B|C" gives index 2 with three values.
        // Missing keys are skipped, so indices can have gaps.
        for (int i = 1; i < 6; i++) {
            if (mEvent.hasTransferInfo("sField_" + i)) {
                String menuStr = mEvent.getTransferInfo("sField_" + i);
                String[] values = menuStr.split("\\|");
                OptionFilterConfig config = new OptionFilterConfig();
                config.index = i - 1;
                config.key = "sField_" + i;
                config.values = values;
                configs.add(config);
            }
        }
        filterBar.setData(configs);
    }


    /**
     * Builds the chat request from trimmed form text and FIELDS, with type fixed at 30 and pageurl
     * added only when the web box has text. It then shows the progress dialog and picks an upload
     * route from the first media path.
     */
    private void submitMsg() {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", titleEditBox.getText().toString().trim()));
        params.add(new NameValue("message", contentEditBox.getText().toString().trim()));
        // Sent as "lat,lng", for example 31.2 and 121.5 become "31.2,121.5".
        params.add(new NameValue("geocode", mLat + "," + mLng));
        if (!TextUtils.isEmpty(webEditBox.getText().toString().trim()))
            params.add(new NameValue("pageurl", webEditBox.getText().toString().trim()));
        params.add(new NameValue("cashpoints", priceEditBox.getText().toString().trim()));
        params.add(new NameValue("type", 30));

        if (FIELDS[0] != 0)
            params.add(new NameValue("subtype", FIELDS[0]));

        if (FIELDS[1] != 0)
            params.add(new NameValue("originalid", FIELDS[1]));

        if (FIELDS[2] != 0)
            params.add(new NameValue("fromid", FIELDS[2]));

        if (FIELDS[3] != 0)
            params.add(new NameValue("referenceid", FIELDS[3]));

        // The dialog cannot be cancelled by the user; it is closed by dismissProgress or when the
        // activity finishes.
        progress = ProgressDialog.show(this, null, null, false, false);

        // The route is chosen by substring match anywhere in the first path. A video
        // ("/x/clip.mp4") is uploaded before the chat exists, while an image path containing
        // ".img" is uploaded after the chat is created, because its key needs the chat ID.
        if (mPath.size() > 0) {
            if (mPath.get(0).contains(".mp4")) {
                postVideoResource(params);
            } else if (mPath.get(0).contains(".img")) {
                postImageResource(params);
            }
        } else {
            submit(params, null);
        }

    }


    private void postImageResource(List<NameValue> params) {

        // Creates the chat first; submit fills nChat with the returned chat and then calls
        // nextStep, which leaves the progress dialog showing.
        submit(params, new NextStepTask() {
            @Override
            void nextStep() {
                // Key is built from the account ID, the new chat's ID and the current time, so
                // each chat gets its own image name.
                String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                TransferMgr transferMgr = new TransferMgr(CustomFormActivity.this);
                transferMgr.upload(key, mPath.get(0), new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String path, String key) {
                        // The callback's local file is removed once its upload has succeeded.
                        File tmpFile = new File(path);
                        if (tmpFile.exists())
                            tmpFile.delete();

                        String url = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                        List<NameValue> params = NameValue.list();
                        params.add(new NameValue("fileurl", url));
                        // Passing the chat ID instead of the event ID sends the image URL to the
                        // chat just created rather than starting a new one.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), params, new ChatCallback() {
                            @Override
                            public void callback(final Chat chat, List<Comment> comments) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgress();
                                        if (ret == 1) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Announces the changed chat on the bus, just as
                                                    // submit does when there is no follow-up step, then
                                                    // continues with the remaining media.
                                                    EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                                    postComment(nChat);
                                                }
                                            });
                                        } else {
                                            Snackbar.make(progressLayout, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(Long id) {
                        submitFailed();
                    }
                });
            }
        });
    }


    /**
     * The video is uploaded before any chat exists, so the key uses the event ID, the time and the
     * file's own name. The resulting URL is added to params as pageurl before submit runs.
     */
    private void postVideoResource(List<NameValue> params) {
        TransferMgr transferMgr = new TransferMgr(CustomFormActivity.this);
        File imageFile = new File(mPath.get(0));
        String key = "flash/" + mEvent.ID + "/" + System.currentTimeMillis() + "-" + imageFile.getName();
        transferMgr.upload(key, mPath.get(0), new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String path, String key) {
                // The host comes from the bucket getter here, while the image routes build their
                // URLs with the domain getter.
                String url = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                // The URL is added to the same list submitMsg built, so the chat is created with
                // the video link already in place.
                params.add(new NameValue("pageurl", url));
                // No follow-up task, so on success submit posts the change event and moves
                // straight to postComment.
                submit(params, null);
            }

            @Override
            public void onFailure(Long id) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        Snackbar.make(progressTipView, R.string.tip_submit_failed, Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Creates a chat under mEvent by passing the event ID and no chat ID. Success needs ret equal
     * to 1 and a non-null chat. With a task, the chat is handed over and nextStep continues the
     * flow. Without one, the change is announced and postComment runs. On failure the dialog is
     * closed and a toast is shown.
     */
    private void submit(List<NameValue> params, NextStepTask task) {
        ChatProxy.getInstance().chatApi(mEvent.ID, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && null != chat) {

                            if (null != task) {
                                task.nChat = chat;
                                task.nextStep();
                            } else {
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                postComment(chat);
                            }

                        } else {
                            dismissProgress();
                            Toast.makeText(CustomFormActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });
    }

    /**
     * Uploads every path after index 0 and posts each one as a comment on the chat, then closes
     * the screen. With a single path there is nothing to attach, so it finishes at once. All
     * uploads are started from the loop without waiting for earlier ones.
     */
    private void postComment(final Chat chat) {
        if (mPath.size() > 1) {
            for (int position = 1; position < mPath.size(); position++) {
                if (mPath.get(position).contains(".img")) {
                    // Position is part of the key, so two images started in the same millisecond
                    // still get different names, for example "-1.jpg" and "-2.jpg".
                    String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + chat.getFollowingId() + "-" + System.currentTimeMillis() + "-" + position + ".jpg";
                    TransferMgr transferMgr = new TransferMgr(CustomFormActivity.this);
                    transferMgr.upload(key, mPath.get(position), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long id, String path, String key) {
                            String url = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                            List<NameValue> paramsTwo = NameValue.list();
                            paramsTwo.add(new NameValue("pageurl", url));
                            paramsTwo.add(new NameValue("message", "host post"));
                            CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 48, paramsTwo, new CommentCallback() {
                                @Override
                                public void callback(final Comment comment) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                // With two paths, the one image comment succeeds
                                                // with mTotle at 0 and the screen finishes. With
                                                // three paths, the first success raises mTotle to 1
                                                // and the second success finishes.
                                                if (mTotle == 0) {
                                                    if (mPath.size() == 3) {
                                                        mTotle++;
                                                    } else {
                                                        finish();
                                                    }
                                                } else {
                                                    finish();
                                                }
                                            } else {
                                                dismissProgress();
                                                Toast.makeText(CustomFormActivity.this, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long id) {
                            submitFailed();
                        }
                    });

                } else if (mPath.get(position).contains(".mp4")) {
                    TransferMgr transferMgr = new TransferMgr(CustomFormActivity.this);
                    File imageFile = new File(mPath.get(position));
                    // Video keys use the event ID, time and file name, just like
                    // postVideoResource, since the name needs no chat ID.
                    String key = "flash/" + mEvent.ID + "/" + System.currentTimeMillis() + "-" + imageFile.getName();
                    transferMgr.upload(key, mPath.get(position), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long id, String path, String key) {
                            String url = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                            List<NameValue> paramsThree = NameValue.list();
                            paramsThree.add(new NameValue("pageurl", url));
                            paramsThree.add(new NameValue("message", "host post"));
                            CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 48, paramsThree, new CommentCallback() {
                                @Override
                                public void callback(final Comment comment) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                // A video comment closes the screen on its own
                                                // success, without touching mTotle.
                                                finish();
                                            } else {
                                                dismissProgress();
                                                Toast.makeText(CustomFormActivity.this, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long id) {
                            submitFailed();
                        }
                    });
                }
            }

        } else {
            // Only one path means the chat already carries all media.
            finish();
        }
    }

    /**
     * Guards against calls before any submit created the dialog and against a dialog that is
     * already closed.
     */
    private void dismissProgress() {
        if (null != progress && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Upload failure listeners call this, so the dialog and toast work is moved onto the UI
     * thread.
     */
    private void submitFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                Toast.makeText(CustomFormActivity.this, R.string.tip_upload_image_file_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Handles successful results only. From the photo and video pickers only the first returned
     * path is kept; the map result replaces the coordinates.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                String[] pathes = data.getStringArrayExtra("photos");
                if (pathes.length > 0) {
                    mPath.add(pathes[0]);
                    // The pick button hides once four paths are listed, and deleting one shows it
                    // again, so the button never adds a fifth.
                    if (mPath.size() == 4) {
                        pictureSelectBtn.setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == 10) {
                String[] videos = data.getStringArrayExtra("videos");
                if (videos.length > 0) {
                    mPath.add(videos[0]);
                    if (mPath.size() == 4) {
                        pictureSelectBtn.setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == 4) {
                // Missing extras default to 0, which the done check treats as no location.
                mLat = data.getDoubleExtra("lat", 0);
                mLng = data.getDoubleExtra("lng", 0);
                // Reverse geocoding only fills the location box text; the coordinates sent with
                // the post are already stored above.
                new GeocoderProxy(this).searchAddressByGeo(mLat, mLng, new SearchAddressCallback() {
                    @Override
                    public void callback(boolean succeed, final GpsLocation location) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                locationEditBox.setText(location.address);
                            }
                        });
                    }
                });
            }
        }
    }


    /**
     * Carries the chat created by submit into a follow-up step; submit sets nChat before calling
     * nextStep.
     */
    private abstract class NextStepTask {
        Chat nChat;

        abstract void nextStep();
    }


    /**
     * Shows one thumbnail per entry of mPath, in the same order.
     */
    private class ImageViewChooseAdapter extends RecyclerView.Adapter<ImageItemHolder> {

        @Override
        public ImageItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item_choose, parent, false);
            return new ImageItemHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ImageItemHolder holder, int position) {
            String path = mPath.get(position);
            holder.bindData(path);
        }

        @Override
        public int getItemCount() {
            return mPath.size();
        }
    }

    /**
     * Holders are reused, so currentPath is reset on every bind, and the delete button removes
     * whatever path the holder shows at that moment.
     */
    private class ImageItemHolder extends RecyclerView.ViewHolder {

        private final ImageView imageItem;
        private final ImageView delImageItem;
        private String currentPath;

        private ImageItemHolder(View itemView) {
            super(itemView);
            imageItem = (ImageView) itemView.findViewById(R.id.image_item);
            delImageItem = (ImageView) itemView.findViewById(R.id.del_image_item);
            delImageItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by value, so if the same path was picked twice only the first match
                    // is dropped.
                    mPath.remove(currentPath);
                    if (mPath.size() < 4) {
                        pictureSelectBtn.setVisibility(View.VISIBLE);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        public void bindData(String path) {
            currentPath = path;
            if (path.contains(".mp4")) {
                // Video files get a small frame thumbnail; any other path is loaded by Picasso,
                // resized to the item view's layout width and height and center-cropped.
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
                imageItem.setImageBitmap(bitmap);
            } else {
                Picasso.with(CustomFormActivity.this).load(new File(path)).resize(imageItem.getLayoutParams().width, imageItem.getLayoutParams().height).centerCrop().into(imageItem);
            }
        }
    }

    /**
     * Entry point for the screen: the event must be stored before startActivity, since onCreate
     * closes the screen without it.
     */
    public static void doCommonForm(Context context, Event event) {
        mEvent = event;
        Intent intent = new Intent(context, CustomFormActivity.class);
        context.startActivity(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is prepared, so the done item is inflated only when it is
        // not already present.
        if (null == menu.findItem(R.id.action_done)) {
            getMenuInflater().inflate(R.menu.menu_action_done, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == android.R.id.home) {
            finish();
        } else if (menuItemId == R.id.action_done) {
            if (parameters != null && parameters.size() != 0) {
                for (Integer index : parameters.keySet()) {
                    if (index < 5) {
                        FIELDS[index] = parameters.get(index);
                    }
                }
            }
            if (TextUtils.isEmpty(titleEditBox.getText().toString().trim())) {
                Toast.makeText(this, R.string.enter_title, Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(contentEditBox.getText().toString().trim())) {
                Toast.makeText(this, R.string.enter_content, Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(priceEditBox.getText().toString().trim())) {
                Toast.makeText(this, R.string.please_enter_price, Toast.LENGTH_SHORT).show();
            } else if (mLng == 0 || mLat == 0) {
                Toast.makeText(this, R.string.location_required, Toast.LENGTH_SHORT).show();
            } else if (mPath.size() == 0) {
                Toast.makeText(this, R.string.choose_image_video, Toast.LENGTH_SHORT).show();
            } else {
                submitMsg();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
