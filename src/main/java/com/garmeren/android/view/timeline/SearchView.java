/*
 * Builds the search row lazily and wires it to a Callback. getContentView inflates the layout once
 * and caches its views, and config calls it first so it works before the row is placed. config
 * sets the hint, sends clickCallback(false) for the search button and clickCallback(true) for the
 * voice button, sends the trimmed text to textCallback on submit and the raw text to
 * changedCallback on every change, then rebuilds the pick row. A pick fills the box, which fires
 * changedCallback, and then calls textCallback with the pick.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;

/**
 * The search row of a feed (not android's SearchView): a text box whose typed text filters the
 * list as it changes and re-queries the feed on submit, a search and a voice button that open the
 * full search screen, and a row of picks from the section's pickTag / pickCity lists
 * ("a|b|c"), each of which re-queries the feed. The box's hint is the section's itext.
 */
public class SearchView {
    private final Activity mActivity;
    private View contentView;
    private EditText editText;
    private View searchBtn;
    private View speechBtn;
    private LinearLayout pickLayout;

    public interface Callback {
        void clickCallback(boolean isSpeech);

        void textCallback(String text);

        void changedCallback(String text);
    }

    public SearchView(Activity activity) {
        mActivity = activity;
    }

    public View getContentView() {
        if (contentView == null) {
            // Inflating against a throwaway FrameLayout with attachToRoot false gives the root its
            // layout params without attaching it anywhere.
            contentView = LayoutInflater.from(mActivity).inflate(R.layout.view_feed_search, new FrameLayout(mActivity), false);
            editText = (EditText) contentView.findViewById(R.id.search_edit);
            searchBtn = contentView.findViewById(R.id.search_btn);
            speechBtn = contentView.findViewById(R.id.speech_btn);
            pickLayout = (LinearLayout) contentView.findViewById(R.id.search_pick_layout);
        }
        return contentView;
    }

    public void config(Event event, final Callback callback) {
        getContentView();
        String hint = event.getTransferInfo("itext");
        // An empty itext keeps the layout's own hint.
        if (!TextUtils.isEmpty(hint)) {
            editText.setHint(hint);
        }
        // The click and editor listeners are set, so a later config call replaces them; the text
        // watcher below is added, so each config call adds one more.
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.clickCallback(false);
            }
        });
        speechBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.clickCallback(true);
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Submits on the keyboard's search action or on the key-down of a hardware Enter;
                // the key-up of the same press falls through and does not submit again.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (keyEvent != null
                        && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    callback.textCallback(v.getText().toString().trim());
                    // Returning true consumes the action, so the keyboard does not also handle it.
                    return true;
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sends the raw, untrimmed text on every change, including the setText done by a
                // pick.
                callback.changedCallback(s.toString());
            }
        });

        // The row is cleared first, so picks do not pile up when config runs again for another
        // event.
        pickLayout.removeAllViews();
        addPicks(event.getTransferInfo("pickTag"), callback);
        addPicks(event.getTransferInfo("pickCity"), callback);
        // With no usable pick in either list, the row is hidden.
        pickLayout.setVisibility(pickLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void addPicks(String picks, final Callback callback) {
        if (TextUtils.isEmpty(picks)) {
            return;
        }
        // split takes a regex, hence the escaped bar; for example, "a| |b" yields "a", " " and
        // "b", and the blank one is skipped, leaving two picks.
        for (final String pick : picks.split("\\|")) {
            if (TextUtils.isEmpty(pick.trim())) {
                continue;
            }
            TextView pickView = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.view_feed_tag, pickLayout, false);
            pickView.setText(pick.trim());
            pickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setText fires afterTextChanged, so changedCallback runs before textCallback
                    // for a pick.
                    editText.setText(pick.trim());
                    callback.textCallback(pick.trim());
                }
            });
            pickLayout.addView(pickView);
        }
    }
}
