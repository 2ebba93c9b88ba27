/*
 * Maps an integer view type to one of four page holders, each built from the same activity,
 * container and channel id. It also declares the lifecycle every holder follows: bind the data for
 * a position out of a total, then start, pause and release, with getView supplying the card to
 * show.
 */
package com.garmeren.android.widget;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.view.ViewGroup;

import com.garmeren.android.model.Entry;
import com.garmeren.android.view.timeline.EventNormalPageHolder;
import com.garmeren.module.fund.holder.ChatMediaPageHolder;
import com.garmeren.module.fund.holder.FundPageHolder;
import com.garmeren.module.wepro.holder.WeproPageHolder;

public abstract class BasePageHolder<T extends Entry> {

    /*===============================
     * The page holder types
     * ==============================*/
    public final static int TYPE_EVENT_NORMAL = 0;
    public static final int TYPE_EVENT_FUND = 1;
    public final static int TYPE_CHAT_MEDIA = 2;
    public final static int TYPE_WEPRO_ITEM = 3;

    protected Activity mActivity;
    protected ViewGroup mContainer;
    protected Long mChannelId;

    /**
     * The argument is compared against the TYPE_ constants above. Any other value falls through
     * every branch and returns null, so callers must check the result before using it.
     */
    public static BasePageHolder createHolder(int viewType, Activity activity, ViewGroup container, Long channelId) {
        BasePageHolder holder = null;
        if (viewType == BasePageHolder.TYPE_EVENT_NORMAL) {
            holder = new EventNormalPageHolder(activity, container, channelId);
        } else if (viewType == BasePageHolder.TYPE_EVENT_FUND) {
            holder = new FundPageHolder(activity, container, channelId);
        } else if (viewType == BasePageHolder.TYPE_CHAT_MEDIA) {
            holder = new ChatMediaPageHolder(activity, container, channelId);
        } else if (viewType == BasePageHolder.TYPE_WEPRO_ITEM) {
            holder = new WeproPageHolder(activity, container, channelId);
        }
        return holder;
    }

    public abstract void bind(T pageData, int position, int total);
    public abstract void start();
    public abstract void pause();
    public abstract void release();
    public abstract CardView getView();
}
