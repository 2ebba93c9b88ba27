/*
 * Collects the pre-broadcast settings and turns them into a StartBroadcastEvent on the shared
 * EventBus. The fragment stays registered on the bus from onCreate to onDestroy, so it hears
 * ClosePreRollSelectEvent and removes the child pre-roll picker it added. recordMode and the event
 * id come from the arguments set by getInstance, and setPostChannel can supply the channel later.
 * The cover picked in onActivityResult is only carried in the event as a local path; nothing is
 * uploaded here.
 */
package com.garmeren.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.events.ClosePreRollSelectEvent;
import com.garmeren.android.events.SwitchGPSEvent;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.broadcast.StartBroadcastEvent;
import com.garmeren.android.model.Event;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * The form before going live: title, description, cover, price, passcode, shop link and the
 * switches for location, comments, privacy, live only and keeping a copy. "Start" builds
 * StartBroadcastEvent with them: a camera or microphone broadcast first shows the pre-roll pick over
 * the form (its Go Live posts the event or goes live with the pre-roll), a screen broadcast posts it.
 * The close button posts CloseBtnActionEvent for the activity.
 */
public class BroadcastStartFragment extends Fragment {
    private static final int REQUEST_COVER = 2;

    private int recordMode;
    private Event postChannel;
    private String coverPath;
    private TextView channelView;
    private EditText titleEdit;
    private EditText contentEdit;
    private EditText priceEdit;
    private EditText passcodeEdit;
    private EditText shopEdit;
    private CheckBox locationCheck;
    private CheckBox commentCheck;
    private CheckBox privateCheck;
    private CheckBox liveOnlyCheck;
    private CheckBox downloadCheck;
    private ImageView coverView;
    /**
     * Non-null only while this form's picker child is shown; whenPrerollClosed uses it to tell
     * whether this form owns the pick.
     */
    private PrerollSelectFragment preroll;

    /**
     * eventId is unboxed by putLong, so it must not be null.
     */
    public static BroadcastStartFragment getInstance(int recordMode, Long eventId) {
        BroadcastStartFragment fragment = new BroadcastStartFragment();
        Bundle args = new Bundle();
        args.putInt("recordMode", recordMode);
        args.putLong("eventId", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * May be called from any thread and before the view exists; in that case onCreateView's
     * showChannel applies the stored channel.
     */
    public void setPostChannel(Event channel) {
        this.postChannel = channel;
        if (channelView != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showChannel();
                }
            });
        }
    }

    private void showChannel() {
        // A null channel leaves the layout's default text.
        if (postChannel != null) {
            channelView.setText(postChannel.getAccountName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate rather than onCreateView keeps the subscription across view
        // recreation, up to the unregister in onDestroy.
        EventBus.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // recordMode is read again on each view creation and decides in start() whether the
        // pre-roll pick is shown.
        recordMode = getArguments().getInt("recordMode");
        View view = inflater.inflate(R.layout.fragment_broadcast_start, container, false);
        channelView = (TextView) view.findViewById(R.id.channel_name_view);
        titleEdit = (EditText) view.findViewById(R.id.title_edit_box);
        contentEdit = (EditText) view.findViewById(R.id.content_edit_box);
        priceEdit = (EditText) view.findViewById(R.id.price_edit_box);
        passcodeEdit = (EditText) view.findViewById(R.id.passcode_edit_box);
        shopEdit = (EditText) view.findViewById(R.id.shop_edit_box);
        locationCheck = (CheckBox) view.findViewById(R.id.location_check);
        commentCheck = (CheckBox) view.findViewById(R.id.comment_check);
        privateCheck = (CheckBox) view.findViewById(R.id.private_check);
        liveOnlyCheck = (CheckBox) view.findViewById(R.id.live_only_check);
        downloadCheck = (CheckBox) view.findViewById(R.id.download_check);
        coverView = (ImageView) view.findViewById(R.id.cover_image_view);
        showChannel();
        locationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch state is posted at every change, so other subscribers follow the
                // checkbox before the broadcast starts.
                SwitchGPSEvent ev = new SwitchGPSEvent();
                ev.isOn = isChecked;
                EventBus.getBus().post(ev);
            }
        });
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickPhotoActivity.pickPhoto(getActivity(), 1);
            }
        });
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseBtnActionEvent ev = new CloseBtnActionEvent();
                // The activity's hash code marks which activity should react, since every
                // subscriber on the shared bus receives the event.
                ev.hashId = getActivity().hashCode();
                EventBus.getBus().post(ev);
            }
        });
        view.findViewById(R.id.start_broadcast_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });
        return view;
    }

    private void start() {
        String title = titleEdit.getText().toString().trim();
        // The title is the only required field; every other text goes into the event as a possibly
        // empty trimmed string.
        if (title.isEmpty()) {
            Toast.makeText(getActivity(), R.string.enter_title, Toast.LENGTH_SHORT).show();
            return;
        }
        StartBroadcastEvent ev = new StartBroadcastEvent();
        ev.title = title;
        ev.content = contentEdit.getText().toString().trim();
        // The price is carried as raw trimmed text; no number check happens here.
        ev.cashpoint = priceEdit.getText().toString().trim();
        ev.passcode = passcodeEdit.getText().toString().trim();
        ev.shopUrl = shopEdit.getText().toString().trim();
        // Stays null if no photo was picked.
        ev.coverPath = coverPath;
        ev.withLocation = locationCheck.isChecked();
        ev.canComment = commentCheck.isChecked();
        ev.isPrivate = privateCheck.isChecked();
        ev.isLive = liveOnlyCheck.isChecked();
        ev.canDownload = downloadCheck.isChecked();
        ev.recordMode = recordMode;
        // Only the camera and microphone recorder goes live with a pre-roll (GoLiveEvent).
        if (recordMode == 2) {
            EventBus.getBus().post(ev);
        } else {
            Long eventId = getArguments().getLong("eventId");
            // The event is handed to the picker rather than posted, and the picker is added as a
            // child inside preroll_layout, over the form.
            preroll = PrerollSelectFragment.newInstance(getActivity(), eventId, ev, eventId);
            getChildFragmentManager().beginTransaction().add(R.id.preroll_layout, preroll).commit();
        }
    }

    @Subscribe
    public void whenPrerollClosed(ClosePreRollSelectEvent ev) {
        // The bus is shared, so only the form that shows the pick removes it.
        if (preroll != null) {
            getChildFragmentManager().beginTransaction().remove(preroll).commit();
            // Clearing the reference makes a repeated close event from elsewhere do nothing.
            preroll = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_COVER && data != null) {
            String[] photos = data.getStringArrayExtra("photos");
            if (photos != null && photos.length > 0) {
                // Only the first picked path is kept, and it is previewed from the local file.
                coverPath = photos[0];
                Picasso.with(getActivity()).load(new File(coverPath)).fit().centerCrop().into(coverView);
            }
        }
    }
}
