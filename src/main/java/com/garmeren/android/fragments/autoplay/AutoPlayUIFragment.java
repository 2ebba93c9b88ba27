/*
 * Builds the overlay drawn above the autoplay pages and keeps its time-played label current. Close
 * clicks go out as an ExitEvent on the app's event bus, while grid clicks go straight to the
 * callback given to newInstance. The host pushes progress in through updateProgress.
 */
package com.garmeren.android.fragments.autoplay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.autoplay.ExitEvent;
import com.garmeren.android.utils.DateUtil;

/**
 * The overlay of AutoPlayActivity: a close button (ExitEvent), a grid button that asks the
 * activity for the grid of streams, and the time played of the current page.
 */
public class AutoPlayUIFragment extends Fragment {

    /**
     * Set only by newInstance and not stored in the arguments. When it is null, the grid button
     * does nothing.
     */
    private AutoplayUICallback callback;
    private TextView progressView;

    public static AutoPlayUIFragment newInstance(AutoplayUICallback callback) {
        AutoPlayUIFragment fragment = new AutoPlayUIFragment();
        fragment.callback = callback;
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_autoplay_ui, container, false);
        progressView = (TextView) contentView.findViewById(R.id.progress_view);
        contentView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new ExitEvent());
            }
        });
        contentView.findViewById(R.id.grid_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.showGridLayout();
                }
            }
        });
        return contentView;
    }

    /**
     * progress is the time played of the current page in milliseconds.
     */
    public void updateProgress(int progress) {
        // Calls that arrive before onCreateView has run are dropped.
        if (progressView != null) {
            // Milliseconds become whole seconds by integer division. For example, 59999 ms is
            // passed to the formatter as 59.
            progressView.setText(DateUtil.getDurationTime(progress / 1000));
        }
    }

    public interface AutoplayUICallback {
        void showGridLayout();
    }
}
