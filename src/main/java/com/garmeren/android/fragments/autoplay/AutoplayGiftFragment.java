/*
 * Shows one gift chat as an autoplay page and ends it on a fixed timer. The chat travels as JSON
 * in the arguments, is parsed back in onCreate and fills the views in onCreateView. start, pause
 * and dispose only drive the base-class timer.
 */
package com.garmeren.android.fragments.autoplay;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

/**
 * A gift page for a chat that carries cash points: its picture, title, message and the points.
 * It finishes after GIFT_TIME.
 */
public class AutoplayGiftFragment extends AbstractAutoplayFragment {

    private static final int GIFT_TIME = 5000;

    private Chat chat;

    public static AutoplayGiftFragment newInstance(Long nagId, Chat chat) {
        AutoplayGiftFragment fragment = new AutoplayGiftFragment();
        Bundle bundle = new Bundle();
        // Serialised to JSON so the chat fits in the arguments bundle and can be rebuilt when the
        // fragment is recreated.
        bundle.putString("CHAT", new Gson().toJson(chat));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, which reads chat's fields directly.
        chat = new Gson().fromJson(getArguments().getString("CHAT"), Chat.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_autoplay_gift, container, false);
        ImageView imageView = (ImageView) contentView.findViewById(R.id.gift_image_view);
        ((TextView) contentView.findViewById(R.id.gift_title_view)).setText(chat.Title);
        ((TextView) contentView.findViewById(R.id.gift_message_view)).setText(chat.Message);
        ((TextView) contentView.findViewById(R.id.gift_points_view)).setText(getString(R.string.autoplay_gift_cashpoints, chat.CashPoints));
        // Without a file URL the image view stays empty. Otherwise the signed URL is loaded into
        // it.
        if (!TextUtils.isEmpty(chat.FileUrl)) {
            Picasso.with(getContext()).load(TransferMgr.signUrl(chat.FileUrl)).into(imageView);
        }
        return contentView;
    }

    @Override
    public void start() {
        // Each start restarts or resumes the 5000 ms run. The base class keeps the elapsed time
        // across a pause, and resets it only once it has reached the length.
        startTimer(GIFT_TIME);
    }

    @Override
    public void pause() {
        // Stops the ticks but keeps the elapsed time, so the next start resumes from there.
        stopTimer();
    }

    @Override
    public void dispose() {
        stopTimer();
    }
}
