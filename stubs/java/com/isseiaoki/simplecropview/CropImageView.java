// Stand-in for SimpleCropView 1.1.x's CropImageView (com.isseiaoki:simplecropview): rotates and crops the shown Bitmap for real.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An ImageView whose picture can be turned by 90 degrees and cropped. The crop frame is the
 * library's default one, the largest centred square; the crop is written as PNG to the given Uri.
 * Work runs on a background thread and the callbacks come on the main thread, as in the library.
 */
public class CropImageView extends ImageView {

    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_M90D(-90);

        private final int value;

        RotateDegrees(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void rotateImage(RotateDegrees degrees) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees.getValue());
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    public void startCrop(final Uri saveUri, final CropCallback cropCallback, final SaveCallback saveCallback) {
        final Bitmap bitmap = getBitmap();
        new Thread() {
            @Override
            public void run() {
                if (bitmap == null) {
                    postMain(new Runnable() {
                        @Override
                        public void run() {
                            cropCallback.onError();
                        }
                    });
                    return;
                }
                // The frame is always the centred square of the shown bitmap, because this view
                // has no touch handling, unlike SimpleCropView, where the user drags and resizes
                // the crop frame before cropping.
                int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                final Bitmap cropped = Bitmap.createBitmap(bitmap,
                        (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
                postMain(new Runnable() {
                    @Override
                    public void run() {
                        cropCallback.onSuccess(cropped);
                    }
                });
                boolean saved = false;
                try (OutputStream out = "file".equals(saveUri.getScheme())
                        ? new FileOutputStream(saveUri.getPath())
                        : getContext().getContentResolver().openOutputStream(saveUri)) {
                    saved = out != null && cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final boolean ok = saved;
                postMain(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            saveCallback.onSuccess(saveUri);
                        } else {
                            saveCallback.onError();
                        }
                    }
                });
            }
        }.start();
    }

    private Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private void postMain(Runnable runnable) {
        mHandler.post(runnable);
    }
}
