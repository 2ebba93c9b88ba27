/*
 * Shows a web page in an AdvancedWebView: newInstance stores the URL in the arguments,
 * onCreateView loads it once the layout is inflated, and the fragment's resume, pause and
 * destroy-view callbacks are passed on to the web view.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.widget.AdvancedWebView;

/**
 * A pager page that shows the web page at the URL given (a section event whose Address is a URL,
 * PageItemFragmentHelper).
 */
public class BrowserFragment extends Fragment {
    private static final String TAG = "BrowserFragment";
    private AdvancedWebView webView;

    /**
     * The URL goes in the arguments bundle under "url", which the fragment manager keeps when it
     * recreates the fragment, so onCreateView can always read it back.
     */
    public static BrowserFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        BrowserFragment fragment = new BrowserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_browser, container, false);
        webView = (AdvancedWebView) rootView.findViewById(R.id.browser_web_view);
        webView.loadUrl(getArguments().getString("url"));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onPause() {
        // The web view is paused before the fragment's own pause, the reverse of the order used in
        // onResume.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Tied to the view rather than the fragment, because webView belongs to the inflated
        // layout and is replaced on the next onCreateView.
        webView.onDestroy();
        super.onDestroyView();
    }
}
