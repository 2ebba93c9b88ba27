/*
 * Lists the phone's contacts that have numbers and opens the SMS app to invite the one tapped.
 * onCreateView builds the list, then either loads the contacts at once or asks for READ_CONTACTS,
 * whose grant triggers the load. loadContacts fills the adapter's rows and the numbers list in the
 * same order, so a row's position is also the index of its number in the click handler.
 */
package com.garmeren.android.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Friends from the phone's contacts (ContainerActivity type 1): the contacts with a phone number;
 * a tap invites that one by SMS with the app's download link.
 */
public class AddContactFragment extends Fragment {
    private static final String TAG = "AddContactFragment";
    private ArrayAdapter<String> adapter;
    /**
     * Runs parallel to the adapter rows: entry i is the number shown in row i.
     */
    private final List<String> numbers = new ArrayList<>();

    /**
     * The title goes into the arguments, so it survives the fragment being recreated; onCreateView
     * reads it back.
     */
    public static AddContactFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString("title", title);
        AddContactFragment fragment = new AddContactFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_contact, container, false);
        if (getArguments().getString("title") != null) {
            getActivity().setTitle(getArguments().getString("title"));
        }
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) rootView.findViewById(R.id.contact_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The smsto: URI selects the recipient for a messaging app, and sms_body holds the
                // invite text built from the app name and the configured download link.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers.get(position)));
                intent.putExtra("sms_body", getString(R.string.ct_invite_text, getString(R.string.app_name),
                        AppConfiguration.get().downloadUrl));
                startActivity(intent);
            }
        });
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            // Requested on the fragment, so the answer comes to this fragment's
            // onRequestPermissionsResult; until then the list stays empty.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
        }
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A refusal leaves the list empty. The permission is checked again, and requested if still
        // missing, the next time the view is created.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        }
    }

    private void loadContacts() {
        // The Phone table gives one row per number, so a contact with two numbers appears twice;
        // rows are sorted by display name.
        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        if (cursor == null) {
            return;
        }
        // Both lists are cleared together so positions still match when the load runs again.
        adapter.clear();
        numbers.clear();
        while (cursor.moveToNext()) {
            // Each row shows the name, with the number on a second line.
            adapter.add(cursor.getString(0) + "\n" + cursor.getString(1));
            numbers.add(cursor.getString(1));
        }
        cursor.close();
    }
}
