package com.garmeren.android.fragments.helper;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.AdvancedWebView;

/**
 * The button bar under a feed, from the section's btText1/btAct1 and btText2/btAct2 (the same
 * keys as the drawer's extra buttons). A button whose action is a web address shows that page in
 * the web view in place of the list, and a second tap brings the list back; any other action runs
 * through ActivityHelper.executeActionCommand. The bar is hidden when the section has no button.
 */
public class TimelineBottomBarHelper {
    private static final String TAG = TimelineBottomBarHelper.class.getSimpleName();

    private final FragmentActivity mActivity;
    private final View barView;
    private final LinearLayout buttonLayout;
    private final RecyclerView listView;
    private final AdvancedWebView webView;
    private final OnBottomClickListener mListener;
    private Event mEvent;
    private View webButton;

    /**
     * Told of every button tap after the bar has handled it.
     */
    public static class OnBottomClickListener {
        public void onBottomClick(String action) {
        }
    }

    public TimelineBottomBarHelper(FragmentActivity activity, View root, RecyclerView listView, AdvancedWebView webView, OnBottomClickListener listener) {
        mActivity = activity;
        barView = root;
        buttonLayout = new LinearLayout(activity);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        ((ViewGroup) root).addView(buttonLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.listView = listView;
        this.webView = webView;
        mListener = listener;
        barView.setVisibility(View.GONE);
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
    }

    public void setEvent(Event event) {
        mEvent = event;
        if (webButton != null) {
            showWeb(null, null);
        }
        buttonLayout.removeAllViews();
        for (int i = 1; i <= 2; i++) {
            if (event.hasTransferInfo("btText" + i)) {
                addButton(event.getTransferInfo("btText" + i), event.getTransferInfo("btAct" + i));
            }
        }
        barView.setVisibility(buttonLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void addButton(String text, final String action) {
        TextView button = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.view_feed_bottom_button, buttonLayout, false);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(action)) {
                    return;
                }
                if (Util.validateUrl(action) && webView != null) {
                    showWeb(v == webButton ? null : v, action);
                } else {
                    ActivityHelper.executeActionCommand(mActivity, mEvent, action);
                }
                if (mListener != null) {
                    mListener.onBottomClick(action);
                }
            }
        });
        buttonLayout.addView(button);
    }

    /**
     * With a button, shows its page over the list; with null, goes back to the list.
     */
    private void showWeb(View button, String url) {
        if (webButton != null) {
            webButton.setSelected(false);
        }
        webButton = button;
        if (button != null) {
            button.setSelected(true);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
        } else {
            webView.setVisibility(View.GONE);
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void onDestroy() {
        if (webView != null) {
            webView.onDestroy();
        }
    }

    /**
     * Hands a file picked for the page (AdvancedWebView's file chooser) back to the web view.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }
}
