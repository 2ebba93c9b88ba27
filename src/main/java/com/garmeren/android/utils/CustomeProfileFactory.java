package com.garmeren.android.utils;

import android.support.v4.app.Fragment;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.fragments.UserInfoFragment;
import com.garmeren.module.wepro.fragment.WeproUserInfoFragment;

/**
 * Makes the profile tab of the home (the ACCOUNT_ID slot of MainTeamFragment): the signed-in
 * account's page, in the app's own profile fragment as UserInfoActivity picks it ("wepro" has its
 * own, every other app UserInfoFragment).
 */
public class CustomeProfileFactory {

    public static Fragment newInstance() {
        if (AppConfiguration.get().APP.equals("wepro")) {
            return WeproUserInfoFragment.newInstance(AppConfiguration.get().ACCOUNT_ID, null);
        }
        return UserInfoFragment.newInstance(AppConfiguration.get().ACCOUNT_ID, null);
    }
}
