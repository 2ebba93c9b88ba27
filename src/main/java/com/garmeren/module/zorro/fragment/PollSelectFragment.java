/*
 * Shows two buttons that choose between the photo and the text form of a quiz or a poll, and
 * reports the choice over the event bus. The mode passed to newInstance, FRAGMENT_QUZI or
 * FRAGMENT_POLL, sets the button labels, and each click posts a ZorroChangeFragmentEvent carrying
 * one of the codes 0 to 3.
 */
package com.garmeren.module.zorro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.zorro.event.ZorroChangeFragmentEvent;

public class PollSelectFragment extends Fragment {

    /**
     * 10 and 20 are modes passed to newInstance; 0 to 3 are the codes posted when a button is
     * clicked.
     */
    public static int FRAGMENT_QUZI = 10;
    public static int FRAGMENT_POLL = 20;
    public static int FRAGMENT_TEXT_PULL = 0;
    public static int FRAGMENT_PHOTO_PULL = 1;
    public static int FRAGMENT_TEXT_QUZI = 2;
    public static int FRAGMENT_PHOTO_QUZI = 3;

    private FontTextView photoBtn;
    private FontTextView textBtn;

    private static final String ARG_FRAGMENT_FLAG = "fragment_flag";

    private int fragmentFlag;
    /**
     * Code chosen by the latest click, posted right after it is set.
     */
    private int flag;

    public static PollSelectFragment newInstance(int fragmentFlag) {
        Bundle args = new Bundle();
        PollSelectFragment fragment = new PollSelectFragment();
        fragment.fragmentFlag = fragmentFlag;
        args.putInt(ARG_FRAGMENT_FLAG, fragmentFlag);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_pull_select, container, false);
        if (getArguments() != null) {
            // The field set by newInstance is the default when the key is absent.
            fragmentFlag = getArguments().getInt(ARG_FRAGMENT_FLAG, fragmentFlag);
        }
        EventBus.getBus().register(this);
        photoBtn = (FontTextView) contentView.findViewById(R.id.photo_poll_btn);
        textBtn = (FontTextView) contentView.findViewById(R.id.text_poll_btn);

        // Any other mode keeps the labels from the layout.
        if(fragmentFlag==FRAGMENT_QUZI){
            photoBtn.setText("Photo Quzi");
            textBtn.setText("Text Quzi");
        }else if(fragmentFlag==FRAGMENT_POLL){
            photoBtn.setText("Photo Poll");
            textBtn.setText("Text Poll");
        }
        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every mode except FRAGMENT_QUZI, FRAGMENT_POLL included, posts the poll codes:
                // for example, mode 20 on the photo button posts 1 and on the text button posts 0.
                if(fragmentFlag==FRAGMENT_QUZI){
                    flag = FRAGMENT_PHOTO_QUZI;
                }else{
                    flag = FRAGMENT_PHOTO_PULL;
                }

                EventBus.getBus().post(new ZorroChangeFragmentEvent(flag));

            }
        });

        textBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fragmentFlag==FRAGMENT_QUZI){
                    flag = FRAGMENT_TEXT_QUZI;
                }else{
                    flag = FRAGMENT_TEXT_PULL;
                }
                EventBus.getBus().post(new ZorroChangeFragmentEvent(flag));
            }
        });

        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering in onDestroyView pairs with the registration in onCreateView, so a
        // recreated view registers again only after the old registration is removed.
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
