/*
 * Binds a broadcast chat entry to its row views and turns taps into playback. bindData lets the
 * base class bind the shared parts, then fills the thumbnail, duration, title and rich-text
 * description from the Chat. configClick sends taps on the thumbnail, duration and title to the
 * shared item listener and long presses to this holder. executeClick then either starts audio in
 * VoicePlayService or opens the HLS player. The chat's state decides between the go button and a
 * detail entry in the long-press actions.
 */
package com.garmeren.android.view.room;

import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.service.VoicePlayService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BroadcastChatViewHolder extends BaseChatViewHolder {

    public TextView durationView;
    public ImageView themeView;
    public TextView descriptionView;
    public TextView titleView;

    public BroadcastChatViewHolder(View contentView, boolean owner) {
        super(contentView, owner);
        durationView = contentView.findViewById(R.id.duration_time_view);
        themeView = contentView.findViewById(R.id.theme_image_view);
        descriptionView = contentView.findViewById(R.id.description_view);
        // LinkMovementMethod makes links in the rich-text description respond to taps; without it
        // they would render but do nothing.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        titleView = contentView.findViewById(R.id.title_view);
    }

    @Override
    public void bindData(Chat chat) {
        super.bindData(chat);
        // State 0 shows the go button. Any other state hides it, and getExtraAction offers a
        // detail entry instead, so only one of the two is ever available.
        if (chat.state == 0) {
            goItemBtn.setVisibility(View.VISIBLE);
        } else {
            goItemBtn.setVisibility(View.GONE);
        }
        // Thumbnail choice: an ExtraInfo containing "#audio" wins over any FileUrl. A non-empty
        // FileUrl is loaded through a signed URL. Otherwise the live-video placeholder icon is
        // used.
        if (chat.ExtraInfo != null && chat.ExtraInfo.contains("#audio")) {
            themeView.setImageResource(R.mipmap.add_liveaudio);
        } else if (chat.FileUrl != null && chat.FileUrl.length() > 0) {
            // The image is resized to the view's layout-param width and height and center-cropped
            // so it fills the thumbnail.
            Picasso.with(themeView.getContext()).load(TransferMgr.signUrl(chat.FileUrl)).resize(themeView.getLayoutParams().width, themeView.getLayoutParams().height).centerCrop().into(themeView);
        } else {
            themeView.setImageResource(R.mipmap.add_livevideo);
        }
        // The duration is derived from PhotoID, e.g. PhotoID 5 passes (5 + 1) * 10 = 60 to
        // getDurationTime, and PhotoID 0 passes 10.
        durationView.setText(DateUtil.getDurationTime((chat.PhotoID + 1) * 10));
        Util.setRichText(descriptionView, chat.Message);
        titleView.setText(chat.Title);
    }

    @Override
    protected void configClick() {
        themeView.setOnClickListener(itemClickListener);
        durationView.setOnClickListener(itemClickListener);
        titleView.setOnClickListener(itemClickListener);
        descriptionView.setOnLongClickListener(this);
        themeView.setOnLongClickListener(this);
        durationView.setOnLongClickListener(this);
        titleView.setOnLongClickListener(this);
        descriptionView.setOnLongClickListener(this);
    }

    @Override
    protected void executeClick() {
        // Both branches return early when PageUrl is null, even though the video branch plays by
        // ID.
        if (chat == null || chat.PageUrl == null) {
            return;
        }
        if (chat.hasExtraInfo("audio")) {
            Intent serviceIntent = new Intent(itemView.getContext(), VoicePlayService.class);
            serviceIntent.putExtra("url", TransferMgr.signUrl(chat.PageUrl));
            serviceIntent.putExtra("action", 0);
            itemView.getContext().startService(serviceIntent);
        } else {
            // A nonzero ReferenceID is played by its absolute value, e.g. -42 plays 42. A
            // ReferenceID of zero falls back to the chat's own ID.
            HLSPlayerActivity.play(itemView.getContext(), null, chat.ReferenceID != 0 ? Math.abs(chat.ReferenceID) : chat.ID, null, null, null);
        }
    }

    @Override
    protected List<NameValue> getExtraAction() {
        List<NameValue> nameValues = NameValue.list();
        // The detail action, with code 6, is added only for chats whose state is not 0, matching
        // the go-button rule in bindData.
        if(chat.state != 0)
        nameValues.add(new NameValue(itemView.getContext().getString(R.string.detail), 6));
        return nameValues;
    }
}
