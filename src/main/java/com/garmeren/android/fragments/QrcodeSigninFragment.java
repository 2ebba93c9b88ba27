/*
 * Asks the user to confirm a sign-in request and then sends it. onCreateView shows the host of the
 * url argument and wires confirm to signIn and cancel to closing the activity. signIn accepts only
 * a url whose host equals the host of webDomain. It appends the session's gid and aid as query
 * parameters and calls the url. The outcome is shown as a toast on the UI thread, and the screen
 * closes only on success.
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
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.utils.CLog;

/**
 * Signs a web page in with this app's session (ContainerActivity type 13): the page showed a QR
 * code "&lt;APP&gt;://host/path", which arrives here as "http://host/path". Confirming calls that
 * URL with the session's gid and aid when its host is the app's own web host (webDomain), and
 * refuses any other host; cancelling closes the screen.
 */
public class QrcodeSigninFragment extends Fragment {
    private static final String TAG = "QrcodeSigninFragment";

    public static QrcodeSigninFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        QrcodeSigninFragment fragment = new QrcodeSigninFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_qrcode_signin, container, false);
        final String url = getArguments().getString("url");
        ((TextView) rootView.findViewById(R.id.signin_host_view)).setText(Uri.parse(url).getHost());
        rootView.findViewById(R.id.signin_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn(url);
            }
        });
        rootView.findViewById(R.id.signin_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        return rootView;
    }

    private void signIn(String url) {
        if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse("http://" + AppConfiguration.get().webDomain).getHost())) {
            Toast.makeText(getActivity(), R.string.ct_signin_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The ids are joined with "&" when the url already has a query and with "?" otherwise:
        // "/login?t=1" becomes "/login?t=1&gid=...&aid=...".
        String signUrl = url + (url.contains("?") ? "&" : "?") + "gid=" + AppConfiguration.get().GID
                + "&aid=" + AppConfiguration.get().ACCOUNT_ID;
        CommonProxy.getInstance().call(signUrl, new CommonProxy.OKCallback() {
            @Override
            public void callback(final int ret, String response) {
                CLog.i(TAG, "sign-in " + ret + ": " + response);
                final Activity activity = getActivity();
                // The reply can arrive after the fragment is detached, and it is then only logged.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, ret == 1 ? R.string.ct_signin_done : R.string.ct_signin_failed,
                                Toast.LENGTH_SHORT).show();
                        // A failed sign-in leaves the screen open, so the user can confirm again
                        // or cancel.
                        if (ret == 1) {
                            activity.finish();
                        }
                    }
                });
            }
        });
    }
}
