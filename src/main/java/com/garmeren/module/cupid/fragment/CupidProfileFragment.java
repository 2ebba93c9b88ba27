/*
 * Loads an account's profile Event through UserProxy once its view exists, hands it to the
 * activity's callback, and shows it by replacing the child container with a
 * UserProfileDetailFragment for the event's id. The account id is kept in a field and in the
 * arguments bundle, so onCreate can restore it after the system recreates the fragment. The
 * callback lives only in the field, so a recreated fragment has none and just shows the profile. A
 * request code of 30 loads the profile again with force set to true.
 */
package com.garmeren.module.cupid.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

/**
 * The cupid profile of an account in UserInfoActivity: loads the account's profile event, tells
 * the activity about it, and shows it as UserProfileDetailFragment does.
 */
public class CupidProfileFragment extends Fragment {
    private long mAccountId;
    private UserInfoActivity.LoadUserCallback mCallback;

    /**
     * Fields are set directly for the first use, and the id also goes into arguments so it
     * survives recreation.
     */
    public static Fragment newInstance(long accountId, UserInfoActivity.LoadUserCallback callback) {
        CupidProfileFragment fragment = new CupidProfileFragment();
        fragment.mAccountId = accountId;
        fragment.mCallback = callback;
        Bundle args = new Bundle();
        args.putLong("account_id", accountId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key keeps the value already in the field.
            mAccountId = getArguments().getLong("account_id", mAccountId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cupid_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This runs each time the view is created again, e.g. when the fragment returns from the
        // back stack, so the profile is reloaded then too.
        loadProfile(false);
    }

    private void loadProfile(boolean force) {
        UserProxy.getInstance().getProfile(mAccountId, force, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // The code treats ret 1 with a non-null event as success; anything else is dropped
                // silently, and nothing runs once the fragment has no activity.
                if (ret == 1 && event != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment can be detached between posting and running, so isAdded
                            // is checked again before touching the child fragment manager.
                            if (isAdded()) {
                                if (mCallback != null) {
                                    mCallback.callback(event);
                                }
                                // replace rather than add, so a reload after result 30 swaps out
                                // the old detail fragment instead of stacking a second one.
                                getChildFragmentManager().beginTransaction()
                                        .replace(R.id.cupid_profile_container, UserProfileDetailFragment.newInstances(event.getId()))
                                        .commit();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Result 30 (forwarded by UserInfoActivity) means the profile changed: it is loaded again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only requestCode is compared with 30; resultCode and data are not read.
        if (requestCode == 30) {
            loadProfile(true);
        }
    }
}
