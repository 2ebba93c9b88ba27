/*
 * Shows the lines handed in by addLine as one newline-joined subtitle text, keeping only the
 * latest rank lines when rank is above 0.
 */
package com.garmeren.android.fragments.livebot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The upper pane of a live-bot channel: the lines the speech pane recognised, as subtitles.
 * rank is how many of the latest lines are kept (0 keeps all).
 */
public class TranslateFragment extends Fragment {
    private int rank;
    private TextView subtitleView;
    /**
     * Held by the fragment rather than the view, so lines added before onCreateView or across a
     * view rebuild appear once the view is created.
     */
    private final List<String> lines = new ArrayList<>();

    public static TranslateFragment newInstance(int rank) {
        TranslateFragment fragment = new TranslateFragment();
        Bundle args = new Bundle();
        args.putInt("rank", rank);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rank = getArguments().getInt("rank");
        View view = inflater.inflate(R.layout.fragment_livebot_translate, container, false);
        subtitleView = (TextView) view.findViewById(R.id.subtitle_view);
        // Shows any lines that arrived before the view existed.
        subtitleView.setText(TextUtils.join("\n", lines));
        return view;
    }

    /**
     * rank is still 0 until onCreateView has run, so earlier calls trim nothing; the first call
     * after it trims the backlog down to rank. Without a view the lines are only stored.
     */
    void addLine(String line) {
        lines.add(line);
        while (rank > 0 && lines.size() > rank) {
            lines.remove(0);
        }
        if (subtitleView != null) {
            subtitleView.setText(TextUtils.join("\n", lines));
        }
    }
}
