/*
 * Binds one Photo to a square tile and routes taps on it. bindData keeps the photo in a field that
 * getUrl and onSingleClicked read later, so a tap always acts on the last bound photo. The picture
 * is loaded from a signed URL, built from the file URL or, when that is empty, the page URL. A tap
 * on a photo with a negative FromID fetches that event by its absolute id and opens it on the UI
 * thread; any other tap opens the signed URL in the browser screen.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Photo;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

/**
 * Square photo tile (photo_tile) with its title. A tap on a photo that stands for an event
 * (negative FromID) opens that event; any other photo opens full size.
 */
public class PhotoViewHolder extends BaseViewHolder<Photo> {
    private Photo photo;
    private ImageView coverView;
    private TextView titleView;

    public PhotoViewHolder(View itemView) {
        super(itemView);
        coverView = (ImageView) itemView.findViewById(R.id.cover_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        setOnMultiClick(itemView);
    }

    @Override
    public void setTileWidth(int width) {
        // The cover's height is set to the given width, so the picture is as tall as it is wide; a
        // zero or negative width leaves the layout as it is.
        if (width > 0) {
            ViewGroup.LayoutParams lp = coverView.getLayoutParams();
            lp.height = width;
            coverView.setLayoutParams(lp);
        }
    }

    @Override
    public void bindData(Photo data) {
        photo = data;
        titleView.setText(photo.Title);
        // A null or empty title hides the title view so it takes no space.
        titleView.setVisibility(TextUtils.isEmpty(photo.Title) ? View.GONE : View.VISIBLE);
        if (TextUtils.isEmpty(getUrl())) {
            // With no URL the old drawable is cleared, so a recycled tile does not keep the
            // previous photo's picture.
            coverView.setImageDrawable(null);
        } else {
            Picasso.with(mActivity).load(getUrl()).fit().centerCrop().into(coverView);
        }
    }

    private String getUrl() {
        // FileUrl wins when it is not empty; for example, with an empty FileUrl and a set PageUrl,
        // the signed PageUrl is returned.
        return TransferMgr.signUrl(!TextUtils.isEmpty(photo.FileUrl) ? photo.FileUrl : photo.PageUrl);
    }

    @Override
    public void onSingleClicked() {
        // For example, a FromID of -42 asks for event 42.
        if (photo.FromID < 0) {
            EventProxy.getInstance().getEvent(Math.abs(photo.FromID), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    // Only a ret of 1 opens the event; any other result leaves the tap without
                    // effect.
                    if (ret == 1) {
                        // runOnUiThread makes the event screen start from the UI thread, whichever
                        // thread delivers the result.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityHelper.goEvent(mActivity, event);
                            }
                        });
                    }
                }
            });
        } else if (!TextUtils.isEmpty(getUrl())) {
            // Reached only when there is a URL; a photo with neither URL ignores the tap.
            BrowserActivity.goActivity(mActivity, photo.Title, getUrl());
        }
    }
}
