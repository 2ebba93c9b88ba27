/*
 * Collects the card details for a donation and checks them before they are sent. validateCard()
 * checks the number (its length and Luhn checksum), then the expiry, then the CVC, and returns the
 * first message that applies. The getters read the trimmed text of each field and return empty
 * values before the view exists. The holder's name, country and zip code are loaded from private
 * preferences when the view is built and written back by saveInfo().
 */
package com.garmeren.module.fund.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.utils.Util;

import java.util.Calendar;

/**
 * Step 3 of the card donation: the card. validateCard() checks it; saveInfo() keeps the holder's
 * name, country and zip code (never the card itself) to fill them in next time.
 */
public class EditDonateCreditFragment extends Fragment {
    /**
     * Name of the private preferences file that holds the saved name, country and zip; only these
     * three keys are read or written.
     */
    private static final String PREFS = "donate_card";

    private EditText nameEdit;
    private EditText numberEdit;
    private EditText monthEdit;
    private EditText yearEdit;
    private EditText cvcEdit;
    private EditText countryEdit;
    private EditText zipEdit;

    public static EditDonateCreditFragment newInstance() {
        return new EditDonateCreditFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_donate_credit, container, false);
        nameEdit = (EditText) view.findViewById(R.id.card_name_edit);
        numberEdit = (EditText) view.findViewById(R.id.card_number_edit);
        monthEdit = (EditText) view.findViewById(R.id.card_month_edit);
        yearEdit = (EditText) view.findViewById(R.id.card_year_edit);
        cvcEdit = (EditText) view.findViewById(R.id.card_cvc_edit);
        countryEdit = (EditText) view.findViewById(R.id.card_country_edit);
        zipEdit = (EditText) view.findViewById(R.id.card_zip_edit);
        // Prefills the three saved fields each time the view is built; on a first use they stay
        // empty.
        SharedPreferences prefs = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        nameEdit.setText(prefs.getString("name", ""));
        countryEdit.setText(prefs.getString("country", ""));
        zipEdit.setText(prefs.getString("zip", ""));
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The steps stay added under one another; only one "next" item is shown.
        if (menu.findItem(R.id.action_next) == null) {
            inflater.inflate(R.menu.menu_donate_next, menu);
        }
    }

    /**
     * Null when the card can be sent, otherwise the message to show.
     */
    public String validateCard() {
        // The checks run in a fixed order and return at the first failure, so a bad number is
        // reported before any problem with the expiry or the CVC.
        String number = getNumber();
        // Allows only 12 to 19 digits once spaces and hyphens are removed; because of the
        // short-circuit, luhn only ever sees a digit string.
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            return getString(R.string.donate_invalid_card_number);
        }
        Integer month = getExpiredMonth();
        Integer year = getExpiredYear();
        Calendar now = Calendar.getInstance();
        // A missing or non-numeric month or year, or a month outside 1 to 12, is an invalid
        // expiry.
        if (month == null || year == null || month < 1 || month > 12) {
            return getString(R.string.donate_invalid_expiry);
        }
        int thisYear = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1. In the third month of the year, a card
        // ending this year in month 3 passes and one ending in month 2 is expired.
        if (year < thisYear || (year == thisYear && month < now.get(Calendar.MONTH) + 1)) {
            return getString(R.string.donate_card_expired);
        }
        // The CVC must be 3 or 4 digits; the text is trimmed but spaces inside it are not removed.
        if (!getCVC().matches("\\d{3,4}")) {
            return getString(R.string.donate_invalid_cvc);
        }
        return null;
    }

    /**
     * Doubles every second digit counting from the right and subtracts 9 from any result above 9.
     * For 79927398713 the digits add up to 70, so the number is valid.
     */
    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /**
     * Gives "" before the view is built, so the getters never throw on a null field.
     */
    private static String text(EditText edit) {
        return edit == null ? "" : edit.getText().toString().trim();
    }

    /**
     * Null when the trimmed text is not an integer according to Util.isInteger, which validateCard
     * treats as an invalid expiry.
     */
    private static Integer number(EditText edit) {
        String s = text(edit);
        return Util.isInteger(s) ? Integer.valueOf(s) : null;
    }

    public String getName() {
        return text(nameEdit);
    }

    public String getNumber() {
        // Removes spaces and hyphens, so "4242 4242-4242 4242" becomes "4242424242424242".
        return text(numberEdit).replaceAll("[\\s-]", "");
    }

    public Integer getExpiredMonth() {
        return number(monthEdit);
    }

    /**
     * A two-digit year counts from 2000.
     */
    public Integer getExpiredYear() {
        Integer year = number(yearEdit);
        // Values 0 to 99 get 2000 added; a value of 100 or more, such as a four-digit year, is
        // returned unchanged.
        return year != null && year < 100 ? year + 2000 : year;
    }

    public String getCVC() {
        return text(cvcEdit);
    }

    public String getCountry() {
        return text(countryEdit);
    }

    public String getZipcode() {
        return text(zipEdit);
    }

    public void saveInfo() {
        // Needs an attached activity. apply() writes in the background, so the next onCreateView
        // can read the values even if the write to disk has not finished.
        getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("name", getName())
                .putString("country", getCountry())
                .putString("zip", getZipcode())
                .apply();
    }
}
