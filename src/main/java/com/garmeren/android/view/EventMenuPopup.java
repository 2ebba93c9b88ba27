/*
 * Builds an option list for one event and dispatches the chosen option id. Posting opens the post
 * screen, sharing hands a ShareEntry built from the event to ShareHelper, and deleting asks for
 * confirmation before calling EventProxy.deleteItem. The delete option only appears when the
 * event's AccountID equals the configured ACCOUNT_ID. The delete result arrives in a callback and
 * is moved to the UI thread, which shows a toast and, outside MainActivity, finishes the activity.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ShareHelper;

import java.util.List;

/**
 * The menu of an event page: post to it, share it, and for its owner delete it.
 */
public class EventMenuPopup {
    /**
     * These ids are stored as NameValue values and come back through onOptionSelected after
     * OptionListDialog converts them to int. They only need to differ from each other.
     */
    private static final int OPTION_POST = 0;
    private static final int OPTION_SHARE = 1;
    private static final int OPTION_DELETE = 2;

    private final Activity mActivity;
    private final Event mEvent;

    public EventMenuPopup(Activity activity, Event event) {
        mActivity = activity;
        mEvent = event;
    }

    public void popupMenu() {
        List<NameValue> options = NameValue.list();
        options.add(new NameValue(mActivity.getString(R.string.feed_menu_post), OPTION_POST));
        options.add(new NameValue(mActivity.getString(R.string.feed_menu_share), OPTION_SHARE));
        // Compares the two ids as primitive long values. A null id on either side throws here.
        if (mEvent.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
            options.add(new NameValue(mActivity.getString(R.string.feed_menu_delete), OPTION_DELETE));
        }
        // Only ids that were added above can come back, so the delete branch is reachable just for
        // the event's owner.
        OptionListDialog.show(mActivity, options, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int id) {
                if (id == OPTION_POST) {
                    ActivityHelper.goPost(mActivity, mEvent);
                } else if (id == OPTION_SHARE) {
                    share();
                } else if (id == OPTION_DELETE) {
                    confirmDelete();
                }
            }
        });
    }

    private void share() {
        // The cover is signed through TransferMgr only when present; otherwise the share carries a
        // null cover.
        String cover = !TextUtils.isEmpty(mEvent.CoverUrl) ? TransferMgr.signUrl(mEvent.CoverUrl) : null;
        // The device name is the title. The text is the description, or the device name again when
        // the description is empty.
        ShareHelper.sendShare(mActivity, new ShareEntry(PluginManager.PLUGIN_SYSTEM, mEvent.DeviceName,
                !TextUtils.isEmpty(mEvent.Description) ? mEvent.Description : mEvent.DeviceName, mEvent.ActionUrl, cover,
                mEvent.getAccountName(), ""));
    }

    private void confirmDelete() {
        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                .setMessage(R.string.feed_menu_delete_confirm)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ret and error used below are read from this BaseCallback instance inside
                        // callback().
                        EventProxy.getInstance().deleteItem(mEvent.ID, 1, new BaseCallback() {
                            @Override
                            public void callback() {
                                // runOnUiThread runs the block on the UI thread, posting it if the
                                // callback is on another thread. Toast and finish() need the UI
                                // thread.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only a ret of 1 counts as success; any other value shows
                                        // the error text.
                                        if (ret == 1) {
                                            Toast.makeText(mActivity, R.string.feed_menu_deleted, Toast.LENGTH_SHORT).show();
                                            // After a successful delete, any activity other than
                                            // MainActivity is finished; MainActivity stays open.
                                            if (!(mActivity instanceof MainActivity)) {
                                                mActivity.finish();
                                            }
                                        } else {
                                            // Concatenating with "" turns a null error into the
                                            // text "null" rather than passing null to makeText.
                                            Toast.makeText(mActivity, "" + error, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
