/*
 * Edits either the host's name or the host's password with the same three-field form, chosen by
 * the mode argument. onCreateView relabels the fields for the mode and wires the save button to
 * saveNames or savePassword. saveNames sends the names through the event API of the profile event.
 * savePassword first checks the old password against the cached one and then calls the password
 * endpoint. On success each one updates the cached host user, and showResult shows a toast and
 * closes the activity with RESULT_OK.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

import org.json.JSONObject;

import java.util.List;

/**
 * Edits the host's account: mode 0 the first and last name (saved on the profile event, ContainerActivity
 * type 5), mode 1 the password (the old one, then the new one twice; type 7).
 */
public class ProfileUpdateFragment extends Fragment {
    private static final String TAG = "ProfileUpdateFragment";
    private int mode;
    private EditText firstEdit, secondEdit, thirdEdit;

    public static ProfileUpdateFragment newInstance(int mode) {
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        ProfileUpdateFragment fragment = new ProfileUpdateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_update, container, false);
        // getInt returns 0 when no mode was set, so a fragment not built by newInstance opens in
        // name mode.
        mode = getArguments().getInt("mode");
        firstEdit = (EditText) rootView.findViewById(R.id.profile_first_edit);
        secondEdit = (EditText) rootView.findViewById(R.id.profile_second_edit);
        thirdEdit = (EditText) rootView.findViewById(R.id.profile_third_edit);
        User host = UserProxy.getInstance().getHostUser();
        if (mode == 0) {
            firstEdit.setHint(R.string.ct_first_name);
            secondEdit.setHint(R.string.ct_last_name);
            thirdEdit.setVisibility(View.GONE);
            // Without a cached host user the name fields start empty.
            if (host != null) {
                firstEdit.setText(host.FirstName);
                secondEdit.setText(host.LastName);
            }
        } else {
            firstEdit.setHint(R.string.ct_old_password);
            secondEdit.setHint(R.string.ct_new_password);
            thirdEdit.setHint(R.string.ct_confirm_password);
        }
        rootView.findViewById(R.id.profile_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode == 0) {
                    saveNames();
                } else {
                    savePassword();
                }
            }
        });
        return rootView;
    }

    private void saveNames() {
        final String first = firstEdit.getText().toString().trim();
        final String last = secondEdit.getText().toString().trim();
        // Only the case where both names are empty is refused. A single empty name is sent as an
        // empty string: first "Ann" with an empty last name sends lastname "".
        if (TextUtils.isEmpty(first) && TextUtils.isEmpty(last)) {
            toast(R.string.ct_name_empty);
            return;
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("firstname", first));
        params.add(new NameValue("lastname", last));
        // The cached host user gets the new names only when ret is 1.
        EventProxy.getInstance().eventApi(AppConfiguration.get().PROFILE_ID, params, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1) {
                    User host = UserProxy.getInstance().getHostUser();
                    if (host != null) {
                        host.FirstName = first;
                        host.LastName = last;
                        host.save();
                    }
                }
                // showResult is called for both outcomes and switches to the UI thread itself.
                showResult(ret == 1);
            }
        });
    }

    private void savePassword() {
        final User host = UserProxy.getInstance().getHostUser();
        String old = firstEdit.getText().toString();
        final String password = secondEdit.getText().toString();
        // The old password is compared with the cached host password before any network call, and
        // a missing host user counts as a wrong password.
        if (host == null || !old.equals(host.Password)) {
            toast(R.string.ct_password_wrong);
            return;
        }
        // The new password must be non-empty and typed the same way twice; unlike the names, the
        // passwords are not trimmed.
        if (TextUtils.isEmpty(password) || !password.equals(thirdEdit.getText().toString())) {
            toast(R.string.ct_password_mismatch);
            return;
        }
        String domain = AppConfiguration.get().getApiDomain();
        String url = Uri.parse((domain.contains("://") ? domain : "http://" + domain) + "/api/user/password").buildUpon()
                .appendQueryParameter("gid", String.valueOf(AppConfiguration.get().GID))
                .appendQueryParameter("aid", String.valueOf(AppConfiguration.get().ACCOUNT_ID))
                .appendQueryParameter("oldpassword", old)
                .appendQueryParameter("password", password).build().toString();
        CommonProxy.getInstance().call(url, new CommonProxy.OKCallback() {
            @Override
            public void callback(int ret, String response) {
                boolean success = false;
                // A success needs ret 1 from the call and a JSON body whose own ret is also 1; a
                // body that cannot be parsed counts as a failure.
                if (ret == 1) {
                    try {
                        success = new JSONObject(response).optInt("ret") == 1;
                    } catch (Exception e) {
                        success = false;
                    }
                }
                if (success) {
                    // The cached password changes only after the server accepts the change, so the
                    // next old-password check compares against the new value.
                    host.Password = password;
                    host.save();
                }
                showResult(success);
            }
        });
    }

    private void showResult(final boolean success) {
        final Activity activity = getActivity();
        // The result can arrive after the fragment is detached; there is then no activity to show
        // it in, and it is dropped.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, success ? R.string.ct_done : R.string.ct_failed, Toast.LENGTH_SHORT).show();
                if (success) {
                    // On success the hosting activity returns RESULT_OK and finishes; on failure
                    // the form stays open.
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }
        });
    }

    private void toast(int res) {
        Toast.makeText(getActivity(), res, Toast.LENGTH_SHORT).show();
    }
}
