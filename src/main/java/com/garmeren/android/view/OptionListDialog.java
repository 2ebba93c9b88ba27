package com.garmeren.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.garmeren.android.httpproxy.NameValue;

import java.util.List;

/**
 * A list dialog of options: each NameValue's name is a row, and tapping a row closes the dialog
 * and hands that option's value (an int id) to the listener.
 */
public class OptionListDialog {

    private OptionListDialog() {
    }

    public static void show(Activity activity, final List<NameValue> options, final OnOptionActionListener listener) {
        String[] labels = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            labels[i] = options.get(i).name;
        }
        new AlertDialog.Builder(activity)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onOptionSelected(toId(options.get(which).value));
                        }
                    }
                })
                .show();
    }

    private static int toId(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(String.valueOf(value));
    }

    public interface OnOptionActionListener {
        void onOptionSelected(int id);
    }
}
