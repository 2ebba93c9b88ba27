/*
 * Lets the host enter a Stripe account id and saves it into the local profile's TransferInfo
 * string through an event update. onCreateView reads the profile once, pre-fills the field from it
 * and hands that same profile to bind. bind removes any earlier entry, appends the new one, sends
 * the string, and closes the activity only when the server reports success.
 */
package com.garmeren.android.fragments;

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
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

import java.util.List;

/**
 * Binds the host's Stripe account (ContainerActivity type 14): the account id is kept as
 * "#stripeAccountId=" in the host profile's TransferInfo, where card payments to the host read it.
 */
public class BindStripeAccountFragment extends Fragment {
    private static final String TAG = "BindStripeAccountFragment";
    private EditText accountEdit;

    public static BindStripeAccountFragment newInstance() {
        return new BindStripeAccountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bind_stripe_account, container, false);
        // The same profile object feeds the pre-fill and the later update, so both start from one
        // TransferInfo.
        final Event profile = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
        accountEdit = (EditText) rootView.findViewById(R.id.stripe_account_edit);
        accountEdit.setText(profile.getTransferInfo("stripeAccountId"));
        rootView.findViewById(R.id.stripe_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bind(profile);
            }
        });
        return rootView;
    }

    private void bind(Event profile) {
        String account = accountEdit.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(getActivity(), R.string.ct_stripe_account_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The case-insensitive pattern removes every earlier entry up to the next "#" or the end,
        // so rebinding replaces rather than duplicates. Example:
        // "#a=1#stripeAccountId=acct_old#b=2" becomes "#a=1#b=2", and
        // "#a=1#b=2#stripeAccountId=acct_new" is sent.
        String info = profile.TransferInfo == null ? "" : profile.TransferInfo.replaceAll("(?i)#stripeAccountId=[^#]*", "");
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("transferinfo", info + "#stripeAccountId=" + account));
        EventProxy.getInstance().eventApi(profile.ID, params, new EventCallback() {
            @Override
            public void callback(Event event) {
                final boolean success = ret == 1;
                // The update may answer after the screen is gone; then nothing is shown.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), success ? R.string.ct_done : R.string.ct_failed, Toast.LENGTH_SHORT).show();
                        if (success) {
                            // Closing only on success leaves the form open to retry after a
                            // failure.
                            getActivity().finish();
                        }
                    }
                });
            }
        });
    }
}
