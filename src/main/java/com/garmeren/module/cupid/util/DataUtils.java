package com.garmeren.module.cupid.util;

import android.content.Context;
import android.content.res.Configuration;

import com.garmeren.android.R;

/**
 * Labels for the numeric codes that cupid profiles and colleges carry, and the tablet check the
 * card layouts use.
 */
public class DataUtils {

    /**
     * A profile's FromID is its ethnicity code, 1-based into R.array.cupid_ethnicity. Other codes
     * give "".
     */
    public static String getEthnicity(long fromId, Context context) {
        String[] names = context.getResources().getStringArray(R.array.cupid_ethnicity);
        return fromId >= 1 && fromId <= names.length ? names[(int) fromId - 1] : "";
    }

    /**
     * A college's InviteFlag: 1 public, 2 private nonprofit, 3 private (the codes of the college
     * filter).
     */
    public static String getCollegeOwnerData(Integer inviteFlag) {
        if (inviteFlag == null) {
            return "";
        }
        switch (inviteFlag) {
            case 1:
                return "Public";
            case 2:
                return "Private nonprofit";
            case 3:
                return "Private for-profit";
            default:
                return "";
        }
    }

    /**
     * A college's FromID is the FIPS code of its state (6 California, 36 New York). Unknown codes
     * give "".
     */
    public static String getCollegeStateData(Integer fromId) {
        if (fromId == null || fromId < 1 || fromId >= STATES.length || STATES[fromId] == null) {
            return "";
        }
        return STATES[fromId];
    }

    /**
     * Large and extra-large screens count as a pad.
     */
    public static boolean isPad(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static final String[] STATES = {null, "Alabama", "Alaska", null, "Arizona", "Arkansas", "California", null,
            "Colorado", "Connecticut", "Delaware", "District of Columbia", "Florida", "Georgia", null, "Hawaii", "Idaho",
            "Illinois", "Indiana", "Iowa", "Kansas", "Kentucky", "Louisiana", "Maine", "Maryland", "Massachusetts",
            "Michigan", "Minnesota", "Mississippi", "Missouri", "Montana", "Nebraska", "Nevada", "New Hampshire",
            "New Jersey", "New Mexico", "New York", "North Carolina", "North Dakota", "Ohio", "Oklahoma", "Oregon",
            "Pennsylvania", null, "Rhode Island", "South Carolina", "South Dakota", "Tennessee", "Texas", "Utah",
            "Vermont", "Virginia", null, "Washington", "West Virginia", "Wisconsin", "Wyoming"};
}
