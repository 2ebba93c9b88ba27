/*
 * Binds a group of events to four cell views found once in the constructor. bindData fills cells 0
 * to size-1 and hides the rest. Each cell's click listener looks up its event in the group bound
 * last, so binding must come before any tap.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

/**
 * A row of up to four briefcase entries (lmenustyle 2, event_tile_group): each cell shows an
 * entry's cover and name and opens it on a tap; cells without an entry stay blank.
 */
public class EventGroupHolder extends BaseViewHolder<MainListAdapter.EventGroup> {
    /**
     * Cell view ids in display order. Cell i shows group.events.get(i), so the length of this
     * array caps how many events one row can show.
     */
    private static final int[] CELL_IDS = {R.id.group_cell_1, R.id.group_cell_2, R.id.group_cell_3, R.id.group_cell_4};
    private View[] cells = new View[CELL_IDS.length];
    private MainListAdapter.EventGroup group;

    public EventGroupHolder(View itemView) {
        super(itemView);
        for (int i = 0; i < CELL_IDS.length; i++) {
            // Copied into a final local so each listener keeps its own cell index. The event is
            // looked up at click time, so a recycled row opens the newly bound entry.
            final int index = i;
            cells[i] = itemView.findViewById(CELL_IDS[i]);
            cells[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityHelper.goEvent(mActivity, group.events.get(index));
                }
            });
        }
    }

    /**
     * Left empty, so the row's cells are not resized to the tile width.
     */
    @Override
    public void setTileWidth(int width) {
    }

    @Override
    public void bindData(MainListAdapter.EventGroup data) {
        group = data;
        for (int i = 0; i < cells.length; i++) {
            if (i >= group.events.size()) {
                // INVISIBLE rather than GONE keeps the blank cell's space in the layout. For
                // example, a group of 2 events leaves cells 3 and 4 blank.
                cells[i].setVisibility(View.INVISIBLE);
                continue;
            }
            Event event = group.events.get(i);
            cells[i].setVisibility(View.VISIBLE);
            ((TextView) cells[i].findViewById(R.id.title_view)).setText(event.DeviceName);
            ImageView cover = (ImageView) cells[i].findViewById(R.id.cover_view);
            // Falls back to the host photo when the entry has no cover. An empty cover string
            // counts as missing.
            String url = !TextUtils.isEmpty(event.CoverUrl) ? event.CoverUrl : event.HostPhotoUrl;
            if (TextUtils.isEmpty(url)) {
                // Clears the image so a recycled cell does not keep the previous entry's cover.
                cover.setImageDrawable(null);
            } else {
                // The URL is signed before loading. fit() waits for the ImageView's measured size,
                // and centerCrop fills the cell by trimming the overflow.
                Picasso.with(mActivity).load(TransferMgr.signUrl(url)).fit().centerCrop().into(cover);
            }
        }
    }
}
