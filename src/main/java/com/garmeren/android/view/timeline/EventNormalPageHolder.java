/*
 * Builds one pager card per instance. The constructor inflates the card layout against the
 * container without attaching it, keeps its views, and wires a tap that opens the event bind()
 * stored last. The host takes the card from getView() and calls bind() for each event. start,
 * pause and release do nothing here.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BasePageHolder;
import com.squareup.picasso.Picasso;

/**
 * Pager card for a plain event: its cover, name and description; a tap opens the event.
 */
public class EventNormalPageHolder extends BasePageHolder<Event> {

    private CardView cardView;
    private ImageView coverView;
    private TextView nameView;
    private TextView descView;
    private Event mEvent;

    public EventNormalPageHolder(Activity activity, ViewGroup parent, Long channelId) {
        this.mActivity = activity;
        this.mContainer = parent;
        this.mChannelId = channelId;

        View view = LayoutInflater.from(activity).inflate(R.layout.event_page_item_view, parent, false);
        this.cardView = (CardView) view.findViewById(R.id.event_card_view);
        // Tags the card with this holder so code that holds only the view can get back to the
        // holder.
        this.cardView.setTag(this);
        this.coverView = (ImageView) view.findViewById(R.id.event_cover_view);
        this.nameView = (TextView) view.findViewById(R.id.event_name_view);
        this.descView = (TextView) view.findViewById(R.id.event_desc_view);

        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mEvent is null until bind() runs, and after that it is the event bound last.
                ActivityHelper.goEvent(mActivity, mEvent);
            }
        });
    }

    /**
     * position and count are not used.
     */
    public void bind(Event event, int position, int count) {
        this.mEvent = event;
        nameView.setText(event.DeviceName);
        descView.setText(event.Description);
        if (!TextUtils.isEmpty(event.CoverUrl)) {
            Picasso.with(mActivity).load(TransferMgr.signUrl(event.CoverUrl)).into(coverView);
        } else {
            // Clears the old image when the card is reused for an event without a cover. Unlike
            // the list tiles, there is no HostPhotoUrl fallback here.
            coverView.setImageDrawable(null);
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void release() {
    }

    public CardView getView() {
        return cardView;
    }
}
