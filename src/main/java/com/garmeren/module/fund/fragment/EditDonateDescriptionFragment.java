/*
 * Holds the optional note for a donation in a single text field, read back through getDescription.
 */
package com.garmeren.module.fund.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.R;

/**
 * Step 2 of the card donation: an optional note for the donation.
 */
public class EditDonateDescriptionFragment extends Fragment {

    /**
     * Stays null until onCreateView runs.
     */
    private EditText descriptionEdit;

    public static EditDonateDescriptionFragment newInstance() {
        return new EditDonateDescriptionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_donate_description, container, false);
        descriptionEdit = (EditText) view.findViewById(R.id.donate_description_edit);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The steps stay added under one another; only one "next" item is shown.
        if (menu.findItem(R.id.action_next) == null) {
            inflater.inflate(R.menu.menu_donate_next, menu);
        }
    }

    public String getDescription() {
        // Returns "" before the view exists or when nothing was typed; any other text is returned
        // trimmed.
        return descriptionEdit == null ? "" : descriptionEdit.getText().toString().trim();
    }
}
