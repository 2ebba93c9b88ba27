/*
 * Lets the user pick gender, an age range and a distance, starting from the values stored in
 * AppConfiguration. initView seeds the bars, labels, radio buttons and local fields from that
 * configuration. initListener then keeps the fields in step with the user's changes. Tapping Done
 * posts a FilterRefresh with the chosen values, writes them back to AppConfiguration so the next
 * opening starts from them, and finishes the host activity.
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
import com.garmeren.android.events.FilterRefresh;
import com.garmeren.android.view.RangeSeekBar;

public class CupidDataFilterFragment extends Fragment {
    private RangeSeekBar ageChooseBar;
    private RangeSeekBar distanceBar;
    private RadioGroup genderChooseBar;
    private TextView distanceTextChoose;
    private TextView ageTextChoose;
    private View contentView;
    /**
     * 0 means both, 1 male and 2 female, matching the radio mapping in initListener and initView.
     */
    private int gender;
    /**
     * Taken from the lower thumb of the distance bar only.
     */
    private int distance;
    private int minAge;
    private int maxAge;

    public static CupidDataFilterFragment newInstance() {
        CupidDataFilterFragment fragment = new CupidDataFilterFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        contentView = inflater.inflate(R.layout.fragment_cupid_data_filter, container, false);
        this.setHasOptionsMenu(true);
        init();
        return contentView;
    }

    /**
     * initView must run before initListener, since the listeners use the views it looks up.
     */
    private void init() {
        initView();
        initListener();
    }

    private void initListener() {
        ageChooseBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                // The float thumb values are truncated, so 24.7 becomes 24.
                minAge = (int) min;
                maxAge = (int) max;
                // The label text is rebuilt on every change, with "\b" placed between each part.
                ageTextChoose.setText(getString(R.string.age_between) + "\b" + minAge + "\b" + getString(R.string.age_and) + "\b" + maxAge);
            }
        });

        distanceBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                // Only the lower value of the range is used; the upper thumb does not affect the
                // filter.
                distance = (int) min;
                distanceTextChoose.setText(getString(R.string.up_to) + distance + getString(R.string.miles));
            }
        });

        genderChooseBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkId) {
                // Any checked id other than the male or female button, including the both button,
                // maps to 0.
                if (checkId == R.id.rbtn_male) {
                    gender = 1;
                } else if (checkId == R.id.rbtn_female) {
                    gender = 2;
                } else {
                    gender = 0;
                }
            }
        });
    }

    private void initView() {
        ageChooseBar = (RangeSeekBar) contentView.findViewById(R.id.age_choose_bar);
        distanceBar = (RangeSeekBar) contentView.findViewById(R.id.distance_choose_bar);
        genderChooseBar = (RadioGroup) contentView.findViewById(R.id.gender_choose_bar);
        distanceTextChoose = (TextView) contentView.findViewById(R.id.distance_text_choose);
        ageTextChoose = (TextView) contentView.findViewById(R.id.age_text_choose);

        RadioButton rbtnBoth = (RadioButton) contentView.findViewById(R.id.rbtn_both);
        RadioButton rbtnMale = (RadioButton) contentView.findViewById(R.id.rbtn_male);
        RadioButton rbtnFemale = (RadioButton) contentView.findViewById(R.id.rbtn_female);

        // Bars and labels show the saved configuration, so reopening the screen keeps the previous
        // choice.
        ageChooseBar.setValue(AppConfiguration.get().cupid_minAge, AppConfiguration.get().cupid_maxAge);
        distanceBar.setValue(AppConfiguration.get().cupid_distance);
        distanceTextChoose.setText(getString(R.string.up_to) + AppConfiguration.get().cupid_distance + getString(R.string.miles));
        ageTextChoose.setText(getString(R.string.age_between) + "\b" + AppConfiguration.get().cupid_minAge + "\b" + getString(R.string.age_and) + "\b" + AppConfiguration.get().cupid_maxAge);
        // The local fields are seeded from the configuration as well, so tapping Done without
        // touching anything posts the saved values.
        gender = AppConfiguration.get().cupid_gender;
        distance = AppConfiguration.get().cupid_distance;
        minAge = AppConfiguration.get().cupid_minAge;
        maxAge = AppConfiguration.get().cupid_maxAge;
        // Any stored gender other than 0 or 1 checks the female button. The gender listener is not
        // attached yet at this point, and gender was already set above.
        if (AppConfiguration.get().cupid_gender == 0) {
            rbtnBoth.setChecked(true);
        } else if (AppConfiguration.get().cupid_gender == 1) {
            rbtnMale.setChecked(true);
        } else {
            rbtnFemale.setChecked(true);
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
            // An age range of exactly 0 to 0 is rejected with a toast, and the screen stays open.
            if (minAge == 0 && maxAge == 0) {
                Toast.makeText(getActivity(), R.string.choose_age, Toast.LENGTH_SHORT).show();
            } else {
                // The event carries the new gender, age range and distance; the same values are
                // then stored so that initView picks them up next time.
                EventBus.getBus().post(new FilterRefresh(gender, minAge, maxAge, distance));
                AppConfiguration.get().cupid_gender = gender;
                AppConfiguration.get().cupid_minAge = minAge;
                AppConfiguration.get().cupid_maxAge = maxAge;
                AppConfiguration.get().cupid_distance = distance;
                getActivity().finish();
            }
        }
        // The superclass is called for every item, including after Done has finished the activity.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
