/*
 * Shows the saved language as a checked radio button. When another button is checked, it stores
 * that button's index, applies the change to the activity and posts the event. LANGUAGE_BUTTONS
 * maps each language number to its button, so its order must match those numbers.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SwitchLanguageEvent;
import com.garmeren.android.utils.SystemUtil;

/**
 * The app settings (ContainerActivity type 10): the UI language (0 the system's, 1 English, 2
 * Chinese). A change is saved, applied and announced with SwitchLanguageEvent, on which the
 * open screens close.
 */
public class SettingFragment extends Fragment {
    private static final String TAG = "SettingFragment";
    private static final int[] LANGUAGE_BUTTONS = {R.id.setting_language_system, R.id.setting_language_english,
            R.id.setting_language_chinese};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        RadioGroup languageGroup = (RadioGroup) rootView.findViewById(R.id.setting_language_group);
        int language = AppConfiguration.get().language;
        // A saved value outside 0..2, such as -1 or 5, falls back to index 0. Checking before the
        // listener is attached keeps this initial check from counting as a change.
        languageGroup.check(LANGUAGE_BUTTONS[language >= 0 && language < LANGUAGE_BUTTONS.length ? language : 0]);
        languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < LANGUAGE_BUTTONS.length; i++) {
                    // Nothing is saved, applied or posted when the checked button matches the
                    // saved language, for example language 1 with the English button.
                    if (LANGUAGE_BUTTONS[i] == checkedId && AppConfiguration.get().language != i) {
                        AppConfiguration.get().language = i;
                        AppConfiguration.save();
                        SystemUtil.setLanguage(getActivity());
                        EventBus.getBus().post(new SwitchLanguageEvent());
                    }
                }
            }
        });
        return rootView;
    }
}
