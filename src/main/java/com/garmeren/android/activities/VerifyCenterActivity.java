/*
 * Switches among three channel lists with three buttons. Each button swaps a new SectionFragment
 * into the one container, for the channel id read from AppConfiguration at click time. The first
 * list is shown on first creation, and after re-creation the fragment manager restores whatever
 * was shown. SectionFragment reports back through eventLoaded, which puts the channel's DeviceName
 * in the action bar.
 */
package com.garmeren.android.activities;

import android.os.Bundle;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.android.model.Event;

/**
 * The verify center: the requests to check (AppConfiguration.verifyId), in progress (verifyingId)
 * and done (verifiedId), one list at a time in a SectionFragment.
 */
public class VerifyCenterActivity extends DefaultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_center);
        findViewById(R.id.verify_waiting_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(AppConfiguration.get().verifyId);
            }
        });
        findViewById(R.id.verify_verifying_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(AppConfiguration.get().verifyingId);
            }
        });
        findViewById(R.id.verify_verified_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(AppConfiguration.get().verifiedId);
            }
        });
        if (savedInstanceState == null) {
            show(AppConfiguration.get().verifyId);
        }
    }

    private void show(Long channelId) {
        // replace rather than add, so the container holds only one list; the title keeps the
        // previous channel's name until the new one reports in.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.verify_container, SectionFragment.getInstance(channelId, null))
                .commit();
    }

    /** Called by SectionFragment, possibly off the UI thread, once the channel is loaded. */
    public void eventLoaded(final Event event) {
        // Posted to the UI thread because the action bar may only be changed there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setActionBarTitle(event.DeviceName);
            }
        });
    }
}
