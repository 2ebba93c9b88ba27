/*
 * Checks that OptionListDialog.show lists each NameValue by its name in the given order, passes
 * the chosen item's value rather than its position to the listener, and closes after a pick.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListAdapter;

import com.garmeren.android.httpproxy.NameValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptionListDialogTest {

    @Test
    public void showsNameValueLabelsAndHandsBackChosenValue() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Options as EventActionBarHelper builds them: "Switch" is -1, each device its index.
        List<NameValue> options = NameValue.list();
        options.add(new NameValue("Switch", -1));
        options.add(new NameValue("Phone", 0));
        options.add(new NameValue("Tablet", 1));
        // Integer.MIN_VALUE marks that no callback has happened; it differs from every option
        // value here, including -1 and 0.
        final int[] chosen = {Integer.MIN_VALUE};

        OptionListDialog.show(activity, options, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int id) {
                chosen[0] = id;
            }
        });

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter rows = dialog.getListView().getAdapter();
        assertEquals(3, rows.getCount());
        assertEquals("Switch", rows.getItem(0).toString());
        assertEquals("Phone", rows.getItem(1).toString());
        assertEquals("Tablet", rows.getItem(2).toString());

        // Position 2 is "Tablet", whose value is 1; receiving 1 rather than 2 shows that the
        // value, not the row index, is passed on.
        shadowOf(dialog).clickOnItem(2);
        assertEquals(1, chosen[0]);
        assertFalse(dialog.isShowing());
    }
}
