/*
 * Binds the pages of a college card in a RecyclerView: each position shows one facet of the Event
 * at that position, chosen by position modulo 5. A page is either a picture loaded with Picasso or
 * a text built from string resources and DataUtils lookups. setData fills the shared item list,
 * setType picks how pictures are scaled, and onBindViewHolder resets each recycled holder before
 * filling it. Text and picture share one holder, and showPicture hides the text only when it has a
 * URL to load.
 */
package com.garmeren.module.cupid.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.garmeren.module.cupid.util.DataUtils;
import com.garmeren.module.cupid.view.RecyclerViewPager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of one college card. The card passes the same college once per page; position picks what
 * the page shows: 0 cover, 1 about, 2 owner and SAT, 3 location, 4 the host's photo.
 */
public class CollegeLayoutAdapter extends RecyclerView.Adapter<CollegeLayoutAdapter.PageHolder> {
    /**
     * The list object never changes; setData copies new items into it.
     */
    public final List<Event> mItems = new ArrayList<>();
    private final Activity mActivity;
    /**
     * True in the card with the about panel (landscape), where pictures are shown whole.
     */
    private boolean mType;

    public CollegeLayoutAdapter(Activity activity, Bundle savedInstanceState, RecyclerViewPager pager) {
        mActivity = activity;
    }

    public void setType(boolean type) {
        mType = type;
    }

    /**
     * Replaces the items in place without notifying, so the list shows the change only after the
     * caller notifies the adapter.
     */
    public void setData(List<Event> events) {
        mItems.clear();
        mItems.addAll(events);
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PageHolder(LayoutInflater.from(mActivity).inflate(R.layout.cupid_page_item, parent, false));
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        Event college = mItems.get(position);
        // Holders are recycled, so the old picture is cleared first; otherwise a text page or a
        // slow load would still show the previous college's image.
        holder.image.setImageDrawable(null);
        // showPicture hides the text on picture pages, so a recycled holder would keep it GONE on
        // a text page without this reset.
        holder.text.setVisibility(View.VISIBLE);
        // With more than five items the pages repeat, e.g. position 6 gives 6 % 5 = 1, the about
        // text.
        switch (position % 5) {
            case 0:
                showPicture(holder, college.CoverUrl, college.DeviceName);
                break;
            case 1:
                holder.text.setText(TextUtils.isEmpty(college.Description) ? mActivity.getString(R.string.college_no_description) : college.Description);
                break;
            case 2:
                holder.text.setText(mActivity.getString(R.string.college_owner_sat, DataUtils.getCollegeOwnerData(college.InviteFlag),
                        college.TotalLike == null || college.TotalLike == 0 ? "N/A" : String.valueOf(college.TotalLike)));
                break;
            case 3:
                String where = TextUtils.isEmpty(college.Address) ? mActivity.getString(R.string.college_unknown_place) : college.Address;
                // A null FromID gives no state line; any code DataUtils does not know also returns
                // "", so no line is added.
                String state = college.FromID == null ? "" : DataUtils.getCollegeStateData(college.FromID.intValue());
                if (!TextUtils.isEmpty(state)) {
                    where += "\n" + state;
                }
                // The distance line appears only for a valid location and is measured from the
                // app's stored position in AppConfiguration.
                if (Util.validateLocation(college.getLat(), college.getLng())) {
                    where += "\n" + Util.convertDistance(mActivity, Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, college.getLat(), college.getLng()));
                }
                holder.text.setText(where);
                break;
            default:
                showPicture(holder, college.HostPhotoUrl, college.DeviceName);
                break;
        }
    }

    /**
     * A page without a picture shows the name instead.
     */
    private void showPicture(PageHolder holder, String url, String name) {
        // With no URL the name goes into the text view, which onBindViewHolder has already made
        // visible.
        if (TextUtils.isEmpty(url)) {
            holder.text.setText(name);
            return;
        }
        holder.text.setVisibility(View.GONE);
        // fit() sizes the load to the ImageView; centerCrop fills the view and cuts off the
        // overflow, centerInside keeps every edge.
        RequestCreator request = Picasso.with(mActivity).load(TransferMgr.signUrl(url)).fit();
        (mType ? request.centerInside() : request.centerCrop()).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView text;

        PageHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_page_image);
            text = (TextView) itemView.findViewById(R.id.tv_page_text);
        }
    }
}
