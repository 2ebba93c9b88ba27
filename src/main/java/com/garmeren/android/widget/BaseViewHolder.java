/*
 * Provides the shared base for list item holders. It carries the hosting activity, the current
 * channel event and the adapter, which whoever binds the holder sets, and it can turn taps on a
 * view into single or double clicks. forChat reads a chat's id sign, type, subtype, extra info and
 * attachment URL to pick the screen to open. forChatList starts auto-play over every id the main
 * list adapter reports. Subclasses must supply bindData and setTileWidth, and may override the
 * click, scroll and selection hooks.
 */
package com.garmeren.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.ContentListActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.garmeren.module.sat.test.PracticeActivity;

import java.util.List;

public abstract class BaseViewHolder<O extends Entry> extends RecyclerView.ViewHolder {
    /**
     * Window in milliseconds: a second tap inside it counts as a double click, and a single click
     * fires only after the window passes with no second tap.
     */
    private static final long CLICK_INTERVAL = 500;
    protected Activity mActivity;
    protected Event channel;
    protected RecyclerView.Adapter adapter;
    /**
     * preClickTime holds the tap that may still become a double click and is reset to 0 once
     * consumed. preCallbackTime holds when a click callback last fired, so another callback cannot
     * fire within the window.
     */
    protected long preClickTime = 0;
    protected long preCallbackTime = 0;
    private View.OnClickListener onClickListener = null;
    public boolean shouldFullSpan = false;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public void setActivity(Activity act) {
        mActivity = act;
    }

