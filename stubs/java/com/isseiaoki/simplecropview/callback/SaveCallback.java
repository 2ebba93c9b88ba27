// Stand-in for SimpleCropView 1.1.x's SaveCallback (com.isseiaoki:simplecropview).
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

public interface SaveCallback {
    void onSuccess(Uri outputUri);

    void onError();
}
