/*
 * Hosts a MapTopView sized to half the screen height and fills it with the place's event once that
 * event loads. onCreate reads the channel id that newInstance stored in the arguments.
 * onCreateView builds the map view, and onViewCreated fetches the event by that id and hands it to
 * the map on the UI thread. The later lifecycle callbacks each forward the matching call to
 * mapView.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.timeline.MapTopView;

/**
 * The map pane of a place that has no posts yet: the place on the map (see MapTopView).
 */
public class MapFragment extends Fragment {
    private static final String TAG = "MapFragment";
    private static final String CHANNEL_ID = "CHANNEL_ID";

    private Long mChannelId;
    private MapTopView mapView;

    /**
     * putLong takes a primitive long, so a null channelId throws here when it is unboxed.
     */
    public static MapFragment newInstance(Long channelId) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putLong(CHANNEL_ID, channelId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLong returns 0 when the key is absent, for example when the fragment was built
        // without newInstance.
        mChannelId = getArguments().getLong(CHANNEL_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_map, container, false);
        // the pane takes half of the screen (SplitChannelFragment splits it evenly)
        if (mapView != null) {
            // One fragment instance can create its view more than once, for example when it comes
            // back from the back stack, so the previous map view is destroyed before a new one
            // replaces it.
            mapView.onDestroy();
        }
        // The height is half the screen, so a 1920 px tall screen gives a 960 px map;
        // savedInstanceState is passed on so the map view can restore what onSaveInstanceState
        // stored.
        mapView = new MapTopView(getActivity(), SystemUtil.getScreenHeight(getActivity()) / 2, savedInstanceState);
        ((ViewGroup) view.findViewById(R.id.map_container)).addView(mapView.getContentView());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventProxy.getInstance().getEvent(mChannelId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // The event is ignored when ret is not 1, when no event came back or when the
                // fragment is no longer attached; setData runs on the UI thread through
                // runOnUiThread.
                if (ret == 1 && event != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mapView.setData(event);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // mapView is set by onCreateView, which runs before onResume and onLowMemory.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // The map view is paused before the fragment's own onPause, the reverse of the order used
        // in onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            // The map view adds its own state to the bundle that comes back to onCreateView after
            // a re-creation.
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }
}
