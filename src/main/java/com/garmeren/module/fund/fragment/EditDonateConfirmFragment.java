/*
 * Shows a summary of the donation built in the earlier steps and, on the confirm button, asks the
 * hosting StripePayActivity to send it. The values arrive through bindData, which may be called
 * before or after the view exists. show() fills the text views only once both the view and an
 * amount are present. The hosting activity must be a StripePayActivity, or the click's cast fails.
 */
package com.garmeren.module.fund.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.abstractactivity.StripePayActivity;

/**
 * Last step of the card donation: shows the amount, note and card (only its last four digits)
 * and sends the donation through StripePayActivity.submitDonate().
 */
public class EditDonateConfirmFragment extends Fragment {

    /**
     * Copies of the values passed to bindData, kept so that a view built later can still show
     * them.
     */
    private Integer amount;
    private String name;
    private String description;
    private String number;
    private Integer month;
    private Integer year;
    private String country;
    private String zip;

    /**
     * Null until onCreateView runs; bindData uses this to tell whether it can fill in the values
     * at once.
     */
    private View contentView;

    public static EditDonateConfirmFragment newInstance(String tag) {
        EditDonateConfirmFragment fragment = new EditDonateConfirmFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_edit_donate_confirm, container, false);
        String tag = getArguments().getString("tag");
        if (!TextUtils.isEmpty(tag)) {
            ((TextView) contentView.findViewById(R.id.donate_tag_view)).setText(tag);
        }
        contentView.findViewById(R.id.donate_confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((StripePayActivity) getActivity()).submitDonate();
            }
        });
        // Shows the values bindData stored before the view existed; without this call they would
        // not appear.
        show();
        return contentView;
    }

    /**
     * Called before the fragment is shown; the values appear when its view is built.
     */
    public void bindData(Integer amount, String name, String description, String number, Integer month,
                         Integer year, String cvc, String country, String zip) {
        // The cvc argument is neither stored nor shown; every other value is kept for show().
        this.amount = amount;
        this.name = name;
        this.description = description;
        this.number = number;
        this.month = month;
        this.year = year;
        this.country = country;
        this.zip = zip;
        // If the view is already built, the new values are shown right away; otherwise
        // onCreateView shows them later.
        if (contentView != null) {
            show();
        }
    }

    private void show() {
        // A null amount means bindData has not run yet, so the fields are left untouched.
        if (amount == null) {
            return;
        }
        ((TextView) contentView.findViewById(R.id.donate_amount_view)).setText("$" + amount);
        ((TextView) contentView.findViewById(R.id.donate_description_view)).setText(description);
        // Keeps only the last four characters, so "4242424242424242" shows as "4242"; a number of
        // four characters or fewer, or a null one, is passed as it is.
        String last4 = number != null && number.length() > 4 ? number.substring(number.length() - 4) : number;
        ((TextView) contentView.findViewById(R.id.card_info_view)).setText(getString(R.string.donate_card_summary,
                last4, month, year));
        ((TextView) contentView.findViewById(R.id.card_holder_view)).setText(TextUtils.join(" ",
                new String[]{name == null ? "" : name, country == null ? "" : country, zip == null ? "" : zip}).trim());
    }
}
