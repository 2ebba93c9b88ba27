/*
 * Displays a title, a text and a QR code that encodes the text, with an optional logo decoded from
 * the byte argument. All three values travel in the arguments set by newInstance and are read back
 * in onCreateView.
 */
package com.garmeren.android.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.utils.SystemUtil;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

/**
 * Shows title and a QR code of content, with the image in data (PNG/JPEG bytes, may be null) as
 * the logo in its middle (ContainerActivity type 3, e.g. the app download link).
 */
public class QrCodeFragment extends Fragment {
    private static final String TAG = "QrCodeFragment";

    public static QrCodeFragment newInstance(String title, String content, byte[] data) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        args.putByteArray("data", data);
        QrCodeFragment fragment = new QrCodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_qr_code, container, false);
        String content = getArguments().getString("content");
        byte[] data = getArguments().getByteArray("data");
        ((TextView) rootView.findViewById(R.id.qr_title_view)).setText(getArguments().getString("title"));
        ((TextView) rootView.findViewById(R.id.qr_content_view)).setText(content);
        // With null data the logo is null. decodeByteArray also returns null for bytes it cannot
        // decode, so in both cases the code is drawn without a logo.
        Bitmap logo = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        // The code is square and three quarters of the screen width: a 1080 px wide screen gives
        // an 810 by 810 image.
        int size = SystemUtil.getScreenWidth(getActivity()) * 3 / 4;
        ((ImageView) rootView.findViewById(R.id.qr_code_view)).setImageBitmap(EncodingUtils.createQRCode(content, size, size, logo));
        return rootView;
    }
}
