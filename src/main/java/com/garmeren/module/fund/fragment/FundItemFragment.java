/*
 * Shows one fund campaign: a header filled from the event and, below it, the campaign's feed in a
 * child SectionFragment. The event id comes from the arguments. Each time the view is created, the
 * event is fetched and the header is filled on the UI thread. The feed fragment is added once and
 * restored by the child fragment manager after recreation.
 */
package com.garmeren.module.fund.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.squareup.picasso.Picasso;

/**
 * The page of a fund campaign (an event with StartUp 33): its cover, category, name and
 * description above the campaign's own feed.
 */
public class FundItemFragment extends Fragment {
    private static final String TAG = "FundItemFragment";
    private static final String EVENT_ID = "EVENT_ID";

    private Long mEventId;
    private ImageView coverView;
    private TextView categoryView;
    private TextView nameView;
    private TextView descView;

    /**
     * eventId must not be null, as it is unboxed by putLong.
     */
    public static Fragment getInstance(Long eventId) {
        FundItemFragment fragment = new FundItemFragment();
        Bundle args = new Bundle();
        args.putLong(EVENT_ID, eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read back as a long; it is 0 if the argument is missing.
        mEventId = getArguments().getLong(EVENT_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fund_item, container, false);
        coverView = (ImageView) view.findViewById(R.id.fund_cover_view);
        categoryView = (TextView) view.findViewById(R.id.fund_category_view);
        nameView = (TextView) view.findViewById(R.id.fund_name_view);
        descView = (TextView) view.findViewById(R.id.fund_desc_view);
        // After recreation the child fragment manager restores the feed itself, so adding it again
        // would stack a second feed in the container.
        if (savedInstanceState == null) {
            Fragment feed = SectionFragment.getInstance(mEventId, null);
            getChildFragmentManager().beginTransaction().add(R.id.fund_feed_container, feed).commit();
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fetches the event each time the view is created, so the header is refreshed after every
        // rebuild of the view.
        EventProxy.getInstance().getEvent(mEventId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // The result is dropped when ret is not 1, when no event came back, or when the
                // fragment is no longer attached; in those cases the header keeps its layout
                // defaults.
                if (ret == 1 && event != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bind(event);
                        }
                    });
                }
            }
        });
    }

    private void bind(Event event) {
        categoryView.setText(event.getTransferInfo("category"));
        // The category row is hidden when the event has no "category" transfer info, so no empty
        // line is left behind.
        categoryView.setVisibility(event.hasTransferInfo("category") ? View.VISIBLE : View.GONE);
        nameView.setText(event.DeviceName);
        descView.setText(event.Description);
        if (!TextUtils.isEmpty(event.CoverUrl)) {
            coverView.setVisibility(View.VISIBLE);
            // The cover URL is signed through TransferMgr before loading, and fit().centerCrop()
            // scales it to fill the view's size. With no cover URL, the view is hidden instead.
            Picasso.with(getActivity()).load(TransferMgr.signUrl(event.CoverUrl)).fit().centerCrop().into(coverView);
        } else {
            coverView.setVisibility(View.GONE);
        }
    }
}
