/*
 * Asks for a positive whole amount and hands it back to the calling activity. The OK listener
 * checks the trimmed text; a bad value shows a toast and keeps the screen open, and a good one
 * sets the result and finishes.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.utils.Util;

/**
 * Asks for a cash amount (ContainerActivity type 11, goForCash with request 24). OK returns
 * RESULT_OK with the whole amount as the int extra "amount"; an amount that is not above 0 is
 * refused.
 */
public class CashAdmireFragment extends Fragment {
    private static final String TAG = "CashAdmireFragment";
    private EditText amountEdit;

    /**
     * The title is kept in the arguments and shown in cash_title_view.
     */
    public static CashAdmireFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString("title", title);
        CashAdmireFragment fragment = new CashAdmireFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cash_admire, container, false);
        ((TextView) rootView.findViewById(R.id.cash_title_view)).setText(getArguments().getString("title"));
        amountEdit = (EditText) rootView.findViewById(R.id.cash_amount_edit);
        rootView.findViewById(R.id.cash_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = amountEdit.getText().toString().trim();
                // Text that fails Util.isInteger is refused before parseInt runs; of integer text,
                // "0" and "-5" fail the second test while "25" is returned as 25.
                if (!Util.isInteger(text) || Integer.parseInt(text) <= 0) {
                    Toast.makeText(getActivity(), R.string.ct_cash_amount_wrong, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent data = new Intent();
                data.putExtra("amount", Integer.parseInt(text));
                // The result is set on the host activity, which then finishes, so the caller
                // receives it in onActivityResult.
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        });
        return rootView;
    }
}
