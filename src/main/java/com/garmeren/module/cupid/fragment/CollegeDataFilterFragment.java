/*
 * Lets the user pick a college filter: an SAT range, a distance and a college type. initView seeds
 * the fields and widgets from AppConfiguration, and the listeners added by initListener then keep
 * the fields in step with the widgets. Pressing the done menu item posts the fields as a
 * FilterCollegeRefresh event and closes the activity. The isSave argument decides whether the
 * distance controls are shown and whether the choices are written back to AppConfiguration.
 */
package com.garmeren.module.cupid.fragment;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.FilterCollegeRefresh;
import com.garmeren.android.view.RangeSeekBar;

public class CollegeDataFilterFragment extends Fragment {

    private View contentView;

    private RangeSeekBar satChooseBar, distanceBar;
    private RadioGroup typeChooseBar;
    private TextView distanceTextChoose, scoreTextChoose;

    /**
     * collegeType follows the radio mapping in initListener: 1 public, 2 private nonprofit, 3
     * private, 0 otherwise. minSat, maxSat and distance hold whole numbers cut from the seek-bar
     * floats.
     */
    private int collegeType, minSat, maxSat, distance;
    private boolean isSave;

    /**
     * isSave goes into the arguments Bundle so it is read back in onCreateView, including when the
     * framework recreates the fragment.
     */
    public static CollegeDataFilterFragment newInstance(boolean isSave) {
        CollegeDataFilterFragment f = new CollegeDataFilterFragment();
        Bundle bdl = new Bundle();
        bdl.putBoolean("isSave", isSave);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        // Registered for the fragment's whole life and paired with the unregister in onDestroy.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_college_data_filter, container, false);
        // Must be read before init(), because initView branches on isSave.
        isSave = getArguments().getBoolean("isSave");
        setHasOptionsMenu(true);
        init();
        return contentView;
    }

    private void init(){
        initView();
        initListener();
    }

    private void initListener() {
        satChooseBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                // The cast truncates, so a thumb at 1234.9 gives 1234.
                minSat = (int) min;
                maxSat = (int) max;
                scoreTextChoose.setText(getString(R.string.sat_between) + "\b" + minSat + "\b" + getString(R.string.age_and) + "\b" + maxSat);
            }
        });
        distanceBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                // Only the bar's min value is used as the distance; max is ignored.
                distance = (int) min;
                distanceTextChoose.setText(getString(R.string.up_to) + distance + getString(R.string.miles));
            }
        });
        typeChooseBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if (checkedId == R.id.rbtn_public) {
                    collegeType = 1;
                } else if (checkedId == R.id.rbtn_private_nonprofit) {
                    collegeType = 2;
                } else if (checkedId == R.id.rbtn_private) {
                    collegeType = 3;
                } else {
                    // Any other id lands here, including rbtn_both and the -1 RadioGroup passes
                    // when the selection is cleared.
                    collegeType = 0;
                }
            }
        });
    }

    private void initView() {
        satChooseBar = (RangeSeekBar) contentView.findViewById(R.id.sat_choose_bar);
        distanceBar = (RangeSeekBar) contentView.findViewById(R.id.distance_choose_bar);
        typeChooseBar = (RadioGroup) contentView.findViewById(R.id.type_choose_bar);

        distanceTextChoose = (TextView) contentView.findViewById(R.id.distance_text_choose);
        scoreTextChoose = (TextView) contentView.findViewById(R.id.score_text_choose);
        TextView tvDistanceTitle = (TextView)  contentView.findViewById(R.id.tv_distance_title);

        RadioButton rbtnBoth = (RadioButton) contentView.findViewById(R.id.rbtn_both);
        RadioButton rbtnPublic = (RadioButton) contentView.findViewById(R.id.rbtn_public);
        RadioButton rbtnPrivate = (RadioButton) contentView.findViewById(R.id.rbtn_private);
        RadioButton rbtnPrivateNonProfit = (RadioButton) contentView.findViewById(R.id.rbtn_private_nonprofit);

        // initView runs before initListener, so these setValue and setChecked calls fire no
        // listener. The fields are therefore assigned directly here rather than through callbacks.
        distanceBar.setValue(AppConfiguration.get().cupid_college_distance);
        distanceTextChoose.setText(getString(R.string.up_to) + AppConfiguration.get().cupid_college_distance + getString(R.string.miles));
        scoreTextChoose.setText(getString(R.string.sat_between) + "\b" + AppConfiguration.get().cupid_minSat + "\b" + getString(R.string.age_and) + "\b" + AppConfiguration.get().cupid_maxSat);
        collegeType = AppConfiguration.get().cupid_college_type;
        minSat = AppConfiguration.get().cupid_minSat;
        maxSat = AppConfiguration.get().cupid_maxSat;
        satChooseBar.setValue(minSat, maxSat);
        if (isSave) {
            distance = AppConfiguration.get().cupid_college_distance;
        } else {
            // Without saving, the posted event always carries distance 0, and the distance bar,
            // its label and its title are hidden.
            distance = 0;
            distanceBar.setVisibility(View.GONE);
            distanceTextChoose.setVisibility(View.GONE);
            tvDistanceTitle.setVisibility(View.GONE);
        }
        // Config values 0, 1 and 2 pick their own buttons, and anything else checks private.
        // collegeType itself keeps the raw config value until the user changes the selection.
        if (AppConfiguration.get().cupid_college_type == 0) {
            rbtnBoth.setChecked(true);
        } else if (AppConfiguration.get().cupid_college_type == 1) {
            rbtnPublic.setChecked(true);
        } else if (AppConfiguration.get().cupid_college_type == 2) {
            rbtnPrivateNonProfit.setChecked(true);
        } else {
            rbtnPrivate.setChecked(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_done) {
            // A 0 to 0 SAT range is rejected with a toast, and the activity stays open.
            if (minSat == 0 && maxSat == 0) {
                Toast.makeText(getActivity(), "please choose type...", Toast.LENGTH_SHORT).show();
            } else {
                // The event is posted first, with the same values that are then copied into
                // AppConfiguration, but only when isSave.
                EventBus.getBus().post(new FilterCollegeRefresh(collegeType, minSat, maxSat, distance, isSave));
                if (isSave) {
                    AppConfiguration.get().cupid_college_type = collegeType;
                    AppConfiguration.get().cupid_minSat = minSat;
                    AppConfiguration.get().cupid_maxSat = maxSat;
                    AppConfiguration.get().cupid_college_distance = distance;
                }
                getActivity().finish();
            }
        }
        // Every item, including a handled done, still goes on to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate, so the bus no longer holds this fragment after
        // it is destroyed.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
