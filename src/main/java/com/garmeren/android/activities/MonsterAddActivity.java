/*
 * Lets a user compose a priced, located post with up to four photos or videos, publish it as a
 * chat under an event, and attach the extra media as comments. doCommonForm stores the event and
 * action id in static fields before starting the screen, and onCreate closes at once if no event
 * was stored. Filter options come from the event's sField_1 to sField_5 transfer info. The done
 * menu item copies the chosen filter values into FIELDS, checks the inputs and calls submitMsg.
 * The first media path decides the flow: a video is uploaded before the chat is created, while an
 * image is uploaded after creation and then set on the chat. postComment then uploads each
 * remaining path as a comment and finishes the screen on success.
 */
package com.garmeren.android.activities;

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

public class MonsterAddActivity extends DefaultActivity {

    /**
     * Static so doCommonForm can hand the event to the instance it starts; it outlives the
     * activity and each call overwrites it. Its ID is the parent of the new chat and the folder of
     * video upload keys.
     */
    private static Event mEvent;
    /**
     * Sent unchanged as the subtype parameter of the new chat.
     */
    private static String mActionID;

    /**
     * Selected filter value per option index 0 to 4, where zero means nothing is chosen. It is
     * filled from parameters when done is pressed and read by submitMsg.
     */
    private final Integer[] FIELDS = {0, 0, 0, 0, 0};

    private ProgressDialog progress;
    private View progressLayout;
    private TextView progressTipView;
    private EditText titleEditBox;
    private EditText contentEditBox;
    private EditText priceEditBox;
    private EditText webEditBox;
    private EditText locationEditBox;
    private RecyclerView rcyImagList;
    private ImageView pictureSelectBtn;
    private ImageView goMap;

    /**
     * Location picked on the map screen. Both values stay 0 until a result arrives, and the done
     * check rejects a post while either one is 0.
     */
    private double mLat;
    private double mLng;

    /**
     * Counts image comments already acknowledged, so postComment can hold off finishing in the
     * three-path case.
     */
    private int mTotle;

    private String currentChoose;
    private ImageViewChooseAdapter mAdapter;
    /**
     * Local paths of the chosen media in pick order. Entry 0 becomes the chat's own media and the
     * rest become comments; the pick button is hidden once the list holds four entries.
     */
    private List<String> mPath = new ArrayList<>();

    private OptionFilterBar filterBar;

