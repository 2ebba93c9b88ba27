/*
 * Shows a share-target screen for a piece of text, a link, an image, a video or a file, and sends
 * it to a chat or an event the user picks. The intent extras set by the static share helpers fix
 * the content type and payload, and onCreate checks them before anything is loaded. Two chained
 * EventProxy requests fill the contacts and events lists, which back an expandable list with one
 * group for each. Tapping a row either posts text and links straight away with submit, or first
 * stores the file through upload, whose success callback calls submit. The type, fileUrl, duration
 * and progress fields carry state between these steps.
 */
package com.garmeren.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.MediaUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.JoinLayout;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance handles one shared item from start to finish. Each send path ends in a dialog whose
 * buttons finish the activity or retry the step that failed.
 */
public class ReceiveShareActivity extends DefaultActivity {

    private ActionBar actionBar;
    private LinearLayout parentLayout;

    /**
     * Group headers; index 0 is contacts (backed by mLikes) and index 1 is events (backed by
     * mEvents), an order the adapter relies on by testing groupPosition == 0.
     */
    private List<String> titles;
    private List<Like> mLikes;
    private List<Event> mEvents;

    private ExpandableListView listView;
    private ListAdapter listAdapter;

    /**
     * One of the RECEIVE_TYPE_* constants, or -1 when the intent carried no "type" extra.
     */
    private int type;
    private String text;
    private String url;
    private String path;
    /**
     * Video length read from the file's metadata in loadHead (milliseconds, as
     * MediaMetadataRetriever reports it); submit sends it only for videos.
     */
    private int duration;
    /**
     * The single progress dialog shared by upload and submit; each shows a new one only if none is
     * showing, so an upload followed by its submit keeps one dialog open.
     */
    private ProgressDialog progress;
    /**
     * Public address of the stored file, set only by a successful upload and read by submit for
     * the image, video and file types.
     */
    private String fileUrl;

