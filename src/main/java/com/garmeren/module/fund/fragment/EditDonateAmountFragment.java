package com.garmeren.module.fund.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.utils.Util;

/**
 * Step 1 of the card donation (StripePayActivity): the amount in whole dollars, under the
 * activity's tag text.
 */
public class EditDonateAmountFragment extends Fragment {

    private EditText amountEdit;

    public static EditDonateAmountFragment newInstance(String tag) {
        EditDonateAmountFragment fragment = new EditDonateAmountFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_donate_amount, container, false);
        String tag = getArguments().getString("tag");
        if (!TextUtils.isEmpty(tag)) {
            ((TextView) view.findViewById(R.id.donate_tag_view)).setText(tag);
        }
        amountEdit = (EditText) view.findViewById(R.id.donate_amount_edit);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The steps stay added under one another; only one "next" item is shown.
        if (menu.findItem(R.id.action_next) == null) {
            inflater.inflate(R.menu.menu_donate_next, menu);
        }
    }

    /**
     * The amount entered, 0 when empty or not a whole number.
     */
    public Integer getAmount() {
        String text = amountEdit == null ? "" : amountEdit.getText().toString().trim();
        return Util.isInteger(text) ? Integer.valueOf(text) : 0;
    }
}
