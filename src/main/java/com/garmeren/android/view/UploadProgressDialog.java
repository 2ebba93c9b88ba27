/*
 * show builds and displays an indeterminate ProgressDialog with a cancel button, and returns a
 * ProgressChanger bound to that dialog. The caller keeps the changer to replace the message while
 * uploading and to close the dialog when done.
 */
package com.garmeren.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.garmeren.android.R;

/**
 * Modal progress dialog of an upload with a cancel button. The returned ProgressChanger shows
 * each progress message and closes the dialog on complete().
 */
public class UploadProgressDialog {

    private UploadProgressDialog() {
    }

    public static ProgressChanger show(Context context, String title, final OnCancelListener listener) {
        final ProgressDialog dialog = new ProgressDialog(context);
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        dialog.setMessage(context.getString(R.string.widget_uploading));
        dialog.setIndeterminate(true);
        // Back and outside taps do nothing, so the dialog stays open until the cancel button or
        // complete().
        dialog.setCancelable(false);
        // The button closes the dialog as dialog buttons do, and the listener, if given, is told.
        // Stopping the upload is left to that listener.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });
        dialog.show();
        return new ProgressChanger() {
            @Override
            public void progressChanged(String message) {
                // Only the text changes; the dialog stays indeterminate, so progress is reported
                // as a message.
                dialog.setMessage(message);
            }

            @Override
            public void complete() {
                // Makes a second complete(), or one after the cancel button closed the dialog, do
                // nothing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface ProgressChanger {
        void progressChanged(String message);

        void complete();
    }
}