    /**
     * The values are not in declaration order (link is 4), so callers must use the constants
     * rather than assume a sequence.
     */
    public static final int RECEIVE_TYPE_TEXT = 0;
    public static final int RECEIVE_TYPE_LINK = 4;
    public static final int RECEIVE_TYPE_IMAGE = 1;
    public static final int RECEIVE_TYPE_VIDEO = 2;
    public static final int RECEIVE_TYPE_FILE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_list);

        actionBar = getSupportActionBar();

        setActionBarTitle(getString(R.string.share_to));

        // Defaults to -1 when the extra is missing, which matches none of the RECEIVE_TYPE_*
        // values.
        this.type = getIntent().getIntExtra("type", -1);
        this.text = getIntent().getStringExtra("text");
        this.url = getIntent().getStringExtra("url");
        this.path = getIntent().getStringExtra("path");


        // Two entries are added, so getGroupCount is always 2.
        titles = new ArrayList<>();
        titles.add(getString(R.string.contacts));
        titles.add(getString(R.string.events));

        listView = (ExpandableListView) findViewById(R.id.list_view);
        parentLayout = (LinearLayout) listView.getParent();
        listView.setBackgroundColor(getResources().getColor(R.color.grey));

        // Text and links need no file, but every other type needs a non-empty path. Otherwise an
        // error text is shown and both the list load and the header are skipped.
        if (this.type == RECEIVE_TYPE_TEXT || this.type == RECEIVE_TYPE_LINK || !TextUtils.isEmpty(path)) {
            loadList();
        } else {
            showError();
            return;
        }
        // Runs after loadList starts its requests, so the preview header is filled while the lists
        // load in the background.
        loadHead();
    }

    /**
     * Shows exactly one of the three preview layouts for the current type and fills it. For a type
     * that matches no branch, no visibility is changed.
     */
    private void loadHead() {
        if (this.type == RECEIVE_TYPE_TEXT) {
            findViewById(R.id.text_content_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.media_content_layout).setVisibility(View.GONE);
            findViewById(R.id.file_content_layout).setVisibility(View.GONE);

            TextView textContentView = (TextView) findViewById(R.id.text_content_view);
            textContentView.setText(text);
        } else if (this.type == RECEIVE_TYPE_LINK) {
            findViewById(R.id.text_content_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.media_content_layout).setVisibility(View.GONE);
            findViewById(R.id.file_content_layout).setVisibility(View.GONE);

            TextView textContentView = (TextView) findViewById(R.id.text_content_view);
            textContentView.setText(url);
        } else if (this.type == RECEIVE_TYPE_IMAGE) {
            findViewById(R.id.text_content_layout).setVisibility(View.GONE);
            findViewById(R.id.media_content_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.file_content_layout).setVisibility(View.GONE);

            ImageView imageView = (ImageView) findViewById(R.id.image_shot_view);
            Picasso.with(this).load(new File(path)).into(imageView);
            findViewById(R.id.video_flag_view).setVisibility(View.GONE);
        } else if (this.type == RECEIVE_TYPE_VIDEO) {
            findViewById(R.id.text_content_layout).setVisibility(View.GONE);
            findViewById(R.id.media_content_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.file_content_layout).setVisibility(View.GONE);
            findViewById(R.id.video_flag_view).setVisibility(View.VISIBLE);

            ImageView imageView = (ImageView) findViewById(R.id.image_shot_view);
            // The frame and the duration are both read from the local file here. The duration is
            // kept so that submit can send it after the upload.
            Bitmap bitmap = MediaUtil.getVideoFrameImage(path);
            duration = MediaUtil.getMediaProperty(path, MediaMetadataRetriever.METADATA_KEY_DURATION, 0);
            imageView.setImageBitmap(bitmap);
        } else if (this.type == RECEIVE_TYPE_FILE) {
            findViewById(R.id.text_content_layout).setVisibility(View.GONE);
            findViewById(R.id.media_content_layout).setVisibility(View.GONE);
            findViewById(R.id.file_content_layout).setVisibility(View.VISIBLE);

            TextView fileNameView = (TextView) findViewById(R.id.file_name_view);
            fileNameView.setText(new File(path).getName());
        }
    }

    /**
     * Adds a full-size message view to the list's parent layout. It is used when the shared item
     * has no path, so the user sees why no targets appear.
     */
    private void showError() {
        TextView errorView = new TextView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        errorView.setTextSize(20);
        errorView.setTextColor(getResources().getColor(R.color.text_black));
        errorView.setText(R.string.error_receive_file_not_found);
        parentLayout.addView(errorView, layoutParams);
    }

    /**
     * Loads the contacts first, and only when that succeeds loads the events. The adapter is
     * created only after both lists are filled, so getChildrenCount and getChild never see a null
     * list. If either request fails, no adapter is set and the list stays empty.
     */
    private void loadList() {
        EventProxy.getInstance().command(Event.EVENT_CHAT, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                // A ret of 1 is treated as success. The lists are cleared and refilled rather than
                // replaced, so a repeated load does not add duplicates.
                if (ret == 1) {
                    if (mLikes == null) {
                        mLikes = new ArrayList<>();
                    } else {
                        mLikes.clear();
                    }
                    if (likes.size() > 0) {
                        mLikes.addAll(likes);
                    }

                    // When no channel id is configured, a fixed channel id is used, so this
                    // request always has a channel to query.
                    EventProxy.getInstance().command(Long.valueOf(AppConfiguration.get().channelId == null ? 1469432 : AppConfiguration.get().channelId), ":@", null, null, null, null, true, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1) {
                                if (mEvents == null) {
                                    mEvents = new ArrayList<>();
                                } else {
                                    mEvents.clear();
                                }
                                if (events.size() > 0) {
                                    mEvents.addAll(events);
                                }
                                // The callbacks may run off the main thread, so attaching the
                                // adapter is posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listAdapter = new ListAdapter();
                                        listView.setAdapter(listAdapter);
                                    }
                                });
                            }
                        }

                    });
                }
            }

        });
    }

    /**
     * The home button closes the screen, and the event is still passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapts the two lists to the expandable list. Group 0 maps to mLikes and every other group
     * maps to mEvents.
     */
    private class ListAdapter extends BaseExpandableListAdapter {

        private List<Like> rooms;

        public ListAdapter() {

            rooms = new ArrayList<>();
        }

        @Override
        public int getGroupCount() {
            return titles.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groupPosition == 0 ? mLikes.size() : mEvents.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return titles.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groupPosition == 0 ? mLikes.get(childPosition) : mEvents.get(childPosition);
        }

        /**
         * All group and child ids are 0, and hasStableIds returns false, so the list cannot track
         * rows by id across data changes.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Reuses the horizontal event tile as a group header, hides its icon and button, and shows
         * the title followed by the row count, for example "Events 3" for three events.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.event_tile_horizontal, null);
            }

            // Both view kinds store their positions under the two layout ids as tag keys. Group
            // headers store -1 as the child position to tell them apart from child rows.
            convertView.setTag(R.layout.event_tile_horizontal, Integer.valueOf(groupPosition));
            convertView.setTag(R.layout.room_tile_simple, Integer.valueOf(-1));

            TextView text = (TextView) convertView.findViewById(R.id.text);

            convertView.findViewById(R.id.icon).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.enter_btn).setVisibility(View.INVISIBLE);
            if (groupPosition == 0) {
                text.setText(titles.get(groupPosition) + " " + mLikes.size());
            } else {
                text.setText(titles.get(groupPosition) + " " + mEvents.size());
            }

            return convertView;
        }

        /**
         * Binds one contact or event row and installs a click listener that starts the send for
         * that target. The listener is replaced on every bind, so a recycled view always sends to
         * its current position.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.room_tile_simple, null);
            }
            view.setTag(R.layout.event_tile_horizontal, Integer.valueOf(groupPosition));
            view.setTag(R.layout.room_tile_simple, Integer.valueOf(childPosition));

            TextView text = (TextView) view.findViewById(R.id.name_view);
            ImageView icon = (ImageView) view.findViewById(R.id.icon_view);

            // For a contact row, the send uses the row's id plus its following id, which submit
            // later uses as the chat to post to.
            if (groupPosition == 0) {
                text.setText(mLikes.get(childPosition).getTitle());
                loadIcon(icon, mLikes.get(childPosition));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Links and text are posted directly with no upload. Every other type goes
                        // through upload(), which calls submit once the file is stored.
                        if (ReceiveShareActivity.this.type == RECEIVE_TYPE_LINK || ReceiveShareActivity.this.type == RECEIVE_TYPE_TEXT) {
                            submit(mLikes.get(childPosition).getId(), mLikes.get(childPosition).getFollowingId(), false);
                        } else {
                            upload(mLikes.get(childPosition).getId(), mLikes.get(childPosition).getFollowingId(), false);
                        }
                    }
                });
            } else {
                // Event rows show no icon. They pass the event id as both ids, and isEvent set to
                // true makes submit add no room parameter.
                icon.setVisibility(View.INVISIBLE);
                text.setText(mEvents.get(childPosition).getTitle());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ReceiveShareActivity.this.type == RECEIVE_TYPE_LINK || ReceiveShareActivity.this.type == RECEIVE_TYPE_TEXT) {
                            submit(mEvents.get(childPosition).getId(), mEvents.get(childPosition).getId(), true);
                        } else {
                            upload(mEvents.get(childPosition).getId(), mEvents.get(childPosition).getId(), true);
                        }
                    }
                });
            }

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Chooses a contact's avatar in order: an uploaded picture if AudioUrl is set, a group
         * face for Type 64 or 65, and otherwise a single account face.
         */
        private void loadIcon(final ImageView icon, final Like room) {
            // The URL is signed before loading, and the image is square-cropped to the icon's
            // layout width.
            if (!TextUtils.isEmpty(room.AudioUrl)) {
                Picasso.with(icon.getContext()).load(TransferMgr.signUrl(room.AudioUrl)).resize(icon.getLayoutParams().width, icon.getLayoutParams().width).centerCrop().into(icon);
            } else if (room.Type == 64 || room.Type == 65) {
                if (!FaceLoader.loadUpFace(ReceiveShareActivity.this, room.ID, icon)) {
                    LikeProxy.getInstance().getMembers(room.FollowingID, room.ID, false, new CommentListCallback() {

                        @Override
                        public void callback(List<Comment> comments) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Two or more members give a combined face. One member gives a
                                    // default face from the room title, and no result or a failed
                                    // request falls back to the title's initial.
                                    if (ret == 1 && comments != null && comments.size() > 0) {
                                        if (comments.size() > 1) {
                                            // The number of faces is capped by JoinLayout.max();
                                            // for example, if it returned 4 for 6 members, the
                                            // arrays hold 4 entries. Each name is cut to its first
                                            // letter, or "U" when empty.
                                            Long[] ids = new Long[Math.min(comments.size(), JoinLayout.max())];
                                            String[] names = new String[Math.min(comments.size(), JoinLayout.max())];
                                            for (int i = 0; i < Math.min(comments.size(), JoinLayout.max()); i++) {
                                                ids[i] = comments.get(i).AccountID;
                                                names[i] = comments.get(i).getAccountName();
                                                if (!TextUtils.isEmpty(names[i])) {
                                                    names[i] = names[i].substring(0, 1);
                                                } else {
                                                    names[i] = "U";
                                                }
                                            }
                                            FaceLoader.loadMulti(ApplicationContext.getApplication(), room.ID, ids, names, icon.getLayoutParams().width, new FaceLoader.FaceHandler() {
                                                @Override
                                                public void handleBitmap(Bitmap bitmap) {
                                                    icon.setImageBitmap(bitmap);
                                                }

                                            });
                                        } else {
                                            // Uses the title's first letter, or "G" for an empty
                                            // title, with a colour derived from the room id.
                                            String tempName;
                                            if (!TextUtils.isEmpty(room.getTitle())) {
                                                tempName = room.getTitle().substring(0, 1);
                                            } else {
                                                tempName = "G";
                                            }
                                            Bitmap bmp = Util.drawDefaultFace(tempName, Util.getFontColor(room.ID));
                                            icon.setImageBitmap(bmp);
                                        }
                                    } else { // members not loaded: show the first letter of the title instead
                                        FaceLoader.load(ApplicationContext.getApplication(), room.AccountID, !TextUtils.isEmpty(room.Title) ? room.Title.substring(0, 1) : "T",
                                                Util.getBackgroundColor(Math.abs(room.AccountID)), icon.getLayoutParams().width, icon);
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                // A negative AccountID means the face and colour come from the absolute OriginalID
                // instead; for example, AccountID -1 with OriginalID -15 uses 15.
                FaceLoader.load(ApplicationContext.getApplication(), room.AccountID < 0 ? Math.abs(room.OriginalID) : room.AccountID,
                        !TextUtils.isEmpty(room.Title) ? room.Title.substring(0, 1) : "T",
                        Util.getBackgroundColor(room.AccountID < 0 ? Math.abs(room.OriginalID) : room.AccountID),
                        icon.getLayoutParams().width, icon);
            }
        }
    }


    /**
     * Stores the shared file, then calls submit with the same arguments. Failures leave the
     * activity open with a retry or cancel dialog. The cid is only passed through to submit, and
     * the storage key is built from fid.
     */
    private void upload(final Long cid, final Long fid, final boolean isEvent) {
        // If the dialog is already showing, as on a retry, it is reused instead of stacking a
        // second one.
        if (progress == null || !progress.isShowing()) {
            progress = ProgressDialog.show(this, null, getResources().getString(R.string.please_wait));
            progress.show();
        }

        final String outputPath;

        File file = new File(path);
        if (file.exists()) {
            final String ext;
            File dir = FileUtil.getDirectory("picture");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            TransferMgr mTransferMgr = new TransferMgr(this);

            // Builds a unique key from the target, the account and Util.getUnique(). For an
            // 800x600 image, fid 7 and account 42 it becomes "file/7/42-<unique>-800x600.img". For
            // other types the FileUtil.getEXT result is appended as it is.
            String mKey = "file/" + fid + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + Util.getUnique();
            ext = FileUtil.getEXT(path);

            File output;
            // Images are compressed into a copy in the "picture" directory first, and the key
            // records the copy's measured size.
            if (type == RECEIVE_TYPE_IMAGE) {
                output = new File(dir, file.getName());
                ImageUtil.compressImage(path, output.getAbsolutePath());
                int[] size = ImageUtil.getImageSize(output.getAbsolutePath());
                mKey = mKey + "-" + size[0] + "x" + size[1] + ".img";
            } else {
                // Videos and files are sent from their original location with no copy.
                output = file;
                mKey = mKey + ext;
            }
            outputPath = output.getAbsolutePath();

            mTransferMgr.upload(mKey, output.getAbsolutePath(), new TransferUploadListener() {

                @Override
                public void onSuccess(Long id, String path, String key) {
                    // The public URL is the configured storage domain joined with the returned
                    // key. The progress dialog is left open because submit reuses it.
                    fileUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                    ReceiveShareActivity.this.submit(cid, fid, isEvent);
                }

                @Override
                public void onFailure(Long id) {
                    Toast.makeText(ReceiveShareActivity.this, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                        progress = null;
                    }

                    // Only the compressed image copy is removed. For other types the output is the
                    // user's original file, which must not be deleted.
                    if (type == RECEIVE_TYPE_IMAGE) {
                        File file = new File(outputPath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    // Retry runs the whole upload again, which recompresses the image because the
                    // earlier copy was deleted.
                    new AlertDialog.Builder(ReceiveShareActivity.this, R.style.GarmerenDialog).setMessage(R.string.tip_send_failed).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            upload(cid, fid, isEvent);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
                }
            });

        } else {
            // The file has disappeared since the screen opened, so the dialog is closed and a
            // toast is shown instead of a retry.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
                progress = null;
            }
            Toast.makeText(this, R.string.error_receive_file_not_found, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Sends one message to fid through ChatProxy.chatApi and reports the result in a dialog on the
     * UI thread. It is called directly for text and links, and by upload for the other types once
     * fileUrl is set.
     */
    private void submit(final Long id, final Long fid, final boolean isEvent) {
        if (progress == null || !progress.isShowing()) {
            progress = ProgressDialog.show(this, null, getResources().getString(R.string.please_wait));
            progress.show();
        }

        List<NameValue> paras = NameValue.list();
        // Event targets get no room parameter. For a link they also get type 14 with "#web" extra
        // info and the page URL, before the type 1 below is added.
        if (isEvent) {
            if (type == RECEIVE_TYPE_LINK && !TextUtils.isEmpty(url)) {
                paras.add(new NameValue("type", 14));
                paras.add(new NameValue("extrainfo", "#web"));
                paras.add(new NameValue("pageurl", url));
            }
        } else {
            // Contact targets name the room id, which differs from fid, the id the message is
            // posted to.
            paras.add(new NameValue("room", id));
        }
        // These fields are added for every target and type, and takentime is the send time in
        // milliseconds.
        paras.add(new NameValue("type", 1));
        paras.add(new NameValue("subtype", 0));
        paras.add(new NameValue("takentime", System.currentTimeMillis()));
        // A link is used as the message only when url is non-empty; an empty-url link falls to the
        // fileurl branch instead.
        if (type == RECEIVE_TYPE_LINK && !TextUtils.isEmpty(url)) {
            paras.add(new NameValue("message", url));
        } else if (type == RECEIVE_TYPE_TEXT) {
            paras.add(new NameValue("message", text));
        } else {
            paras.add(new NameValue("fileurl", fileUrl));
            if (type == RECEIVE_TYPE_VIDEO) {
                // The video duration is sent under the "photoid" name.
                paras.add(new NameValue("photoid", duration));
            }
        }
        // The callback may run off the main thread, so all dialog handling is posted through
        // runOnUiThread.
        ChatProxy.getInstance().chatApi(fid, null, paras, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success requires both ret == 1 and a non-null chat. The progress dialog
                        // is closed before the result dialog opens.
                        if (ret == 1 && chat != null) {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                                progress = null;
                            }

                            // "Stay" opens MainActivity and then closes this screen, while "leave"
                            // only closes it and returns to the sharing app.
                            new AlertDialog.Builder(ReceiveShareActivity.this, R.style.GarmerenDialog).setMessage(R.string.tip_send_success).setPositiveButton(R.string.stay_app, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(ReceiveShareActivity.this, MainActivity.class));
                                    finish();
                                }
                            }).setNegativeButton(R.string.leave_app, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                        } else {
                            // Retry calls submit again with the same target. The upload is not
                            // repeated, so fileUrl from the earlier upload is reused.
                            new AlertDialog.Builder(ReceiveShareActivity.this, R.style.GarmerenDialog).setMessage(R.string.tip_send_failed).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    submit(id, fid, isEvent);
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Each share helper starts this activity with the type and payload extras that onCreate reads.
     * Text and links go in "text" and "url", and the other types go in "path".
     */
    public static void shareText(Context ctx, String text) {
        Intent intent = new Intent(ctx, ReceiveShareActivity.class);

        intent.putExtra("type", RECEIVE_TYPE_TEXT);
        intent.putExtra("text", text);
        ctx.startActivity(intent);
    }

    public static void shareLink(Context ctx, String url) {
        Intent intent = new Intent(ctx, ReceiveShareActivity.class);

        intent.putExtra("type", RECEIVE_TYPE_LINK);
        intent.putExtra("url", url);
        ctx.startActivity(intent);
    }

    public static void shareImage(Context ctx, String path) {
        Intent intent = new Intent(ctx, ReceiveShareActivity.class);

        intent.putExtra("type", RECEIVE_TYPE_IMAGE);
        intent.putExtra("path", path);
        ctx.startActivity(intent);
    }

    public static void shareVideo(Context ctx, String path) {
        Intent intent = new Intent(ctx, ReceiveShareActivity.class);

        intent.putExtra("type", RECEIVE_TYPE_VIDEO);
        intent.putExtra("path", path);
        ctx.startActivity(intent);
    }

    public static void shareFile(Context ctx, String path) {
        Intent intent = new Intent(ctx, ReceiveShareActivity.class);

        intent.putExtra("type", RECEIVE_TYPE_FILE);
        intent.putExtra("path", path);
        ctx.startActivity(intent);
    }

}