    public Event getChannel() {
        return channel;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    /**
     * True only when the host is a ContentListActivity whose forSelect flag is set; any other
     * activity, including null, yields false.
     */
    protected boolean isSelectFunction() {
        boolean forSelect = false;
        if (mActivity instanceof ContentListActivity) {
            ContentListActivity selectActivity = (ContentListActivity) mActivity;
            forSelect = selectActivity.forSelect;
        }
        return forSelect;
    }

    public abstract void setTileWidth(int width);

    /**
     * Replaces any click listener already on the view. Example with taps at 1000 ms and 1300 ms:
     * the first tap records preClickTime 1000 and schedules a check at 1500. The second tap sees
     * 300 < 500, fires onDoubleClicked, zeroes preClickTime and sets preCallbackTime to 1300. The
     * delayed check then finds preClickTime at 0 and stays silent.
     */
    public void setOnMultiClick(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final long thisTime = System.currentTimeMillis();
                if (thisTime - preClickTime < CLICK_INTERVAL && thisTime - preCallbackTime > CLICK_INTERVAL) {
                    onDoubleClicked();
                    //Pass the trigger time, because single click event is after double click,
                    //need to prevent it being triggered
                    preClickTime = 0;
                    preCallbackTime = thisTime;
                } else {
                    preClickTime = thisTime;
                    // The Handler binds to the looper of the thread delivering the click, so the
                    // delayed check runs there and reads the shared fields at delivery time, not
                    // at tap time.
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // Fires a single click only if no double click consumed the tap and no
                            // callback fired within the window before this tap.
                            if(preClickTime > 0 && (thisTime - preCallbackTime > CLICK_INTERVAL)){
                                onSingleClicked();
                                preCallbackTime = thisTime;
                            }
                        }
                    }.sendEmptyMessageDelayed(0, CLICK_INTERVAL);
                }
            }
        });
    }

    public void setChannel(Event c) {
        channel = c;
    }


    /**
     * Called for a single or a double click on a view registered with setOnMultiClick(View).
     * Subclasses override these to handle the clicks.
     */
    public void onSingleClicked() {

    }

    public void onDoubleClicked() {

    }

    public void onScroll() {

    }

    protected void forChat(final Chat chat) {
        if (chat.FromID < 0) {
            // A negative FromID is read as an event id. Its absolute value is fetched
            // asynchronously, and navigation is posted to the UI thread from the callback.
            EventProxy.getInstance().getEvent(Math.abs(chat.FromID), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    if (ret == 1) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityHelper.goEvent(mActivity, event);
                            }
                        });
                    }
                }
            });
        } else if (chat.Type == 11 && chat.ReferenceID != 0) {
            if (chat.SubType == 1) {
                EventTimelineActivity.goActivity(mActivity, Math.abs(chat.ReferenceID));
            } else if (chat.SubType == 3) {
                RoomActivity.goActivity(mActivity, Math.abs(chat.ReferenceID));
            } else if (chat.SubType == 6) {
                HLSPlayerActivity.play(itemView.getContext(), channel != null ? channel.ID : null, Math.abs(chat.ReferenceID), null, null, chat.ID);
            }
        } else if (chat.Type == 28 || chat.Type == 30 || chat.Type == 29) {
            ItemActivity.goActivity(mActivity, chat.ID);
        } else if ((chat.Type == 1 && chat.SubType == 104)) {
            ItemActivity.goActivity(mActivity, chat.ID);
        } else if (chat.Type == 75) { // sat
            ActivityHelper.goItem(mActivity, channel, chat);
        } else if (chat.Type == 76) { // sat test
            PracticeActivity.go(mActivity, 1, channel.ID, chat.ID, chat.Title);
        } else if (chat.Type == 50) {
            ActivityHelper.goCardItem(mActivity, chat.getFollowingId(), chat.relationItems,
                    chat.Title, chat.AccountID);
        } else if (chat.hasExtraInfo("web")) {
            BrowserActivity.goActivity(mActivity, chat.getTitle(), TransferMgr.signUrl(chat.PageUrl));
        } else if (chat.relationItems != null && chat.relationItems.size() > 1) {
            // The array is sized to the list so toArray fills it in place; it is then unboxed to
            // the primitive array goPlay takes.
            Long[] ids = new Long[chat.relationItems.size()];
            AutoPlayActivity.goPlay(mActivity, Util.toPrimitives(chat.relationItems.toArray(ids)));
        } else if (chat.hasExtraInfo("file")) {
            // Attachments are routed by URL suffix. PDFs and office documents are wrapped in an
            // external viewer page with the signed URL appended. Anything else, including a null
            // URL, opens the signed URL directly.
            if (chat.PageUrl != null && chat.PageUrl.endsWith("pdf")) {
                BrowserActivity.goActivity(mActivity, mActivity.getString(R.string.document), "http://mozilla.github.io/pdf.js/web/viewer.html?file=" +
                        TransferMgr.signUrl(chat.PageUrl));
            } else if (chat.PageUrl != null && (chat.PageUrl.endsWith("doc") ||
                    chat.PageUrl.endsWith("docx") || chat.PageUrl.endsWith("xlsx") || chat.PageUrl.endsWith("xls") ||
                    chat.PageUrl.endsWith("ppt") || chat.PageUrl.endsWith("pptx"))) {
                BrowserActivity.goActivity(mActivity, mActivity.getString(R.string.document), "https://view.officeapps.live.com/op/view.aspx?src=" +
                        TransferMgr.signUrl(chat.PageUrl));
            } else {
                BrowserActivity.goActivity(mActivity, mActivity.getString(R.string.back), TransferMgr.signUrl(chat.PageUrl));
            }
        } else {
            // Default case plays the media itself. With a nonzero ReferenceID, the absolute
            // reference is played and the chat id is passed last; otherwise the chat id is played
            // and 0 is passed.
            HLSPlayerActivity.play(itemView.getContext(), channel != null ? channel.ID : null,
                    chat.ReferenceID != 0 ? Math.abs(chat.ReferenceID) : chat.ID,
                    null, null, chat.ReferenceID != 0 ? chat.ID : 0);
        }
    }

    /**
     * This method is used to switch select style of chat or channel,
     * the classes which have a select function override this method
     */
    public void switchSelectStyle() {

    }

    /**
     * Does nothing unless the adapter is a MainListAdapter that returns at least one id.
     */
    protected void forChatList() {
        if (adapter != null && adapter instanceof MainListAdapter) {
            long[] ids = ((MainListAdapter) adapter).getDataIds();
            if (ids != null && ids.length > 0) {
                AutoPlayActivity.goPlay(mActivity, ids);
            }
        }
    }

    /**
     * Always throws IllegalStateException, so it must not be called through BaseViewHolder itself.
     */
    public static BaseViewHolder creator(Context context, ViewGroup parent) {
        throw new IllegalStateException("No implement");
    }

    /**
     * No-op defaults that subclasses may override.
     */
    public void unregister() {
    }

    public void bindDates(List<Entry> feeds) {

    }

    public abstract void bindData(O event);
}
