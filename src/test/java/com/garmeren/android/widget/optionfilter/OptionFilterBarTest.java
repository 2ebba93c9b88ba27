/*
 * Checks that OptionFilterBar and OptionMenuPanel, wired to each other, turn a tap on a chip
 * followed by a tap on a menu row into one onFilter call and one entry in getParameters. The
 * listener receives the config's index and the row's position among that config's values. Picking
 * position 0 removes that index from the parameters again.
 */
package com.garmeren.android.widget.optionfilter;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OptionFilterBarTest {

    /**
     * Builds one filter config: index is the key reported to the listener and used in
     * getParameters, and values become the menu rows in order.
     */
    private static OptionFilterConfig config(int index, String key, String... values) {
        OptionFilterConfig config = new OptionFilterConfig();
        config.index = index;
        config.key = key;
        config.values = values;
        return config;
    }

    @Test
    public void menuRowReportsOnFilterAndParameters() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        OptionFilterBar filterBar = new OptionFilterBar(activity);
        OptionMenuPanel menuPanel = new OptionMenuPanel(activity);
        root.addView(filterBar);
        root.addView(menuPanel);
        activity.setContentView(root);
        // Wired as MonsterAddActivity and TimelineSearchOptionBarHelper do.
        filterBar.setMenuPanel(menuPanel);
        menuPanel.setFilterBar(filterBar);
        final List<int[]> reported = new ArrayList<>();
        filterBar.setListener(new OptionFilterBar.OnFilterListener() {
            @Override
            public void onFilter(int index, int value) {
                reported.add(new int[]{index, value});
            }
        });
        List<OptionFilterConfig> configs = new ArrayList<>();
        configs.add(config(0, "sField_1", "Any colour", "Red", "Blue"));
        // Index 5 on the second config differs from its position 1, so the assertions can tell
        // which of the two onFilter reports.
        configs.add(config(5, "sOrder", "Newest", "Oldest"));
        filterBar.setData(configs);

        // Tapping the second chip opens the panel with its values; tapping "Oldest" picks it.
        TextView orderChip = (TextView) filterBar.getChildAt(1);
        assertEquals("Newest", orderChip.getText().toString());
        orderChip.performClick();
        assertEquals(View.VISIBLE, menuPanel.getVisibility());
        LinearLayout rows = (LinearLayout) menuPanel.getChildAt(0);
        assertEquals(2, rows.getChildCount());
        // Row 1 is "Oldest", position 1 among the sOrder values.
        rows.getChildAt(1).performClick();

        assertEquals(1, reported.size());
        // The reported index is the config's 5, not the chip position 1, and the value is the row
        // position 1.
        assertEquals(5, reported.get(0)[0]);
        assertEquals(1, reported.get(0)[1]);
        assertEquals(Integer.valueOf(1), filterBar.getParameters().get(5));
        assertEquals("Oldest", orderChip.getText().toString());
        // After a pick the chip shows the chosen value, is no longer selected, and the panel is
        // hidden.
        assertFalse(orderChip.isSelected());
        assertEquals(View.GONE, menuPanel.getVisibility());

        // Picking the first value again clears the filter from the parameters.
        orderChip.performClick();
        ((LinearLayout) menuPanel.getChildAt(0)).getChildAt(0).performClick();
        // The second report carries value 0; getParameters is then empty because sField_1 was
        // never picked and index 5 has been removed.
        assertEquals(0, reported.get(1)[1]);
        assertTrue(filterBar.getParameters().isEmpty());
    }
}
