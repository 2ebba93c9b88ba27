/*
 * Shows an edit box filled with the given content and hint, optionally retitles the host activity,
 * and on OK hands the trimmed text back through the activity result before finishing it.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.R;

/**
 * Asks for one text (ContainerActivity type 9). OK returns RESULT_OK with the text as "text" and
 * the caller's extra unchanged as "extra" (a post id, a template, ...); an empty text is refused.
 */
public class EnterTextFragment extends Fragment {
    private static final String TAG = "EnterTextFragment";
    private EditText textEdit;

    /**
     * All four values travel in the arguments and any may be null; a null title leaves the
     * activity's title as it is.
     */
    public static EnterTextFragment newInstance(String title, String hint, String content, String extra) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("hint", hint);
        args.putString("content", content);
        args.putString("extra", extra);
        EnterTextFragment fragment = new EnterTextFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_enter_text, container, false);
        // The title is applied to the activity, not to a view in this layout.
        if (getArguments().getString("title") != null) {
            getActivity().setTitle(getArguments().getString("title"));
        }
        textEdit = (EditText) rootView.findViewById(R.id.enter_text_edit);
        textEdit.setHint(getArguments().getString("hint"));
        textEdit.setText(getArguments().getString("content"));
        rootView.findViewById(R.id.enter_text_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed before the check, so text made only of spaces counts as empty and is
                // refused.
                String text = textEdit.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    Toast.makeText(getActivity(), R.string.ct_enter_text_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent data = new Intent();
                data.putExtra("text", text);
                // Read from the arguments, not the view, so it is returned exactly as the caller
                // gave it.
                data.putExtra("extra", getArguments().getString("extra"));
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        });
        return rootView;
    }
}