    /**
     * Latest option selections from the filter bar. It stays null until the user changes a filter.
     */
    private Map<Integer, Integer> parameters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The event arrives only through the static field, so without a stored event the activity
        // closes before any view needs it.
        if (mEvent == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_addmonster);
        setActionBarTitle(mEvent.DeviceName);
        init();
    }

    private void init() {
        // Views must be looked up before listeners and data are attached to them.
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
        goMap = (ImageView)findViewById(R.id.go_map);
        rcyImagList = (RecyclerView) findViewById(R.id.rcy_img_list);
        filterBar = (OptionFilterBar) findViewById(R.id.search_option_layout);
        OptionMenuPanel menuPanel = (OptionMenuPanel) findViewById(R.id.search_menu_layout);
        // The bar and the panel are linked both ways so each can reach the other.
        filterBar.setMenuPanel(menuPanel);
        menuPanel.setFilterBar(filterBar);
    }

    private void initListener() {
        filterBar.setListener(new OptionFilterBar.OnFilterListener() {
            @Override
            public void onFilter(int index, int selected) {
                // Takes a snapshot of the bar's whole selection map on every change; it is only
                // read when done is pressed.
                parameters = filterBar.getParameters();

            }
        });
        pictureSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers picture (id 1) or video (id 2); the chosen picker returns its paths
                // through onActivityResult.
                List<NameValue> options = new ArrayList<>();
                final NameValue nameValueOne = new NameValue(getString(R.string.picture),1);
                final NameValue nameValueTwo = new NameValue(getString(R.string.video),2);
                options.add(nameValueOne);
                options.add(nameValueTwo);
                OptionListDialog.show(MonsterAddActivity.this, options, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int id) {
                        if(id == 1){
                            currentChoose = "photo";
                            PickPhotoActivity.pickPhoto(MonsterAddActivity.this,1);
                        }else if(id == 2){
                            currentChoose = "video";
                            PickVideoActivity.pickVideo(MonsterAddActivity.this);
                        }
                    }
                });
            }
        });
        goMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onActivityResult reads the lat and lng extras of the map result under request
                // code 4.
                PinMapActivity.pinMap(MonsterAddActivity.this);
            }
        });
    }

    private void initData() {
        // Thumbnails of the chosen media scroll horizontally.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rcyImagList.setLayoutManager(mLayoutManager);
        rcyImagList.addItemDecoration(new DividerDecoration(this));
        // The adapter reads mPath directly, so no data is passed to it.
        if (mAdapter == null) {
            mAdapter = new ImageViewChooseAdapter();
        }
        rcyImagList.setAdapter(mAdapter);

        List<OptionFilterConfig> configs = new ArrayList<>();
        // Checks sField_1 through sField_5, where each entry that is present holds a '|'-separated
        // list of values. For example, sField_2 = "S|M|L" gives a config with index 1, key
        // sField_2 and values S, M and L. Absent fields are skipped, so the indexes in configs can
        // have gaps.
        for (int i = 1; i < 6; i++) {
            if (mEvent.hasTransferInfo("sField_" + i)) {
                String[] values = mEvent.getTransferInfo("sField_" + i).split("\\|");
                OptionFilterConfig config = new OptionFilterConfig();
                config.index = i - 1;
                config.key = "sField_" + i;
                config.values = values;
                configs.add(config);
            }
        }
        filterBar.setData(configs);
    }

    private void submitMsg() {
        // Builds the chat parameters from the trimmed inputs. The content box goes out under
        // photoid, and geocode joins the coordinates as "lat,lng", for example "31.2,121.5".
        final List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", titleEditBox.getText().toString().trim()));
        params.add(new NameValue("photoid", contentEditBox.getText().toString().trim()));
        params.add(new NameValue("geocode",mLat+","+mLng));
        // pageurl is sent only when a web address was typed; a video upload later adds a second
        // pageurl entry.
        if(!android.text.TextUtils.isEmpty(webEditBox.getText().toString().trim())){
            params.add(new NameValue("pageurl", webEditBox.getText().toString().trim()));
        }
        params.add(new NameValue("points", priceEditBox.getText().toString().trim()));
        params.add(new NameValue("type",78));
        params.add(new NameValue("subtype",mActionID));
        // The filter selections go out as CustomFormActivity sends them; subtype carries the
        // action id here, so FIELDS[0] has no parameter of its own.
        if (FIELDS[1] != 0)
            params.add(new NameValue("originalid", FIELDS[1]));
        if (FIELDS[2] != 0)
            params.add(new NameValue("fromid", FIELDS[2]));
        if (FIELDS[3] != 0)
            params.add(new NameValue("referenceid", FIELDS[3]));

        // The non-cancelable dialog blocks input until a result handler dismisses it or the
        // activity finishes.
        progress = ProgressDialog.show(this, null, null, false, false);
        // Only the first path chooses the flow: a .mp4 path is uploaded before the chat is
        // created, and a .img path after it. The done button refuses an empty list, so the else
        // branch is not reached from there.
        if(mPath.size() > 0) {
            if (mPath.get(0).contains(".mp4")) {
                postVideoResource(params);
            } else if (mPath.get(0).contains(".img")) {
                postImageResource(params);
            }
        }else{
            submit(params,null);
        }
    }

    /**
     * Creates the chat first because the upload key needs the new chat's ID; the image is then
     * uploaded and linked to the chat in a second call.
     */
    private void postImageResource(final List<NameValue> params){
        submit(params, new NextStepTask() {
            @Override
            void nextStep() {
                // For example, account 5, chat 42 and time 1000 give flash/5/sc42-1000.jpg.
                String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                TransferMgr transferMgr = new TransferMgr(MonsterAddActivity.this);
                transferMgr.upload(key, mPath.get(0), new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String path, String key) {
                        // After a successful upload, the local file at the returned path is
                        // deleted.
                        File tmpFile = new File(path);
                        if (tmpFile.exists())
                            tmpFile.delete();
                        String url = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                        final List<NameValue> params = NameValue.list();
                        params.add(new NameValue("fileurl", url));
                        // A second chatApi call, with no event id and the new chat's id, attaches
                        // the uploaded image as fileurl.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), params, new ChatCallback() {
                            @Override
                            public void callback(final Chat c, final List<Comment> comments) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgress();
                                        // Only ret 1 continues on to the comments; otherwise the
                                        // update is reported as failed with a snackbar.
                                        if (ret == 1) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Posts ChatChangedEvent with the chat returned by
                                                    // the update, then sends the remaining media as
                                                    // comments on the chat created first.
                                                    EventBus.getBus().post(new ChatChangedEvent(2, c));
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
                        // submitFailed dismisses the dialog and shows the upload-failed toast on
                        // the UI thread.
                        submitFailed();
                    }
                });
            }
        });
    }

    /**
     * Uploads the video before the chat is created, so its URL can go into the same create
     * request.
     */
    private void postVideoResource(final List<NameValue> params){
        TransferMgr transferMgr = new TransferMgr(this);
        File imageFile = new File(mPath.get(0));
        // For example, event 7, time 1000 and "/sdcard/a.mp4" give "flash/7/1000-a.mp4". The
        // timestamp keeps same-named files under the same event distinct.
        String key = "flash/" + mEvent.ID + "/" + System.currentTimeMillis() + "-" + imageFile.getName();
        transferMgr.upload(key, mPath.get(0), new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String path, String key) {
                // Video URLs use the bucket name as host, while image URLs use the domain.
                String url = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                params.add(new NameValue("pageurl", url));
                // Passing no task makes submit post ChatChangedEvent and go on to postComment.
                submit(params,null);
            }

            @Override
            public void onFailure(Long id) {
                // The dialog and the snackbar are handled on the UI thread through runOnUiThread.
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

    private abstract class NextStepTask
    {
        /**
         * submit sets this to the created chat just before nextStep runs.
         */
        Chat nChat;
        abstract void nextStep();
    }

    /**
     * Creates a chat under mEvent.ID. Without a task, a success posts ChatChangedEvent and
     * sends the other entries (postComment). With a task, finishing and dismissing the dialog are
     * left to the task. A failure always dismisses the dialog and shows a toast.
     */
    private  void submit(final List<NameValue> params, final NextStepTask task)
    {
        ChatProxy.getInstance().chatApi(mEvent.ID, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && chat != null) {
                            if(task != null)
                            {
                                task.nChat = chat;
                                task.nextStep();
                            }
                            else {
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                postComment(chat);
                            }
                        } else {
                            dismissProgress();
                            Toast.makeText(MonsterAddActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Uploads each path after the first and sends it as a comment on the chat; with a single path
     * it finishes at once. All uploads start in one loop without waiting for each other, so
     * whichever comment succeeds first usually ends the screen.
     */
    private void postComment(final Chat chat) {
        if (mPath.size() > 1) {
            for (int position = 1; position < mPath.size(); position++) {
                if (mPath.get(position).contains(".img")) {
                    // The position keeps keys distinct when several images start in the same
                    // millisecond. For example, account 5, following id 9, time 1000 and position
                    // 2 give flash/5/sc9-1000-2.jpg.
                    String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + chat.getFollowingId() + "-" + System.currentTimeMillis() + "-" + position + ".jpg";
                    TransferMgr transferMgr = new TransferMgr(this);
                    transferMgr.upload(key, mPath.get(position), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long id, String path, String key) {
                            String url = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                            List<NameValue> params = NameValue.list();
                            params.add(new NameValue("pageurl", url));
                            params.add(new NameValue("message","host post"));
                            // Both media kinds send comments with the same codes 6 and 48,
                            // addressed by the chat's following id and id.
                            CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 48, params, new CommentCallback() {
                                @Override
                                public void callback(Comment comment) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                // With three paths, two comments are pending: the
                                                // first image success moves mTotle from 0 to 1, and
                                                // the next success finishes. With any other count,
                                                // the first success finishes.
                                                if(mTotle == 0 && mPath.size() == 3){
                                                    mTotle++;
                                                }else {
                                                    finish();
                                                }
                                            } else {
                                                dismissProgress();
                                                Toast.makeText(MonsterAddActivity.this, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long id) {
                            // A failed upload reports the error and closes the screen.
                            submitFailed();
                            finish();
                        }
                    });
                }else if (mPath.get(position).contains(".mp4")) {
                    TransferMgr transferMgr = new TransferMgr(this);
                    File imageFile = new File(mPath.get(position));
                    // Same key layout as postVideoResource, placed under the event rather than the
                    // account.
                    String key = "flash/" + mEvent.ID + "/" + System.currentTimeMillis() + "-" + imageFile.getName();
                    transferMgr.upload(key, mPath.get(position), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long id, String path, String key) {
                            String url = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                            List<NameValue> params = NameValue.list();
                            params.add(new NameValue("pageurl", url));
                            params.add(new NameValue("message","host post"));
                            CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 48, params, new CommentCallback() {
                                @Override
                                public void callback(Comment comment) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                // Video comments finish on the first success, with
                                                // no mTotle check.
                                                finish();
                                            } else {
                                                dismissProgress();
                                                Toast.makeText(MonsterAddActivity.this, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long id) {
                            submitFailed();
                            finish();
                        }
                    });
                }
            }
        } else {
            // A single path needs no comments, so the post is complete.
            finish();
        }
    }

    private void dismissProgress() {
        // progress is null until submitMsg runs, and the isShowing check skips a dialog that is
        // already gone.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    private void submitFailed() {
        // Upload callbacks call this, so the UI work is posted to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                Toast.makeText(MonsterAddActivity.this, R.string.tip_upload_image_file_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                // Only the first returned path is kept, so each pick adds one entry.
                String[] pathes = data.getStringArrayExtra("photos");
                if (pathes.length > 0){
                    mPath.add(pathes[0]);
                    // The pick button hides at four entries, which caps the list at four; deleting
                    // an item shows it again.
                    if (mPath.size() == 4){
                        pictureSelectBtn.setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == 10) {
                String[] videos = data.getStringArrayExtra("videos");
                if (videos.length > 0){
                    mPath.add(videos[0]);
                    if (mPath.size() == 4){
                        pictureSelectBtn.setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            } else if(requestCode == 4){
                // Missing extras default to 0, which the done check treats as no location.
                mLat = data.getDoubleExtra("lat",0);
                mLng = data.getDoubleExtra("lng",0);
                // Reverse geocodes the point and shows the address in the location box on the UI
                // thread; the coordinates are already stored.
                new GeocoderProxy(this).searchAddressByGeo(mLat, mLng, new SearchAddressCallback() {
                    @Override
                    public void callback(boolean ret, final GpsLocation location) {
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

    private class ImageViewChooseAdapter extends RecyclerView.Adapter<ImageItemHolder> {

        public ImageViewChooseAdapter() {
            super();

        }

        @Override
        public ImageItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item_choose, parent, false);
            return new ImageItemHolder(inflate);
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

    private class ImageItemHolder extends RecyclerView.ViewHolder {

        private final ImageView imageItem;
        private final ImageView delImageItem;
        private String path;

        private ImageItemHolder(View itemView) {
            super(itemView);
            imageItem = (ImageView) itemView.findViewById(R.id.image_item);
            delImageItem = (ImageView) itemView.findViewById(R.id.del_image_item);
            delImageItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by value, so when a path is listed twice the first match is removed,
                    // which may not be this row.
                    mPath.remove(path);
                    if (mPath.size() < 4){
                        pictureSelectBtn.setVisibility(View.VISIBLE);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        /**
         * Keeps the path for the delete button. A .mp4 path shows a micro video thumbnail built on
         * this thread; any other path loads through Picasso, scaled and cropped to the image
         * view's layout size.
         */
        public void bindData(String path) {
            this.path = path;
            if(path.contains(".mp4")){
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
                imageItem.setImageBitmap(bitmap);
            }else {
                Picasso.with(MonsterAddActivity.this).load(new File(path)).resize(imageItem.getLayoutParams().width, imageItem.getLayoutParams().height).centerCrop().into(imageItem);
            }
        }
    }

    /**
     * Stores the event and the action id in statics before starting, because the Intent carries no
     * extras; a later call replaces them for every instance.
     */
    public static void doCommonForm(Context context, Event event,String actionId) {
        mEvent = event;
        mActionID = actionId;
        Intent in = new Intent(context, MonsterAddActivity.class);
        context.startActivity(in);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Inflates only once, because this runs each time the menu is prepared and would otherwise
        // add duplicate done items.
        if (menu.findItem(R.id.action_done) == null) {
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
            // Copies each selected index below 5 into FIELDS; indexes missing from the map keep
            // their earlier value.
            if (parameters != null && parameters.size() != 0){
                for (Integer index : parameters.keySet()){
                    if (index < 5){
                        FIELDS[index] = parameters.get(index);
                    }
                }
            }

            // Checks run in order and only the first missing item is reported: title, content,
            // price, location, then at least one media path.
            if (android.text.TextUtils.isEmpty(titleEditBox.getText().toString().trim())) {
                Toast.makeText(MonsterAddActivity.this, R.string.enter_title, Toast.LENGTH_SHORT).show();
            } else if (android.text.TextUtils.isEmpty(contentEditBox.getText().toString().trim())) {
                Toast.makeText(MonsterAddActivity.this, R.string.enter_content, Toast.LENGTH_SHORT).show();
            }else if(android.text.TextUtils.isEmpty(priceEditBox.getText().toString().trim())){
                Toast.makeText(MonsterAddActivity.this, R.string.please_enter_price, Toast.LENGTH_SHORT).show();
            }else if(mLng == 0 || mLat == 0){
                Toast.makeText(MonsterAddActivity.this, R.string.location_required, Toast.LENGTH_SHORT).show();
            } else {
                if (mPath.size() == 0) {
                    Toast.makeText(MonsterAddActivity.this, R.string.choose_image_video, Toast.LENGTH_SHORT).show();
                } else {
                    submitMsg();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog so it is not left attached to the finishing activity's window.
        dismissProgress();
        super.onDestroy();
    }
}
