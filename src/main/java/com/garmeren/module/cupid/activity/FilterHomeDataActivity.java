package com.garmeren.module.cupid.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.module.cupid.fragment.CollegeDataFilterFragment;
import com.garmeren.module.cupid.fragment.CupidDataFilterFragment;

/**
 * Hosts the deck filters: 1 people (CupidDataFilterFragment), 2 colleges with the choice saved
 * (CollegeDataFilterFragment, isSave true, home deck), 3 colleges for the map detail list only
 * (isSave false). The fragment posts the filter on the bus and finishes this activity.
 */
public class FilterHomeDataActivity extends DefaultActivity {
    public static final int TYPE_CUPID = 1;
    public static final int TYPE_COLLEGE = 2;
    public static final int TYPE_MAP_COLLEGE = 3;

    public static void goActivty(Activity activity, int type) {
        Intent intent = new Intent(activity, FilterHomeDataActivity.class);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_home_data);
        setActionBarTitle(getString(R.string.cupid_filter_title));
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState != null) {
            return;
        }
        int type = getIntent().getIntExtra("type", TYPE_CUPID);
        Fragment fragment;
        if (type == TYPE_COLLEGE) {
            fragment = CollegeDataFilterFragment.newInstance(true);
        } else if (type == TYPE_MAP_COLLEGE) {
            fragment = CollegeDataFilterFragment.newInstance(false);
        } else {
            fragment = CupidDataFilterFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().add(R.id.filter_container, fragment).commit();
    }
}
