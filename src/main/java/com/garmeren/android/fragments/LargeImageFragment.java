/*
 * Loads the image at the URL argument into a full-size ImageView with Picasso, which fetches it
 * off the main thread, and finishes the host activity on any tap on the image.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.squareup.picasso.Picasso;

/**
 * One image (the URL given) over the whole screen (ContainerActivity type 4, whose action bar is
 * hidden); a tap closes it.
 */
public class LargeImageFragment extends Fragment {
    private static final String TAG = "LargeImageFragment";

    /**
     * The URL is kept in the arguments under "url" and read back in onCreateView.
     */
    public static LargeImageFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        LargeImageFragment fragment = new LargeImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_large_image, container, false);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.large_image_view);
        Picasso.with(getActivity()).load(getArguments().getString("url")).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        return rootView;
    }
}
