package com.garmeren.android.view.timeline;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

/**
 * Channel tile: cover (CoverUrl, else HostPhotoUrl), name, description and chat count, each shown
 * only when its view is in the layout. One class for the horizontal, square, oval, default, slim,
 * title and hor_2 layouts; style -2 is the full-width row whose cover keeps the layout's size,
 * square and oval styles get a square cover, the others 16:9. A tap opens the event; a tile of the
 * selected category (state -1) is highlighted.
 */
public class EventViewHolder extends BaseViewHolder<Event> {
    protected Event event;
    protected int style;
    protected ImageView coverView;
    protected TextView titleView;
    protected TextView descView;
    protected TextView countView;
    /**
     * The layout's own background, put back when the tile is no longer selected.
     */
    private Drawable normalBackground;
    protected float coverRatio;

    public EventViewHolder(View itemView, int style) {
        super(itemView);
        normalBackground = itemView.getBackground();
        this.style = style;
        coverView = (ImageView) itemView.findViewById(R.id.cover_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        descView = (TextView) itemView.findViewById(R.id.desc_view);
        countView = (TextView) itemView.findViewById(R.id.count_view);
        if (style == -2) {
            coverRatio = 0;
        } else if (style == 1 || style == 17 || style == 15 || style == 2 || style == 20) {
            coverRatio = 1f;
        } else {
            coverRatio = 9f / 16f;
        }
        setOnMultiClick(itemView);
    }

    @Override
    public void setTileWidth(int width) {
        if (coverRatio > 0 && coverView != null && width > 0) {
            ViewGroup.LayoutParams lp = coverView.getLayoutParams();
            lp.height = (int) (width * coverRatio);
            coverView.setLayoutParams(lp);
        }
    }

    @Override
    public void bindData(Event data) {
        event = data;
        show(titleView, event.DeviceName);
        show(descView, event.Description);
        show(countView, event.TotalChat > 0 ? String.valueOf(event.TotalChat) : null);
        loadCover(!TextUtils.isEmpty(event.CoverUrl) ? event.CoverUrl : event.HostPhotoUrl);
        switchSelectStyle();
    }

    @Override
    public void onSingleClicked() {
        if (isSelectFunction()) {
            event.state = event.state == Entry.STATE_SPECIAL ? Entry.STATE_NORMAL : Entry.STATE_SPECIAL;
            switchSelectStyle();
        } else {
            ActivityHelper.goEvent(mActivity, event);
        }
    }

    @Override
    public void switchSelectStyle() {
        if (event.state == Entry.STATE_SPECIAL) {
            itemView.setBackgroundColor(mActivity.getResources().getColor(R.color.holders_selected));
        } else {
            itemView.setBackground(normalBackground);
        }
    }

    protected void loadCover(String url) {
        if (coverView == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            coverView.setVisibility(View.GONE);
        } else {
            coverView.setVisibility(View.VISIBLE);
            Picasso.with(mActivity).load(TransferMgr.signUrl(url)).fit().centerCrop().into(coverView);
        }
    }

    /**
     * Sets the text and hides the view when there is none; a view the layout lacks is skipped.
     */
    protected static void show(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
