// Stand-in for SimpleCropView 1.1.x's CropCallback (com.isseiaoki:simplecropview).
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback {
    void onSuccess(Bitmap cropped);

    void onError();
}
