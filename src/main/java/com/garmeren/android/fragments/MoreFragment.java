/*
 * Shows a fixed list of menu rows and opens the ContainerActivity screen for the row that is
 * tapped. The row labels come from the ct_more_items string array and the screen types come from
 * TYPES, matched by position.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;

/**
 * The "more" menu (ContainerActivity type 0): each row opens one of the account screens.
 */
public class MoreFragment extends Fragment {
    private static final String TAG = "MoreFragment";
    /**
     * Row i of ct_more_items opens TYPES[i]. Both must stay in the same order, and the string
     * array must not have more rows than TYPES has entries, or a tap throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] TYPES = {ContainerActivity.FRAGMENT_UPDATE_USERINFO, ContainerActivity.FRAGMENT_UPDATE_PASSWORD,
            ContainerActivity.FRAGMENT_NEW_FRIENDS, ContainerActivity.FRAGMENT_ADD_FROM_CONTACT,
            ContainerActivity.FRAGMENT_BIND_STRIPE_ACCOUNT, ContainerActivity.FRAGMENT_SETTING};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_more, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.more_list);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.ct_more_items)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adding friends from contacts has its own entry point, goContact. Every other row
                // goes through go with its type.
                if (TYPES[position] == ContainerActivity.FRAGMENT_ADD_FROM_CONTACT) {
                    ContainerActivity.goContact(getActivity());
                } else {
                    ContainerActivity.go(getActivity(), TYPES[position]);
                }
            }
        });
        return rootView;
    }
}
