/*
 * Shows one chat's cover image in a grid cell and lets the user toggle a selection mark on it,
 * posting each toggle on the shared bus as a PreRollSelectEvent. The constructor registers the
 * holder on that bus, where selectVideo receives PreRollSelectVis and clears the mark when another
 * item's page URL is reported; unregister detaches it again.
 */
package com.garmeren.android.utils.adapter;

import android.view.View;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.PreRollSelectEvent;
import com.garmeren.android.events.PreRollSelectVis;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

public class PrerollHolder extends BaseViewHolder<Chat> {

    private Chat mChat;
    private RoundedImageView preRollSelectImage;
    private RoundedImageView preRollCover;
    private boolean isSelect = false;

    public PrerollHolder(View itemView) {
        super(itemView);
        EventBus.getBus().register(this);
        preRollSelectImage = itemView.findViewById(R.id.select_image);
        preRollCover = itemView.findViewById(R.id.image_item_view);
    }

    @Override
    public void setTileWidth(int w) {

    }

    @Override
    public void bindData(Chat data) {
        if (data != null) {
            // Reference comparison: a recycled holder given a different Chat drops its mark, while
            // rebinding the same instance keeps the current selection.
            if (data != mChat) {
                isSelect = false;
                preRollSelectImage.setVisibility(View.GONE);
            }
            mChat = data;
            Picasso.with(mActivity).load(mChat.FileUrl).into(preRollCover);

            // The listener reads mChat when clicked, so it reports whichever chat was bound last,
            // with the state after toggling.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isSelect = !isSelect;

                    if (isSelect) {
                        preRollSelectImage.setVisibility(View.VISIBLE);
                    } else {
                        preRollSelectImage.setVisibility(View.GONE);
                    }

                    EventBus.getBus().post(new PreRollSelectEvent(mChat.PageUrl, isSelect,mChat));
                }
            });

        }
    }

    @Subscribe
    public void selectVideo(PreRollSelectVis event) {
        // Only a different page URL clears the mark, so the chosen item keeps its mark when its
        // own URL is broadcast.
        if (event != null && !event.url.equals(mChat.PageUrl)) {
            isSelect = false;
            preRollSelectImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void unregister() {
        EventBus.getBus().unregister(this);
    }
}
